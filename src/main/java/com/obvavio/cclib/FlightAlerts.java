/*
 * Shows the user's flight price alerts in a list and loads them off the main thread. onCreate
 * applies the saved background theme, sets up the toolbar, and shows a toast and a spinner. It
 * then starts a worker that builds an airport-code map and the alert adapter. The worker posts the
 * adapter, and the empty-list label when needed, back to the UI thread. The toast and spinner
 * helpers all go through runOnUiThread, so the worker can call them directly.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomFlightAlertAdapter;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.model.FlightAlertRowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlightAlerts extends AppCompatActivity {

    private ListView lstViewMyFlightAlerts;
    private CustomFlightAlertAdapter adapter;
    private HashMap<String, Airport> hmAirports;

    public FlightAlerts() {
        lstViewMyFlightAlerts = null;
        adapter = null;
        hmAirports = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            // The saved value "default" maps to the same "smokywhite" background used when no
            // preference is stored.
            String background = prefs.getString("mainscreenbgimagepref", "smokywhite");
            if (background.equalsIgnoreCase("default")) {
                background = "smokywhite";
            }
            // The theme is applied before setContentView so the inflated layout picks it up.
            Utils.setThemeMm(FlightAlerts.this, background, "NoActionBar");
            setContentView(R.layout.activity_flight_alerts);
            CustomToolbar mainToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mainToolbar);
            mainToolbar.setOnBackPressed(this);
            mainToolbar.setTitle(R.string.title_activity_flt_price_alerts);
            ShowToast("Fetching alerts, please wait..");
            ProgressBarShow();
            new Thread() {
                @Override
                public void run() {
                    try {
                        loadData();
                    } catch (Exception e) {

                    } finally {
                        // Placed in finally so the spinner is hidden even when loading fails. From
                        // the worker, this post is queued after the adapter posts made inside
                        // loadData.
                        ProgressBarHide();
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records that the app left the foreground, the time it did so as a formatted string, and
        // which screen was last shown.
        MessagesHelper.getMessageInstance().setIsAppInForeGround(false);
        Utils.awaySinceTime = Utils.DateTimeToString(Utils.getCurrentDateTime(), "yyyy-MM-dd HH:mm:ss.SSSZ");
        String activityullname = getClass().getName();
        Utils.storeLastScreenName(activityullname);
    }

    @Override
    public void onBackPressed() {
        // Opens the chat main screen before the default back handling finishes this activity.
        Intent intToChatMainScreen = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity(intToChatMainScreen);
        super.onBackPressed();
    }

    private void loadAirports() {

        try {

            // Airports come from the local database. If none are stored,
            // VerifyMasterInfoVersion(true) is called and the table is read again. If that returns
            // false, or anything throws, hmAirports stays null and the adapter receives null.
            List<Airport> airports = DbHelper.getDbHelperInstance().getAirports();
            if (airports.size() > 0) {

                hmAirports = new HashMap<>();
                for (Airport airport : airports) {
                    // Keyed by airport code; if two airports share a code, the one read last wins.
                    hmAirports.put(airport.code, airport);
                }

            } else {

                if (com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true)) {
                    airports = DbHelper.getDbHelperInstance().getAirports();
                    hmAirports = new HashMap<>();
                    for (Airport airport : airports) {
                        hmAirports.put(airport.code, airport);
                    }
                }

            }

        } catch (Exception e) {

        }

    }

    /**
     * Runs on the worker thread started in onCreate; only the view changes are posted to the UI
     * thread.
     */
    private void loadData() {

        try {

            loadAirports();
            List<FlightAlertRowItem> flightAlerts = Utils.GetPriceAlerts();
            // A null result is treated as no alerts, so the adapter still gets a list and the
            // empty check below still runs.
            if (flightAlerts == null) {
                flightAlerts = new ArrayList<>();
            }
            lstViewMyFlightAlerts = findViewById(R.id.lstViewMyFlightAlerts);
            adapter = new CustomFlightAlertAdapter(FlightAlerts.this, flightAlerts);
            adapter.setAirports(hmAirports);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        lstViewMyFlightAlerts.setAdapter(adapter);
                    } catch (Exception e) {

                    }
                }
            });

            // With zero alerts the list stays empty and the no-records label is made visible.
            if (flightAlerts.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            findViewById(R.id.lblFlightAlertsNoRec).setVisibility(View.VISIBLE);
                        } catch (Exception e) {

                        }
                    }
                });

            }

        } catch (Exception e) {

        }

    }

    /**
     * Safe to call from any thread, because the toast itself is posted to the UI thread.
     */
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
                } catch (Exception e) {

                }

            }
        });
    }

    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBarCircle = findViewById(R.id.progresscircle);
                    progressBarCircle.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * GONE removes the spinner from layout as well as hiding it, so it takes no space.
     */
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBarCircle = findViewById(R.id.progresscircle);
                    progressBarCircle.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        });

    }
}
