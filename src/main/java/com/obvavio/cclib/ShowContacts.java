/*
 * Shows the signed-in user's contacts in a single-choice list that can be filtered live from a
 * search box in the action bar. onCreate builds rowItems once from MessagesHelper's main-screen
 * contacts, keeping only entries with contactType 1. It copies them into searchResultItems, the
 * list handed to the adapter. The query-change and close handlers clear and refill that same list,
 * sort it through the adapter, and post notifyDataSetChanged to the list view. Tapping a row
 * closes the activity.
 */
package com.obvavio.cclib;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.obvavio.cclib.adapter.CustomShowContactsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowContacts extends AppCompatActivity {

    private CustomShowContactsAdapter mainListViewAdapter = null;
    private ArrayList<ContactRowItem> rowItems;
    private ArrayList<ContactRowItem> searchResultItems;
    private ListView mainListView;
    private String callAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read from the default shared preferences through the application context
        // held by XMPPConnHelper, with "none" as the fallback value. It is applied before
        // setContentView because Android only applies a theme to views inflated after it is set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                XMPPConnHelper.getXmppConnInstance().appContext);
        Utils.setThemeMm(this, prefs.getString("contactsscreenbgimagepref", "none"), "NormalScreen");

        setContentView(R.layout.activity_show_contacts);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            callAction = b.getString("callaction");
        }

        // searchResultItems is a separate list from rowItems, so clearing it to filter never loses
        // the full contact set that later searches and the close handler copy from.
        rowItems = getContactRowItems();
        searchResultItems = new ArrayList<>();
        searchResultItems.addAll(rowItems);

        mainListView = (ListView) findViewById(R.id.showContactsListView);
        mainListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mainListViewAdapter = new CustomShowContactsAdapter(ShowContacts.this, searchResultItems);

        // Sorted here, and again by the search and close handlers after each refill.
        mainListViewAdapter.sort();

        mainListView.setAdapter(mainListViewAdapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // The position indexes the adapter's data source, which is the filtered,
                    // sorted list, not rowItems. If the lookup throws, the exception is swallowed
                    // and the activity stays open.
                    ContactRowItem rowItem = mainListViewAdapter.getDataSource().get(position);
                    finish();

                } catch (Exception exp) {
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any exception while building the menu is swallowed, leaving the menu without search
        // handlers. super.onCreateOptionsMenu is still called below.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.show_contacts, menu);

            SearchManager searchManager = (SearchManager)
                    getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchViewItem = menu.findItem(R.id.searchtextcontacts);
            if(searchViewItem != null){

                SearchView searchView = (SearchView) searchViewItem.getActionView();

                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning true marks the submit as handled. Filtering already happens on
                        // every keystroke in onQueryTextChange, so submit does nothing more.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {

                        // Only the query is trimmed and lowercased here, because isMatched
                        // lowercases the names itself. An empty query matches every row with a
                        // non-null name, since indexOf("") is 0; clearing the box therefore
                        // restores nearly the whole list.
                        query = query.trim().toLowerCase();
                        updateSearchResults(query);

                        // Returning false lets SearchView carry on with its default handling of
                        // the change.
                        return false;

                    }

                });

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search restores the unfiltered contacts into the same list
                        // object the adapter was built with.
                        searchResultItems.clear();
                        searchResultItems.addAll(rowItems);
                        mainListViewAdapter.sort();

                        // The refresh is posted to the list view's queue, so it runs on the UI
                        // thread after the current callback returns.
                        mainListView.post(new Runnable() {
                            @Override
                            public void run() {
                                mainListViewAdapter.notifyDataSetChanged();
                            }
                        });

                        // Returning false lets SearchView perform its own default close behaviour
                        // as well.
                        return false;
                    }
                });
            }
        }
        catch(Exception exp){
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The settings item is consumed but triggers no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private ArrayList<ContactRowItem> getContactRowItems()
    {
        ArrayList<ContactRowItem> items = new ArrayList<ContactRowItem>();
        MyContact contactInfo = null;
        int size = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().size();
        for (int index = 0; index < size; index++) {
            contactInfo = MessagesHelper.getMessageInstance().getContactsInfoMainScreen().get(index);
            // Contacts with any other contactType are left out of this screen.
            if(contactInfo.contactType == 1) {
                ContactRowItem rowItem = new ContactRowItem(contactInfo.userName, contactInfo.displayName,
                        contactInfo.email, null);
                if(contactInfo.phone != null){
                    // A number with no "+" gets one prepended only when it holds exactly 12
                    // digits. For example, "44 1234 567890" becomes "+44 1234 567890", while
                    // "(555) 123-4567" has 10 digits and is kept as is. A null phone leaves
                    // phoneNumber as the constructor set it.
                    if(contactInfo.phone.indexOf("+") < 0){
                        // 12 digits without a leading "+" is taken as a full international number
                        if(contactInfo.phone.replaceAll("[^\\d]", "").length() == 12){
                            rowItem.phoneNumber = "+" + contactInfo.phone;
                        }
                        else{
                            rowItem.phoneNumber = contactInfo.phone;
                        }
                    }
                    else{
                        rowItem.phoneNumber = contactInfo.phone;
                    }
                }
                rowItem.profile_pic = contactInfo.profile_pic;

                rowItem.isBlocked = contactInfo.isBlocked;

                items.add(rowItem);
            }
        }
        return items;
    }

    private void updateSearchResults(String query){
        // The local shadows the field so the loop reads the full contact set, not the current
        // filtered one.
        ArrayList<ContactRowItem> rowItems = this.rowItems;
        List<ContactRowItem> searchResultItems = new ArrayList<>();
        for(ContactRowItem rowItem : rowItems){
            if(isMatched(rowItem, query)){
                searchResultItems.add(rowItem);
            }
        }

        // The matches are copied into the adapter's existing list in place rather than swapping in
        // a new list.
        this.searchResultItems.clear();
        this.searchResultItems.addAll(searchResultItems);
        mainListViewAdapter.sort();
        mainListView.post(new Runnable() {
            @Override
            public void run() {
                mainListViewAdapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isMatched(ContactRowItem rowItem, String query){
        // Matches a case-insensitive substring of either the user name or the member name,
        // skipping null names. For example, the query "an" matches a member_name of "Dana".
        return ((null != rowItem.user_name) && (rowItem.user_name.toLowerCase().indexOf(query) > -1)
                || ((null != rowItem.member_name) && (rowItem.member_name.toLowerCase().indexOf(query) > -1)));

    }

}
