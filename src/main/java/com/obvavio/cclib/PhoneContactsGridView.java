/*
 * Lets the user pick a phone contact from a three-column grid and returns its number and name to
 * the calling activity. Contacts are loaded once into rowItems. filteredRowItems is the list the
 * adapter holds; the search box refills it in place, so adapter positions index it. Typing filters
 * by phone or name, submitting the query collapses the search and restores the full sorted list,
 * and tapping a tile ends the activity with the result.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsGridView extends AppCompatActivity implements PhoneContactsGridViewAdapter.ISelected {

    private RecyclerView mainListView;
    private PhoneContactsGridViewAdapter mainListViewAdapter = null;
    private List<MyContact> rowItems;
    private List<MyContact> filteredRowItems;
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The background image name comes from a shared preference and is "none" when unset.
        String image = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getString("contactsscreenbgimagepref", "none");
        Utils.setThemeMm(PhoneContactsGridView.this, image, "NormalScreen");
        setContentView(R.layout.activity_phone_contacts_gv);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(false);

        filteredRowItems = new ArrayList<>();

        // rowItems stays in load order, because sortByName sorts only the adapter's list.
        rowItems = com.obvavio.cclib.aggservices.Utils.getPhoneContactsWithoutEmailIDs();
        filteredRowItems.addAll(rowItems);

        mainListView = (RecyclerView) findViewById(R.id.contactList);

        mainListViewAdapter = new PhoneContactsGridViewAdapter(this, filteredRowItems);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        mainListView.setAdapter(mainListViewAdapter);
        mainListView.setLayoutManager(gridLayoutManager);

        // Orders the initial grid by display name.
        mainListViewAdapter.sortByName();
        mainListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {

        getMenuInflater().inflate(R.menu.search_contacts, _menu);

        final MenuItem myActionMenuItem = _menu.findItem( R.id.searchtextcontacts);
        searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit (String _query) {

                if(!searchView.isIconified())
                    searchView.setIconified(true);

                myActionMenuItem.collapseActionView();
                resetRows();
                return false;
            }

            @Override
            public boolean onQueryTextChange (String newText){

                // The query is lowercased here and matched against lowercased fields in isMatched,
                // so the search ignores case. Returning false keeps the SearchView's default
                // handling.
                updateFilteredList(newText.toLowerCase());
                return false;
            }
        });
        return true;
    }

    private void updateFilteredList(String query) {

        List<MyContact> filtered = new ArrayList<>();

        for(MyContact item : rowItems) {

            // Results follow rowItems order, not name order. An empty query keeps every contact
            // with a non-null phone or name.
            if(isMatched(item, query))
                filtered.add(item);
        }

        filteredRowItems.clear();
        filteredRowItems.addAll(filtered);
        // The refresh is posted to the list view's queue rather than run inline.
        mainListView.post(new Runnable() {

            @Override
            public void run() { mainListViewAdapter.notifyDataSetChanged();}
        });
    }

    private boolean isMatched(MyContact contact, String _query){

        // The phone is tested first, then the name; either one containing the query as a substring
        // is a match, so "55" matches phone "5551234".
        if(contact.phone != null && contact.phone.toLowerCase().indexOf(_query)>-1)
            return true;
        else {

            if (contact.displayName != null && contact.displayName.toLowerCase().indexOf(_query) > -1)
                return true;
        }
        return false;
    }

    private void resetRows(){

        filteredRowItems.clear();
        // Restores every contact and sorts them by name again.
        filteredRowItems.addAll(rowItems);
        mainListViewAdapter.sortByName();
        mainListView.post(new Runnable() {

            @Override
            public void run() {
                mainListViewAdapter.notifyDataSetChanged();}
        });
    }

    @Override
    public void contactSelected(int position) {

        // The position comes from the adapter, which shows this same list, so it points at the
        // tapped contact.
        MyContact contact = filteredRowItems.get(position);

        if(contact != null) {

            String phone = contact.phone;

            Intent returnIntent = new Intent();
            returnIntent.putExtra("phonenumber", phone);
            returnIntent.putExtra("name", contact.displayName);
            // The caller reads the "phonenumber" and "name" extras from this result.
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
