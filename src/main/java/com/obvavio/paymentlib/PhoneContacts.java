/*
 * An activity that lets the user pick one phone contact and returns its number and name as the
 * "phonenumber" and "name" extras with RESULT_OK, then finishes. rowItems holds every contact,
 * loaded once in onCreate. filteredRowItems is the list the adapter shows. On each text change in
 * the search box, filteredRowItems is refilled in place from rowItems, or fully restored when the
 * text is empty.
 */
package com.obvavio.paymentlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.paymentlib.adapter.PhoneContactsAdapter;
import com.obvavio.paymentlib.model.PhoneContact;
import com.obvavio.paymentlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends AppCompatActivity {

    /**
     * Not changed after onCreate; every filter starts again from this list, so clearing the search
     * brings back all contacts.
     */
    private List<PhoneContact> rowItems;
    private List<PhoneContact> filteredRowItems;
    private PhoneContactsAdapter mainListViewAdapter = null;
    private ListView mainListView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setThemeMm(this, "default", "NormalScreen");

        setContentView(R.layout.activity_phone_contacts);

        ActionBar anActionBar = getSupportActionBar();
        anActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        anActionBar.setDisplayHomeAsUpEnabled(false);

        filteredRowItems = new ArrayList<PhoneContact>();
        // Loaded through Utils.getPhoneContactsWithoutEmailIDs, and copied into the displayed list
        // so the two lists can differ later.
        rowItems = getPhoneContacts();
        filteredRowItems.addAll(rowItems);

        mainListView = (ListView) findViewById( R.id.lstPhoneContacts );
        mainListViewAdapter = new PhoneContactsAdapter(this, filteredRowItems);
        mainListView.setAdapter(mainListViewAdapter);
        mainListViewAdapter.sort();
        mainListViewAdapter.notifyDataSetChanged();

        //Attach events now
        attachEvents();
    }

    private void attachEvents() {

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the adapter's own data source, not in rowItems, so
                // it refers to the row shown on screen while a filter is active.
                ArrayList<PhoneContact> pcobs = ((ArrayList<PhoneContact>) mainListViewAdapter.getDataSource());
                PhoneContact pco = pcobs.get(position);
                if (pco != null) {
                    String phoneNumber = pco.phoneNumber;
                    Intent retIntent = new Intent();
                    retIntent.putExtra("phonenumber", phoneNumber);
                    retIntent.putExtra("name", pco.displayName);
                    // PaymentSharingFrag.onActivityResult reads this result and adds a payer row
                    // from it.
                    PhoneContacts.this.setResult(Activity.RESULT_OK, retIntent);
                    PhoneContacts.this.finish();
                }
            }
        });

        EditText searchCtrl = (EditText) this.findViewById(R.id.txtSearchContact);
        searchCtrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text

                String text = cs.toString().toLowerCase();
                // Empty text restores the full contact list.
                if(text.length() > 0) {
                    updateFilteredList(text);
                } else {
                    filteredRowItems.clear();
                    filteredRowItems.addAll(rowItems);
                    mainListViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    private List<PhoneContact> getPhoneContacts() {
        return Utils.getPhoneContactsWithoutEmailIDs();
    }

    /**
     * The adapter holds filteredRowItems, so the list is refilled in place rather than reassigned.
     * The adapter is notified of the change right away.
     */
    private void updateFilteredList(String searchText) {
        List<PhoneContact> filteredList = new ArrayList<PhoneContact>();
        for(PhoneContact friend : rowItems) {
            if(isMatched(friend, searchText)) {
                filteredList.add(friend);
            }
        }

        filteredRowItems.clear();
        filteredRowItems.addAll(filteredList);
        mainListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Substring match on either the phone number or the display name, skipping a field that is
     * null. For example, "987" matches any number containing 987 anywhere, not only at the start.
     */
    private boolean isMatched(PhoneContact phoneContact, String searchText) {
        return (phoneContact.phoneNumber != null && phoneContact.phoneNumber.toLowerCase().indexOf(searchText) > -1)
                || (phoneContact.displayName != null && phoneContact.displayName.toLowerCase().indexOf(searchText) > -1);
    }
}
