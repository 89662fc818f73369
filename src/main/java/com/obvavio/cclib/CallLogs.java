/*
 * Shows the stored call log as a searchable list: the entries are read from the database on a
 * worker thread, then handed to the UI thread and shown in a list adapter. The search box filters
 * the list in place, a tap places a call to the row's user, and a long press opens a popup to
 * block or unblock that user after a confirmation dialog. Two lists are shared: callRowItems keeps
 * every loaded entry, while searchResultsItems is the list the adapter holds and is refilled on
 * each search change or search close. The list listeners are attached through a posted main-looper
 * task after the background load has started.
 */
package com.obvavio.cclib;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.obvavio.cclib.adapter.CustomCallLogsAdapter;
import com.obvavio.cclib.model.CallLogRowItem;

import java.util.ArrayList;
import java.util.List;

public class CallLogs extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener,
        PopupMenu.OnDismissListener {

    /**
     * List view that shows the adapter; setting its adapter happens on the UI thread once loading
     * ends.
     */
    private ListView lstCallLogs = null;
    /**
     * Adapter built over searchResultsItems; null until a non-empty load completes.
     */
    private CustomCallLogsAdapter lstCallLogsAdapter = null;
    /**
     * Every entry returned by the database, unfiltered; the source for each search pass.
     */
    private List<CallLogRowItem> callRowItems = null;
    /**
     * The list the adapter displays, so positions from list clicks index into this list, not
     * callRowItems.
     */
    private List<CallLogRowItem> searchResultsItems = null;
    private CustomToolbar mainToolBar = null;
    /**
     * Position saved by the last long press and read later by onMenuItemClick; -1 until the first
     * long press.
     */
    private int currSelListItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // The theme must be applied before setContentView so the inflated layout picks it up.
            Utils.setThemeMm(this, "smokywhite", "NoActionBar");

            setContentView(R.layout.activity_call_logs);

            mainToolBar = findViewById(R.id.toolbar);
            setSupportActionBar(mainToolBar);

            mainToolBar.setTitle(R.string.title_activity_call_logs);

            mainToolBar.setOnBackPressed(this);

            lstCallLogs = findViewById(R.id.lstViewCallLogs);

            // The progress bar is shown before the load starts; getCallLogs hides it in its
            // finally block whatever the outcome.
            ProgressBarShow();

            Thread getCallLogsThrd = new Thread() {
                public void run()
                {
                    // Foreground priority lets the database read compete evenly with the UI thread
                    // instead of running at default background priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

                    try {
                        getCallLogs();
                    } catch (Exception ex) {
                    }
                }
            };
            getCallLogsThrd.start();

            // Posting to the main looper defers listener setup until after onCreate returns.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {

                    try {

                        Utils.attachToolbarEvents(CallLogs.this);
                        attachEvents();

                        registerForContextMenu(lstCallLogs);
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array leaves allGranted true, so the logs are loaded in that case
        // too.
        boolean allGranted = true;

        // Only request code 1235 is handled here; every other code goes to the superclass.
        if (requestCode == 1235) {

            // One denied permission is enough to skip the reload.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                try {
                    getCallLogs();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        try {
            getMenuInflater().inflate(R.menu.call_logs, menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchItem = menu.findItem(R.id.searchtext);

            if (searchItem != null) {

                SearchView searchView = (SearchView) searchItem.getActionView();

                // Links the search view to this activity's searchable configuration from the
                // search manager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning true marks submit as handled, so no default search action
                        // runs; filtering already happens on each keystroke.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The query is trimmed and lowercased once here, because isMatched only
                        // lowercases the stored names.
                        updateSearchResults(newText.trim().toLowerCase());
                        // Returning false leaves the search view free to run its default behaviour
                        // for text changes.
                        return false;
                    }

                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {

                        try {
                            // Closing the search refills the displayed list from the full list in
                            // place, so the adapter, which holds this same list object, sees every
                            // entry again.
                            searchResultsItems.clear();
                            searchResultsItems.addAll(callRowItems);

                            // The notify call is posted to the list view so it runs on the UI
                            // thread.
                            lstCallLogs.post(new Runnable() {
                                @Override
                                public void run() {

                                    lstCallLogsAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception ex) {
                        }

                        return false;
                    }
                });
            }
        } catch (Exception ex) {
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the worker thread started in onCreate, and again from the permission callback. The
     * displayed list is a separate copy of the loaded entries, so filtering can clear and refill
     * it without touching callRowItems. All three fields are assigned inside the UI-thread
     * runnable, so the UI thread never sees them half set.
     */
    private void getCallLogs() {

        try {

            final List<CallLogRowItem> loadedItems = DbHelper.getDbHelperInstance().getCallLogs();

            // A null or empty result takes the else branch: the no-records label is shown, and the
            // fields and adapter keep their previous values.
            if (loadedItems != null && loadedItems.size() > 0) {

                final List<CallLogRowItem> loadedResults = new ArrayList<CallLogRowItem>();
                loadedResults.addAll(loadedItems);

                final CustomCallLogsAdapter loadedAdapter = new CustomCallLogsAdapter(this, loadedResults);

                // The adapter is built and sorted off the UI thread; only the field assignments
                // and setAdapter run on the UI thread.
                loadedAdapter.sort();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            callRowItems = loadedItems;
                            searchResultsItems = loadedResults;
                            lstCallLogsAdapter = loadedAdapter;
                            lstCallLogs.setAdapter(lstCallLogsAdapter);
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
            else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            View lblNoCallLogs = findViewById(R.id.lblCallLogsNoRec);
                            lblNoCallLogs.setVisibility(View.VISIBLE);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
        finally {
            // Runs whether the load succeeded, found nothing or threw.
            ProgressBarHide();
        }
    }

    private void attachEvents() {

        // Returning true from the long-click handler consumes the event, so a long press never
        // also counts as a normal click.
        lstCallLogs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Stored because the popup's item callback does not receive the position.
                currSelListItem = position;

                showPopupMenu(view, position);

                return true;
            }
        });

        lstCallLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // The size check keeps a tap from indexing an emptied filter result; the
                    // position is read from searchResultsItems because that is the list on screen.
                    if (searchResultsItems.size() > 0) {

                        CallLogRowItem callLog = searchResultsItems.get(position);

                        // Places the call with the row's userName and true as the second argument.
                        MessagesHelper.getMessageInstance().MakeIpCall(callLog.userName, true);
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Builds the matches into a temporary list first, then clears and refills searchResultsItems
     * in place, so the adapter keeps the same list object. For example, the query "ann" keeps a
     * row whose userName is "Joanna", because "joanna".indexOf("ann") is 2.
     */
    private void updateSearchResults(String query) {

        try {

            List<CallLogRowItem> matchingCallLogs = new ArrayList<CallLogRowItem>();

            for (CallLogRowItem callLog : callRowItems) {

                if (isMatched(callLog, query))
                    matchingCallLogs.add(callLog);
            }

            searchResultsItems.clear();
            searchResultsItems.addAll(matchingCallLogs);

            lstCallLogs.post(new Runnable() {
                @Override
                public void run() {

                    lstCallLogsAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Case-insensitive substring match on userName or member_name, skipping null fields. An empty
     * query matches any row with a non-null name, because indexOf("") returns 0.
     */
    private boolean isMatched(CallLogRowItem callLog, String query) {

        boolean isMatched = false;

        try {

            if ((callLog.userName != null && callLog.userName.toLowerCase().indexOf(query) > -1) ||
                    (callLog.member_name != null && callLog.member_name.toLowerCase().indexOf(query) > -1))
                isMatched = true;

        } catch (Exception ex) {
        }

        return isMatched;
    }

    private void showPopupMenu(View view, int position) {

        // The popup is built from a theme-wrapped context so it takes the custom popup style
        // rather than the activity theme.
        Context wrapper = new ContextThemeWrapper(this, R.style.CustomPopupMenuStyle);

        PopupMenu popupMenu = new PopupMenu(wrapper, view);

        Menu menu = popupMenu.getMenu();

        MenuInflater inflater = getMenuInflater();
        // The activity's menu inflater fills the popup's own menu.
        inflater.inflate(R.menu.call_logs_context_menu, menu);

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.setOnDismissListener(this);

        MenuItem menuBlock = menu.findItem(R.id.call_logs_context_block);

        if (menuBlock != null) {

            // The row is read from the adapter at the long-pressed position, so it matches what
            // the user saw.
            CallLogRowItem callLog = (CallLogRowItem) lstCallLogsAdapter.getItem(position);
            MyContact contact;

            if (callLog != null) {
                contact = MessagesHelper.getMessageInstance().getContact(callLog.userName);

                // Group contacts get no block option: the item is both hidden and disabled. For
                // other contacts the title shows Unblock when the contact is blocked, and Block
                // otherwise or when no contact is found.
                if (contact != null && contact.contactType == MyContactServerVer.CONTACT_GROUP) {
                    menuBlock.setVisible(false);
                    menuBlock.setEnabled(false);
                }
                else
                if (contact != null && contact.isBlocked)
                    menuBlock.setTitle(R.string.action_unblock);
                else
                    menuBlock.setTitle(R.string.action_block);
            }
        }

        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        try {

            // Uses the position saved at long press, since a popup click carries no list position.
            CallLogRowItem callLog = (CallLogRowItem) lstCallLogsAdapter.getItem(currSelListItem);

            if (callLog == null)
                return false;

            final String userName = callLog.userName;

            int id = menuItem.getItemId();

            // Only the block item is acted on; any other item returns false so the click is not
            // consumed here.
            if (id != R.id.call_logs_context_block)
                return false;

            final CallLogRowItem selectedRowItem = callLog;

            StringBuffer stringBuffer = new StringBuffer();
            StringBuffer stringBufferMessage = new StringBuffer();

            final MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);

            // With no contact record nothing can be blocked, so the click is not consumed.
            if (contact == null)
                return false;

            // The dialog wording follows the contact's state when the dialog is built.
            if (contact.isBlocked) {
                stringBuffer.append("Unblock " + selectedRowItem.member_name + " ?");
                stringBufferMessage.append("Unblock " + selectedRowItem.member_name + " ?");
            } else {
                stringBuffer.append("Block " + selectedRowItem.member_name + " ?");
                stringBufferMessage.append("Block " + selectedRowItem.member_name + " ?");
            }

            new AlertDialog.Builder(this, R.style.AppThemeMm_AlertDialog)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(stringBuffer.toString())
                    .setMessage(stringBufferMessage.toString())
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override

                        public void onClick(DialogInterface dialog, int which) {

                            // In the confirm handler, the blocked flag read here chooses between
                            // unblockUser and blockUser, and a toast reports the result either
                            // way.
                            if (contact.isBlocked) {

                                if (XMPPConnHelper.getXmppConnInstance().unBlockUser(userName))
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is unblocked");
                                else
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to unblock user. Please try again.");

                            } else {

                                if (XMPPConnHelper.getXmppConnInstance().blockUser(userName))
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(selectedRowItem.member_name + " is blocked");
                                else
                                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sorry, error while trying to block user. Please try again.");
                            }
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } catch (Exception ex) {
        }

        // Returns true after the dialog is shown, and also when an exception was caught.
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {


    }

    /**
     * Wrapped in runOnUiThread so it can be called from the worker thread; getCallLogs does this.
     */
    public void ProgressBarShow() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    mainToolBar.showProgressBar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as ProgressBarShow; called from getCallLogs' finally block on the worker thread.
     */
    public void ProgressBarHide() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    mainToolBar.hideProgressBar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
