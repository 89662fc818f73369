/*
 * Shows a rolling log of location updates for one contact chosen from a spinner. The contact list
 * arrives as a JSON extra, is parsed with Gson into friend markers, and its display names fill the
 * spinner while the matching user name is kept as the selected contact. Location events arrive on
 * CurrLocationReceived. Lines for the selected contact are appended to a shared list capped at
 * twelve entries and rendered on the UI thread. Changing the selection clears both the list and
 * the view. The event registration is dropped in onPause and made again in onResume when there are
 * friends to follow.
 */
package com.obvavio.cclib;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncomingGpsCoords extends AppCompatActivity implements IEventsLocation {

    /**
     * Intent extra key whose value is the JSON text of the friend marker list read in onCreate.
     */
    public static final String FRIENDS_LIST = "frnds";

    private TextView txtGpsCoords;
    private List<FindMyFriend.FriendMarker> friendsList;
    private String selectedContact;

    /**
     * Formatted lines for the selected contact, oldest first. Access is synchronized on the list
     * itself because the spinner listener and the event callback both change it, and the callback
     * posts its view update with runOnUiThread. It is assigned once in onCreate, so the lock
     * object stays the same.
     */
    private List<String> locations = null;
    /**
     * Set by onPause so that onResume re-registers only after a real pause, not on the first
     * resume after onCreate has already registered.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_incoming_gps_coords);
        locations = new ArrayList<String>();

        String jsonizedFriendsList = this.getIntent().getStringExtra(FRIENDS_LIST);
        if(jsonizedFriendsList != null) {
            // The anonymous TypeToken subclass captures the generic ArrayList type, so Gson builds
            // FriendMarker elements rather than untyped maps.
            Type listType = new TypeToken<ArrayList<FindMyFriend.FriendMarker>>() {}.getType();
            friendsList = new Gson().fromJson(jsonizedFriendsList, listType);
        }

        // The spinner, the text view lookup and the event registration all happen only when at
        // least one friend was passed; otherwise nothing is registered.
        if(friendsList != null && friendsList.size() > 0) {
            List<String> friendsNameList = new ArrayList<String>();

            for(int i = 0; i < friendsList.size(); i++) {
                friendsNameList.add(friendsList.get(i).displayName);
            }

            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_smaller_font_lalign, friendsNameList);
            myAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
            Spinner spinnerContacts = (Spinner) findViewById(R.id.spContactsSharingLoc);

            spinnerContacts.setAdapter(myAdapter);
            spinnerContacts.setSelection(0);
            // Position 0 is preselected, so the first friend's user name filters events until the
            // user picks another; the spinner shows display names, but matching uses userName.
            selectedContact = friendsList.get(0).userName;

            spinnerContacts.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected (AdapterView < ? > parent, View view, int position, long id) {
                            // Spinner positions line up with friendsList indexes because the
                            // adapter was filled from this list in the same order.
                            selectedContact = friendsList.get(position).userName;
                            // Switching contacts wipes the old history so that lines from two
                            // people never mix.
                            txtGpsCoords.setText("");
                            synchronized (locations) {
                                locations.clear();
                            }
                        }

                        @Override
                        public void onNothingSelected (AdapterView < ? > parent){}
                    }
            );

            txtGpsCoords = (TextView) findViewById(R.id.txtGpsCoords);
            IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(this, "CurrLocationRecd");
        }
    }

    @Override
    protected void onPause() {
        // Unregister errors are swallowed so the pause always completes, for example when onCreate
        // never registered because the list was empty.
        try {
            IEventsHandlerLocation.getEventHandlerInstance().UnregisterEvent(this, "CurrLocationRecd");
        } catch (Exception ex) {}
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers under the same condition onCreate used, so an empty list never registers
        // here either.
        if (paused && friendsList != null && friendsList.size() > 0) {
            IEventsHandlerLocation.getEventHandlerInstance().RegisterForEvent(this, "CurrLocationRecd");
        }
        paused = false;
    }

    @Override
    public void LocationShareCancelled() { }

    @Override
    public void CurrLocationReceived(String eventName, String eventData) {
        // Malformed messages, such as fewer than four fields or non-numeric coordinates, throw and
        // are silently dropped.
        try {

            final String timestamp = Utils.DateTimeToAMPMwithSecs(new Date());
            // eventData is comma-separated. Field 0 is compared case-insensitively with the
            // selected user name, and fields 2 and 3 are parsed as latitude and longitude; field 1
            // is not read.
            String [] msgParts = eventData.split(",");
            if(msgParts[0].equalsIgnoreCase(selectedContact)) {
                final Double LatTravelled = Double.valueOf(msgParts[2]);
                final Double LongTravelled = Double.valueOf(msgParts[3]);
                final String stringToDisplay;
                synchronized (locations) {
                    locations.add(timestamp + "          " + Utils.DoubleFormatted(LatTravelled, "0.000000") + ", " + Utils.DoubleFormatted(LongTravelled, "0.000000"));
                    // Keeps only the newest twelve entries: the thirteenth add removes index 0,
                    // the oldest.
                    if (locations.size() > 12) {
                        locations.remove(0);
                    }
                    // The text is joined inside the lock, so the UI update gets a snapshot that a
                    // later clear cannot change.
                    stringToDisplay = TextUtils.join("\n", locations);
                }
                // View changes must run on the main thread, so the snapshot is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        txtGpsCoords.setText(stringToDisplay);
                    }
                });
            }
        } catch (Exception ex) {}
    }
}
