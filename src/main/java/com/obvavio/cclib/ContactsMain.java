/*
 * Shows the user's contacts in a two-column grid with a search box that filters them by user name
 * or member name, plus menu actions that open other screens. onCreate builds allContacts, the
 * master list, from MessagesHelper and copies it into rowItems, the list the adapter displays.
 * Searching rebuilds rowItems from allContacts, and resetChatRows restores it. Block and profile
 * event registrations are posted to the main looper in onCreate and dropped in onDestroy, while
 * toast and progress-bar events are registered in onResume and dropped in onPause. Permission
 * results pick up location sharing or an IP call that the adapter started.
 */
package com.obvavio.cclib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.adapter.ContactsGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Many of the listener callbacks below have empty bodies; only ProfileChanged, ProfilePicChanged,
 * BlockStatusChanged, ShowToast and the two progress-bar methods change the screen.
 */
public class ContactsMain extends AppCompatActivity implements IEventsUser, Events, IEventsProgressInd {

    private CustomToolbar mainToolBar = null;
    private ContactsGridViewAdapter mainListViewAdapter = null;
    /**
     * This is the list handed to the adapter's constructor. The methods here only clear and refill
     * it and never reassign it, so the adapter and this activity keep working on the same object.
     */
    private ArrayList<ContactRowItem> rowItems;
    /**
     * Master list built once in onCreate. Search results are drawn from it and ProfileChanged
     * updates it. Its row objects are the same instances held in rowItems.
     */
    private ArrayList<ContactRowItem> allContacts;
    private RecyclerView mainListView;
    /**
     * Set only when the options menu holds the search item, so it can still be null when the
     * searchGlobal card is clicked.
     */
    private SearchView searchView;


    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("unused")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        // The stored value "default" is mapped to "smokywhite", the same value used when nothing
        // is stored. The theme is applied before setContentView because Android themes must be in
        // place before views are inflated.
        String theme = prefs.getString("contactsscreenbgimagepref", "smokywhite");
        theme = theme.equalsIgnoreCase("default") ? "smokywhite" : theme;
        Utils.setThemeMm(this, theme, "NoActionBar");
        setContentView(R.layout.activity_contacts_main_gv);
        mainToolBar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mainToolBar);
        mainToolBar.setTitle(R.string.title_activity_contacts_main);
        mainToolBar.setOnBackPressed(this);
        // Any exception here is swallowed. A failure before the post below leaves the grid
        // unfilled and no events or listeners attached.
        try {
            allContacts = getContactRowItems();
            mainListView = (RecyclerView) findViewById(R.id.mainContactsListView);
            rowItems = new ArrayList<>();
            // Starts as a copy of allContacts that holds the same row objects, so edits to a row
            // show in both lists.
            rowItems.addAll(allContacts);
            mainListViewAdapter = new ContactsGridViewAdapter(this, rowItems);
            GridLayoutManager gridlayoutmanager = new GridLayoutManager(this, 2);
            mainListView.setAdapter(mainListViewAdapter);
            mainListViewAdapter.sortByName();
            mainListView.setLayoutManager(gridlayoutmanager);
            mainListViewAdapter.notifyDataSetChanged();
            // The posted runnable runs on a later pass of the main message loop, after this
            // onCreate call has returned. Its registrations are matched by the unregistrations in
            // onDestroy.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {
                    try {
                        IEventsHandlerUser.getEventHandlerInstance().RegisterForEvent(ContactsMain.this, "BlockStatusChanged");
                        EventsHandler.getEventHandlerInstance().RegisterForEvent(ContactsMain.this, "ProfileChanged");
                        Utils.attachToolbarEvents(ContactsMain.this);
                        attachEvents();
                        // Lets the grid show a context menu on long press.
                        registerForContextMenu(mainListView);
                    } catch (Exception ignored) {

                    }
                }
            });
        } catch (Exception ignored) {
        }

    }

    @SuppressWarnings("unused")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contacts_screen_action_items, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        MenuItem searchMenuitem = menu.findItem(R.id.searchtextcontacts);

        // When the menu has no search item, searchView stays null and no query listener exists.
        if (searchMenuitem != null) {
            // Get the SearchView and set the searchable configuration
            searchView = (SearchView) searchMenuitem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke refilters the grid. The text is trimmed and lowercased
                    // because isMatched compares it against lowercased names. Returning false lets
                    // SearchView apply its default handling.
                    updateSearchResults(newText.trim().toLowerCase());
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit with fewer than 2 non-space characters is consumed with a toast.
                    // For example, " a " trims to "a", which has length 1. A longer query resets
                    // the grid to all contacts.
                    if (query.trim().length() < 2) {
                        ShowToast("Enter atleast 2 chars");
                        return true;
                    } else {
                        resetChatRows();
                    }
                    return false;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with screenNotInForeGround in onPause, which clears this flag.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(true);
        Utils.setUserStatusAsOnline();
        // These three events are received only while the screen is in the foreground. onPause
        // drops them again.
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

    }

    @Override
    protected void onPause() {
        super.onPause();
        screenNotInForeGround();
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");

    }

    @Override
    protected void onDestroy() {
        IEventsHandlerUser.getEventHandlerInstance().UnregisterEvent(this, "BlockStatusChanged");
        EventsHandler.getEventHandlerInstance().UnregisterEvent(this, "ProfileChanged");
        super.onDestroy();
    }

    private void screenNotInForeGround() {
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        // Records, as a formatted timestamp, the time this screen left the foreground.
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every handled item returns true; any other id goes to the superclass.
        if (id == R.id.create_group) {
            Intent creategrps = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Group_Creation_Scr_One.class);
            startActivity(creategrps);

            return true;
        } else if (id == R.id.show_my_profile) {
            try {
                MyProfile myProfile = MessagesHelper.getMessageInstance().getMyProfile();
                // With no profile loaded, the item is consumed and nothing opens.
                if (myProfile == null)
                    return true;
                // The user's own profile is wrapped as an individual MyContact and stored as the
                // current contact profile, just before ContactProfileScreen is started.
                MyContact myProfileContact = new MyContact(myProfile.userName, myProfile.memberName, myProfile.full_ID, MyContactServerVer.CONTACT_INDIVIDUAL, myProfile.profilePicID, myProfile.profilePic, null, myProfile.email, myProfile.phoneNumber, myProfile.vehicleRegnNumber);
                MessagesHelper.getMessageInstance().setCurrentContactProfile(myProfileContact);
                Intent contactProfileIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ContactProfileScreen.class);
                startActivity(contactProfileIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        } else if (id == R.id.find_my_friend) {
            Intent findMyFriendIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, FindMyFriend.class);
            findMyFriendIntent.putExtra("caller", FindMyFriend.CALLER_FRIENDS);
            startActivity(findMyFriendIntent);
            return true;
        } else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, Settings.class);
            startActivity(settingsIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1237: {
                // Needs at least two results and both must be granted. The adapter must have
                // started a find-me request with a user to share with. If GoogleMapUtils.findMe is
                // false, location sending starts; if it is true, sending stops.
                if (grantResults.length > 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    if (mainListViewAdapter.isInitiatedFindMe && mainListViewAdapter.shareLocWithUser != null) {
                        if (!GoogleMapUtils.findMe)
                            Utils.startSendingLoc(mainListViewAdapter.shareLocWithUser);
                        else
                            Utils.stopSendingLocation();

                        // Cleared so that a later permission result does not act on the same user
                        // again.
                        mainListViewAdapter.shareLocWithUser = null;
                    }
                    break;
                }
                break;
            }
            case 1239: {
                // 1239 is the request code makeIpCall passes when it asks for RECORD_AUDIO. After
                // the grant, SIP is set up, the "ipchk" time is stored, and the thread pauses 500
                // ms. makeIpCall then runs again and now finds the permission held.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MessagesHelper.getMessageInstance().instantiateSIP();
                    SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).edit();
                    prefEditor.putLong("ipchk", System.currentTimeMillis());
                    prefEditor.apply();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    makeIpCall();
                }
                break;
            }
            default: {
                // Request codes not handled here go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }

    }

    /**
     * Called from the runnable posted in onCreate, after the layout is in place.
     */
    private void attachEvents() {
        findViewById(R.id.btnInviteFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.inviteAFriend(ContactsMain.this);
            }
        });

        findViewById(R.id.btnSyncContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSyncWithServer();
            }
        });

        CardView searchGlobal = (CardView) findViewById(R.id.searchGlobal);
        searchGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true submits the query, which runs onQueryTextSubmit. With 2 or more
                // characters, that resets the grid to all contacts and hides this card.
                if (searchView != null)
                    searchView.setQuery(searchView.getQuery(), true);
            }
        });
    }

    private ArrayList<ContactRowItem> getContactRowItems() {
        ArrayList<ContactRowItem> rows = new ArrayList<>();
        // The count is read once. The list is fetched again on every pass.
        int icount = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().size();
        for (int irow = 0; irow < icount; irow++) {
            MyContact contactProfile = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().get(irow);
            // Rows whose user name equals this value, ignoring case, are left out of the grid.
            if (contactProfile.userName.equalsIgnoreCase("1800742762"))
                continue;
            ContactRowItem ritem = new ContactRowItem(contactProfile.userName, contactProfile.displayName, contactProfile.email, null);
            // Phone and block state are copied only for individual contacts. Other types keep the
            // ContactRowItem defaults.
            if (contactProfile.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
                if (contactProfile.phone != null) {
                    // A phone with no "+" whose digits alone number exactly 12 gets "+" prepended
                    // to the original text. For example, "91 98765 43210" has digits
                    // "919876543210", length 12, and becomes "+91 98765 43210". The 10-digit
                    // "9876543210" is kept as is.
                    if (contactProfile.phone.indexOf("+") < 0) {
                        String nphone = contactProfile.phone;
                        nphone = nphone.replaceAll("[^\\d]", "");
                        if (nphone.length() == 12)
                            ritem.phoneNumber = "+" + contactProfile.phone;
                        else
                            ritem.phoneNumber = contactProfile.phone;
                    } else
                        ritem.phoneNumber = contactProfile.phone;
                }
                ritem.isBlocked = contactProfile.isBlocked;
            }
            ritem.profile_pic = contactProfile.profile_pic;
            rows.add(ritem);
        }

        return rows;

    }

    private void startSyncWithServer() {
        // Only one sync at a time. A second request just shows a toast.
        if (Utils.syncInProgress) {
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Sync already in progress");
            return;
        }


        try {
            CustomAlertDialogBuilder mBuilder = new CustomAlertDialogBuilder(ContactsMain.this);
            // The dialog is created before the title, message and buttons are set. The setters
            // write straight into the confirmation view passed to setView, so the dialog still
            // shows them. Creating it first also lets both listeners capture alertDialog to
            // dismiss it.
            final AlertDialog alertDialog = mBuilder.create();
            mBuilder.setTitle("Sync with Server")
                    .setMessage(getResources().getString(R.string.lbl_sync_contacts_confirmation))
                    .setLeftButton(getResources().getString(R.string.btnActionNo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    })
                    .setRightButton(getResources().getString(R.string.btnActionYes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            // The sync runs on a new thread. ShowToast is safe to call from it
                            // because ShowToast goes through runOnUiThread. If an exception
                            // occurs, the progress bar is hidden.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        ShowToast("Starting Sync");
                                        Utils.StartSyncContacts(true);
                                    } catch (Exception ex) {
                                        IEventsHandlerProgressInd.getEventHandlerInstance().progressBarHide();
                                        ex.printStackTrace();
                                    }
                                }
                            }.start();

                        }
                    });
            // A transparent window background lets the confirmation layout's own shape show.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }catch(Exception ignored){

        }
    }
    private void updateSearchResults(String searchText) {
        try {
            List<ContactRowItem> searchResultRows = new ArrayList<>();
            // An empty searchText matches every row with a non-null user or member name, because
            // indexOf("") returns 0. Clearing the box therefore shows those rows again.
            for (ContactRowItem contactrow : allContacts) {
                if (isMatched(contactrow, searchText)) {
                    searchResultRows.add(contactrow);
                }
            }
            // The shared list is refilled in place, then sorted. The adapter refresh is posted to
            // the grid's message queue.
            rowItems.clear();
            rowItems.addAll(searchResultRows);
            mainListViewAdapter.sortByName();
            mainListView.post(new Runnable() {
                @Override
                public void run() {
                    mainListViewAdapter.notifyDataSetChanged();
                }
            });
            TextView txtSearchResults = (TextView) findViewById(R.id.txtSearchResultsMsg);
            View searchGlobal = findViewById(R.id.searchGlobal);
            // With text present, the searchGlobal card shows, and the "no results" message shows
            // only when nothing matched. With empty text, both are hidden.
            if (searchText.length() > 0) {
                searchGlobal.setVisibility(View.VISIBLE);
                if (rowItems.size() > 0)
                    txtSearchResults.setVisibility(View.GONE);
                else
                    txtSearchResults.setVisibility(View.VISIBLE);
            } else {
                txtSearchResults.setVisibility(View.GONE);
                searchGlobal.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Does a substring match against the lowercased user_name or member_name; the caller has
     * already lowercased filterTxt. For example, "ann" matches member name "Joanna" because
     * "joanna".indexOf("ann") is 2. Null names are skipped.
     */
    private boolean isMatched(ContactRowItem contactrow, String filterTxt) {
        boolean isMatch = false;
        try {
            if (contactrow.user_name != null) {
                int index = contactrow.user_name.toLowerCase().indexOf(filterTxt);
                if (index > -1)
                    isMatch = true;
            }
            if (contactrow.member_name != null)
                if (contactrow.member_name.toLowerCase().indexOf(filterTxt) > -1)
                    isMatch = true;
        } catch (Exception ignored) {
        }
        return isMatch;
    }


    private void resetChatRows() {
        // Refills only when rows are missing from the filtered list. When the sizes are equal, the
        // list is left as it is.
        if (rowItems.size() < allContacts.size()) {
            rowItems.clear();
            rowItems.addAll(allContacts);
            mainListViewAdapter.sortByName();
            mainListView.post(new Runnable() {
                @Override
                public void run() {
                    mainListViewAdapter.notifyDataSetChanged();
                }
            });
        }
        TextView txtSearchResults = (TextView) findViewById(R.id.txtSearchResultsMsg);
        View searchGlobal = findViewById(R.id.searchGlobal);
        // The message and the searchGlobal card are hidden even when no refill was needed.
        txtSearchResults.setVisibility(View.GONE);
        searchGlobal.setVisibility(View.GONE);
    }

    private void makeIpCall() {
        boolean canCall = true;
        // From API 23 on, RECORD_AUDIO must be held. If it is missing, the permission is requested
        // with code 1239 and no call is made now; onRequestPermissionsResult calls this method
        // again after a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] callreqPermissions = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
            if (!Utils.hasPermissions(XMPPConnHelper.getXmppConnInstance().appContext, callreqPermissions))
            {
                Utils.askForPermissions(this, callreqPermissions, 1239, getResources().getString(R.string.lbl_call_permissions));
                canCall = false;
            }
        }
        if (canCall) {
            // The call target comes from the adapter. With no userToCall set, nothing happens.
            if (mainListViewAdapter.userToCall != null) {
                MessagesHelper.getMessageInstance().MakeIpCall(mainListViewAdapter.userToCall, true);
            }
        }
    }

    @Override
    public void UserOnlineStatusReceived(String userName) {
    }

    @Override
    public void NetworkStatusChanged(int networkstatus) {
    }

    @Override
    public void StatusChanged(String user_name, long messageid, int msgDirection, final int pingStatus, String targetScreens) {
    }

    @Override
    public void DataChanged(final String user_name, final long msgid, String messageBody, final int msgDirection, final int pingStatus, String targetScreens) {
    }

    @Override
    public void TextMessageReceived(MyMessage receivedMsg, String user_name) {
    }

    @Override
    public void ChatRowChanged(MyMessage chatrowwithuser, String message) {
    }

    @Override
    public void RefreshView(String message) {
    }

    @Override
    public void ClearBadgeCount(String contactName) {
    }

    @Override
    public void UserAction(String user_name, String senderUserName, String senderPublicName, int msgType) {
    }

    /**
     * Rows in allContacts are updated. Because those objects are shared with the filtered list,
     * the change carries over there too. User names are compared case-sensitively.
     */
    @Override
    public void ProfileChanged(MyContact contact) {
        int icount = allContacts.size();
        for (int irow = 0; irow < icount; irow++) {
            ContactRowItem contactrow = allContacts.get(irow);
            // The loop does not stop at the first match. Each matching row is updated and posts
            // its own adapter refresh.
            if (contactrow.user_name.equals(contact.userName)) {
                contactrow.member_name = contact.displayName;
                contactrow.profile_pic = contact.profile_pic;
                mainListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainListViewAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void ProfilePicChanged(byte[] profile_pic, int profilePicId, String userName) {
        // Searches rowItems, the displayed list, whose rows are the same objects as those in
        // allContacts. Each match gets a new drawable converted from the bytes.
        for (ContactRowItem contactrow : rowItems) {
            if (contactrow.user_name.equals(userName)) {
                contactrow.profile_pic = ImageHelper.byteToDrawable(profile_pic);
                mainListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mainListViewAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void ProgressBarShow() {
        // runOnUiThread lets this event arrive from any thread. A missing progress view is
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.progresscircle).setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // INVISIBLE hides the circle but keeps its layout space.
                    findViewById(R.id.progresscircle).setVisibility(View.INVISIBLE);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void BlockStatusChanged(String contactName, boolean isBlocked, String extraText) {
        try {
            // Sets the flag only on the first displayed row whose user name matches, ignoring
            // case.
            for (ContactRowItem contactrow : rowItems) {
                if (contactrow.user_name.equalsIgnoreCase(contactName)) {
                    contactrow.isBlocked = isBlocked;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
