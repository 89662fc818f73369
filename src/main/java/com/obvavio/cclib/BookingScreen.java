/*
 * Bus booking screen: a custom toolbar whose progress bar and toasts are driven by the shared
 * event handler. It registers for ShowToast, ProgressBarShow and ProgressBarHide in onCreate and
 * drops the same three in onDestroy, so callbacks stop once the screen is gone. Each callback
 * posts its work with runOnUiThread, so it can be raised from any thread; a completed transaction
 * only hides the progress bar.
 */
package com.obvavio.cclib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BookingScreen extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {
    private CustomToolbar toolBar = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            // The theme comes from the saved background preference, smokywhite by default.
            Utils.setThemeMm(this, sh.getString("mainscreenbgimagepref" , "smokywhite"), "NoActionBar"); //Preferences
            setContentView(R.layout.activity_booking_screen);
            toolBar = (CustomToolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolBar);
            toolBar.setTitle("Bus Booking");
            // If anything earlier in this block throws, the exception is swallowed and the
            // registrations are skipped; toolBar may then be null, which the progress callbacks
            // absorb in their own catch.
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
            IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");
        }catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the stored name is the screen last left in the foreground.
        Utils.storeLastScreenName(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    @Override
    public void TransactionCompleted(String txnName , int status) {
        // Neither the transaction name nor the status is checked; any completion hides the
        // progress bar.
        ProgressBarHide();
    }

    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {toolBar.showProgressBar();} catch (Exception e) {e.printStackTrace();}
            }
        });
    }

    @Override
    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {toolBar.hideProgressBar();} catch (Exception e) {e.printStackTrace();}
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The duration is always the short one.
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }
}
