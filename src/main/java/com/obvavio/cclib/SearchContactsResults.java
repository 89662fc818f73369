/*
 * Shows the contacts a search intent asks for: handleIntent lower-cases the query and strips its
 * whitespace, then an AsyncTask asks the server for matches and refills the list on the UI thread.
 * Tapping a row finds that user name in the stored search records and opens the conversation
 * screen. A long press opens a popup whose single item blocks or unblocks the contact after a
 * Yes/No dialog. searchResults keeps the full contact records and searchContactsRowItems the
 * displayed rows. The background code changes both lists only through runOnUiThread posts.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.obvavio.cclib.adapter.CustomAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchContactsResults extends AppCompatActivity
        implements CustomAdapter.EventsListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener
{
    /**
     * Lower-cased, whitespace-free search text set by handleIntent. It stays null when the intent
     * is not ACTION_SEARCH or carries no query, and then searchGlobalCommunity only shows a toast.
     */
    private String query = null;
    private TextView txtSearchResultsMsg = null;

    private ListView searchContactsResultsList = null;
    private CustomAdapter searchContactsResultsListAdapter = null;
    /**
     * Full contact records returned by the server, including the user's own account.
     * launchConvScreen looks up the tapped row's user name here.
     */
    private List<MyContact> searchResults = new ArrayList<MyContact>();
    /**
     * Backing list handed to the adapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps the same reference.
     */
    private ArrayList<RowItem> searchContactsRowItems = new ArrayList<>();
    private CustomToolbar searchToolBar;

    /**
     * Position of the last long-pressed row, read by onMenuItemClick; -1 until a long press
     * happens.
     */
    private int currSelListItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        String backgroundImageName = settings.getString("searchbgimagepref", "smokywhite");
        // The theme comes from the saved background preference, defaulting to "smokywhite", and is
        // set before the layout is inflated.
        Utils.setThemeMm(this, backgroundImageName, "NoActionBar");

        setContentView(R.layout.search_contacts_results);

        searchToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(searchToolBar);
        searchToolBar.setTitle(R.string.title_activity_search_results);
        searchToolBar.setOnBackPressed(this);

        txtSearchResultsMsg = (TextView)findViewById(R.id.txtSearchResultsMsg);

        searchContactsResultsList = (ListView)findViewById(R.id.searchContactsResultsList);

        // In order to use the displayed messages' ListView object from the context menu
        registerForContextMenu(searchContactsResultsList);

        searchContactsResultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l)
            {
                // onMenuItemClick receives only the MenuItem, so the row position is stored here
                // for it.
                currSelListItem = pos;
                showPopupMenu(view, pos);
                // Returning true consumes the long press, so the item-click listener does not also
                // fire.
                return true;
            }
        });

        //Attach on click listener to list view
        searchContactsResultsList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Get contacts list
                ArrayList<RowItem> rowItems = (ArrayList)searchContactsResultsListAdapter.getDataSource();

                // The position indexes the adapter's rows, which exclude the user's own account,
                // so it cannot index searchResults directly; launchConvScreen matches by user name
                // instead.
                RowItem item = rowItems.get(position);

                String uName = item.user_name;

                // Display second screen activity
                launchConvScreen(uName);
            }
        });

        // The adapter must exist before the search task runs, because both the worker's
        // runOnUiThread post and onPostExecute call notifyDataSetChanged on it.
        searchContactsResultsListAdapter = new CustomAdapter(this, SearchContactsResults.class.getSimpleName(), searchContactsRowItems, true);

        searchContactsResultsList.setAdapter(searchContactsResultsListAdapter);

        // Handle the search-intent
        handleIntent(getIntent());

        // Fetch contacts from server using the search query
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress bar is hidden again in onPostExecute.
                searchToolBar.showProgressBar();
            }
        });

        // The task reads query off the UI thread, so handleIntent above must already have set it.
        new SearchGlobalContacts().execute();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent. Only query is updated here;
        // the list is filled by the task started in onCreate.
        setIntent(intent);
        handleIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void handleIntent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            if (searchQuery != null)
            {
                // For example, "John Smith" becomes "johnsmith" before it is sent to the server as
                // the search data.
                query = searchQuery.toLowerCase();
                query = query.replaceAll("\\s", "");
            }
        }
    }

    private void showPopupMenu(View view, int pos)
    {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.CustomPopupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, view);
        Menu menu = popup.getMenu();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_results_context_menu, menu);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);

        // One menu item serves both actions. Its title follows the contact's isBlocked flag, and
        // it keeps the menu's own title when the user has no local contact record.
        MenuItem blockMenuItem = menu.findItem(R.id.action_search_unblock);
        if (blockMenuItem != null)
        {
            RowItem item = (RowItem)searchContactsResultsListAdapter.getItem(pos);
            if (item == null)
            {
                // Returns without showing the popup when the position has no row.
                return;
            }
            MessagesHelper messageInstance = MessagesHelper.getMessageInstance();
            MyContact contactRecord = messageInstance.getContact(item.user_name);
            if (contactRecord != null)
            {
                if (contactRecord.isBlocked)
                {
                    blockMenuItem.setTitle(R.string.action_unblock);
                }
                else
                {
                    blockMenuItem.setTitle(R.string.action_block);
                }
            }
        }

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Get contacts list
        RowItem selectedRowItem = (RowItem)searchContactsResultsListAdapter.getItem(currSelListItem);
        if (selectedRowItem == null)
        {
            return true;
        }

        String userName = selectedRowItem.user_name;

        // Fetch contact's record
        MessagesHelper msgInstance = MessagesHelper.getMessageInstance();
        MyContact contactRecord = msgInstance.getContact(userName);

        // Only the block/unblock item is handled; any other item returns false, so it is not
        // consumed.
        if (menuItem.getItemId() != R.id.action_search_unblock)
        {
            return false;
        }

        StringBuffer sbConfMsgTitle = new StringBuffer();
        StringBuffer sbConfMsg = new StringBuffer();

        // Users with no local contact record, such as server-only results, get no dialog.
        if (contactRecord == null)
        {
            return false;
        }

        if (contactRecord.isBlocked)
        {
            sbConfMsgTitle.append("Unblock " + selectedRowItem.member_name + " ?");
            sbConfMsg.append("Unblock " + selectedRowItem.member_name + " ?");
        }
        else
        {
            sbConfMsgTitle.append("Block " + selectedRowItem.member_name + " ?");
            sbConfMsg.append("Block " + selectedRowItem.member_name + " ?");
        }

        CustomAlertDialogBuilder altBuilder = new CustomAlertDialogBuilder(this);
        // alertDialog is captured by both button listeners so that each can dismiss it.
        final AlertDialog alertDialog = altBuilder.create();
        altBuilder.setTitle(sbConfMsgTitle.toString())
                .setMessage(sbConfMsg.toString())
                .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            alertDialog.dismiss();

                            // The action is chosen from isBlocked at the moment Yes is pressed.
                            // Whether the XMPP call succeeds only decides which toast appears.
                            if (contactRecord.isBlocked)
                            {
                                if (XMPPConnHelper.getXmppConnInstance().unBlockUser(userName))
                                {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is unblocked");
                                }
                                else
                                {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");
                                }
                            }
                            else
                            {
                                if (XMPPConnHelper.getXmppConnInstance().blockUser(userName))
                                {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is blocked");
                                }
                                else
                                {
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                })
                .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        alertDialog.dismiss();
                    }
                });

        // The window's default background is cleared before the dialog is shown.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // True marks the menu click as handled.
        return true;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu)
    {
    }

    @Override
    public boolean onAskForPinToUnlock(int fromObjType, int position)
    {
        // Never asks for a PIN on this screen.
        return false;
    }

    //
    // Get global contact
    //
    private class SearchGlobalContacts extends AsyncTask<String, String, String>
    {
        /**
         * Runs searchGlobalCommunity off the UI thread; the arguments are not used and the result
         * is always null.
         */
        @Override
        protected String doInBackground(String... args)
        {
            searchGlobalCommunity();

            return null;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String result)
        {
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the hide
            // immediately.
            super.onPostExecute(result);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    searchToolBar.hideProgressBar();
                }
            });

            // The refill posted by searchGlobalCommunity was queued on the main thread before this
            // result, so the size reflects the new rows. An empty list shows the no-results
            // message.
            if (searchContactsRowItems.size() == 0)
            {
                txtSearchResultsMsg.setText(R.string.search_results_global_txt_msg);
                txtSearchResultsMsg.setVisibility(View.VISIBLE);
            }
            else
            {
                txtSearchResultsMsg.setVisibility(View.GONE);
            }

            searchContactsResultsListAdapter.notifyDataSetChanged();
        }
    }

    private void searchGlobalCommunity()
    {
        // With no query there is no server call, only a toast.
        if (query != null)
        {
            // Display global search results in search results list display
            final ArrayList<RowItem> rowItems = searchContactsInServer("Any", query);
            // The rows are swapped in on the UI thread, where the adapter reads its list.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    searchContactsRowItems.clear();
                    if (rowItems != null)
                    {
                        searchContactsRowItems.addAll(rowItems);
                    }
                    searchContactsResultsListAdapter.notifyDataSetChanged();
                }
            });
        }
        else
        {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Provide a search String");
        }
    }

    // Search contacts in the server
    private ArrayList<RowItem> searchContactsInServer(String searchIn, String searchData)
    {
        // The returned list is empty rather than null when the server returns nothing or the call
        // throws.
        ArrayList<RowItem> rowItems = new ArrayList<>();

        try
        {
            // The clear is posted before the add further down, so on the UI thread searchResults
            // is emptied and then refilled in that order.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    searchResults.clear();
                }
            });

            // Blocking server call; this method is only reached from the AsyncTask's background
            // thread.
            final ArrayList<MyContact> serverGlobalContacts = Utils.searchGlobalContacts(searchIn, searchData, "", false);
            if (serverGlobalContacts != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        searchResults.addAll(serverGlobalContacts);
                    }
                });

                // Rows skip the signed-in user's own account, compared by exact userName, while
                // searchResults keeps it.
                for (MyContact aContact : serverGlobalContacts)
                {
                    // Avoid self from appearing in search contacts list
                    if (!aContact.userName.equals(MessagesHelper.getMessageInstance().getMyUserName()))
                    {
                        RowItem item = new RowItem(aContact.userName, aContact.displayName, aContact.jFullID, aContact.profilePicID, aContact.profile_pic, null, null, 15);
                        rowItems.add(item);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged, and whatever rows were built before the exception are returned.
            e.printStackTrace();
        }

        return rowItems;
    }

    private void launchConvScreen(final String userName)
    {
        Iterator<MyContact> iterator = searchResults.iterator();

        while (iterator.hasNext())
        {
            MyContact aContact = iterator.next();

            // The match is case-insensitive and the first one wins; if no record matches, nothing
            // happens.
            if (userName.equalsIgnoreCase(aContact.userName))
            {
                MessagesHelper messageInstance = MessagesHelper.getMessageInstance();
                // The shared MessagesHelper gets this contact's profile and conversation before
                // SecondScreen is launched.
                messageInstance.setCurrentContactProfile(aContact);

                messageInstance.getCurrentConversation(userName);

                try
                {
                    // A failure while building the image cache is logged and does not stop the
                    // launch.
                    messageInstance.setCurrConvImageCache();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                Utils.storeLastScreenName(SecondScreen.class.getName());

                Context appContext = XMPPConnHelper.getXmppConnInstance().appContext;
                Intent intent = new Intent(appContext, SecondScreen.class);
                // NEW_TASK with CLEAR_TASK clears the existing task so SecondScreen becomes its
                // root; finish() then closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();

                break;
            }
        }
    }
}
