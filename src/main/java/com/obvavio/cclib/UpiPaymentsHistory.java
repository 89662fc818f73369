/*
 * Applies the saved background theme and registers for progress and toast events. It then loads
 * UPI transactions from DbHelper on a worker thread and fills the list, or shows the empty label,
 * on the UI thread. The toolbar progress indicator is shown before the load and hidden in the
 * worker's finally block. Tapping an item builds multi-line text and opens ShowToolTip with "hdr"
 * and "freetext" extras. The menu item opens PayUsingUpi and finishes this screen, and back
 * navigation opens ChatMainScreen.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.adapter.UpiPaymentsListAdapter;
import com.obvavio.cclib.model.UpiTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows stored UPI transactions in one column and opens a tooltip screen for a tapped item. Event
 * registrations made on create are undone on back press or when the activity is destroyed.
 */
public class UpiPaymentsHistory extends AppCompatActivity implements IEventsProgressInd, UpiPaymentsListAdapter.IItemEvents {
    private RecyclerView rvPymtsView;
    private UpiPaymentsListAdapter viewAdapter = null;
    /**
     * Copy of the loaded transactions handed to the adapter; it is assigned on the worker thread
     * and used on the UI thread only through the posted runnable.
     */
    private ArrayList<com.obvavio.cclib.model.UpiTransaction> searchResultsItems = null;
    private CustomToolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String bgImagePrefKey = "contactsscreenbgimagepref";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
        // Falls back to "none" when no background image has been chosen.
        String bgImageFile = settings.getString(bgImagePrefKey, "none");
        // The theme is set before setContentView so that the layout inflates with it.
        Utils.setThemeMm(this, bgImageFile, "NoActionBar");
        setContentView(R.layout.activity_upi_pymt_history);

        // Each registration here must be matched by an unregister call in onDestroy.
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

        toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("UPI Payments history");
        toolbar.setIcon(R.drawable.ic_pymt_svcs, ImageView.ScaleType.CENTER_CROP);
        toolbar.setOnBackPressed(this);

        // Shown before the worker starts; the matching hide is in the worker's finally block, so
        // the indicator clears even when loading throws.
        ProgressBarShow();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The view is only looked up here; the adapter and layout manager are attached
                    // later on the UI thread.
                    rvPymtsView = (RecyclerView) findViewById(R.id.lstViewUpiPymtsHistory);
                    List<UpiTransaction> upiTransactions = DbHelper.getDbHelperInstance().getUpiPayments();
                    // A null or empty result shows the no-records label instead of the list.
                    if (upiTransactions==null || upiTransactions.size()==0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    findViewById(R.id.lblRechargeHistNoRec).setVisibility(View.VISIBLE);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // The adapter is built on the worker thread from this copied list before
                        // the UI runnable attaches it.
                        searchResultsItems = new ArrayList<>();
                        searchResultsItems.addAll(upiTransactions);
                        viewAdapter = new UpiPaymentsListAdapter(UpiPaymentsHistory.this, searchResultsItems);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A one-column grid lays the items out as a single vertical
                                    // list.
                                    int numberOfColumns = 1;
                                    GridLayoutManager layoutManager = new GridLayoutManager(UpiPaymentsHistory.this, numberOfColumns);
                                    rvPymtsView.setAdapter(viewAdapter);
                                    rvPymtsView.setLayoutManager(layoutManager);
                                    viewAdapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {

                } finally {
                    // ProgressBarHide can be called from the worker because it posts its work to
                    // the UI thread.
                    ProgressBarHide();
                }
            }
        };
        // onCreate returns while loading continues in the background.
        thread.start();

        try {
            // Payment-engine setup errors are ignored, and the screen stays usable.
            Utils.initialisePaymentEngine(this);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Stops event delivery before this screen hands over to the main chat screen.
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        // Opens ChatMainScreen explicitly before the default back handling finishes this activity.
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.pymt_hist_action_items, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the make-payment item is handled, but the method returns true for every item,
        // consuming the selection.
        if (item.getItemId() == R.id.makepayment) {
            try {
                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayUsingUpi.class);
                startActivity(intent);
                // This screen is closed once the payment screen has been started.
                finish();
            } catch (Exception ex) {
            }
        }
        return true;
    }

    //----------------------------------------------------------------------------
    //Start - Progress Indicator handling
    //----------------------------------------------------------------------------
    @Override
    public void ProgressBarShow() {
        // runOnUiThread runs the code at once when already on the UI thread and otherwise posts
        // it, so event callbacks may arrive from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    toolbar.showProgressBar();
                } catch (Exception ex) {
                    // Toolbar errors are printed and do not propagate to the caller.
                    ex.printStackTrace();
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
                    toolbar.hideProgressBar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    //----------------------------------------------------------------------------
    //End - Progress Indicator handling
    //----------------------------------------------------------------------------

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is shown with Utils.ShowToast at short length.
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Action clicks on an item have no effect on this screen.
     */
    @Override
    public void actionClicked(int position, com.obvavio.cclib.model.UpiTransaction upiTransaction) {
    }

    @Override
    public void itemClicked(com.obvavio.cclib.model.UpiTransaction upiTransaction) {
        // The Trans ID line appears only for SUCCESS status, compared without case, and the
        // remarks line only when remarks are non-empty. A missing status is shown as empty and
        // treated as failed.
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
        StringBuilder builder = new StringBuilder();
        builder.append("UPI ID: " + upiTransaction.upiId + "\n");
        builder.append("Status: " + (upiTransaction.status == null ? "" : upiTransaction.status.toUpperCase()) + "\n");
        if ("SUCCESS".equalsIgnoreCase(upiTransaction.status)) {
            builder.append("Trans ID: " + upiTransaction.pymtTransID + "\n");
            intent.putExtra("hdr", "Payment Successful");
        } else {
            intent.putExtra("hdr", "Payment Failed");
        }
        // The pattern gives day, short month name, two-digit year and 24-hour time.
        builder.append("Date: " + Utils.DateTimeToString(upiTransaction.transDate, "dd-MMM-yy HH:mm" ) + "\n");
        // The extra blank line separates the amount from the optional remarks line.
        builder.append("Amount: " + Utils.DoubleFormatted(upiTransaction.transAmount) + "\n\n");
        if (upiTransaction.remarks != null && upiTransaction.remarks.length() > 0) {
            builder.append("Remarks: " + upiTransaction.remarks + "\n");
        }
        // ShowToolTip receives the header through the "hdr" extra and the composed body through
        // "freetext".
        intent.putExtra("freetext", builder.toString());
        startActivity(intent);
    }
}
