/*
 * An activity that shows the dues friends owe the payer whose id arrives in the "pid" extra. It
 * also sends back the entries the user changed. onCreate fetches the list from WebCalls on a
 * background thread and posts only setAdapter to the ExpandableListView. Without the extra,
 * nothing is fetched. The update menu action builds the changed entries with getChangedDues and
 * uploads them with WebCalls.UpdatePaymentDuesFromFriend on another thread.
 */
package com.obvavio.paymentlib;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.paymentlib.adapter.PaymentDuesFromFriendsAdapter;
import com.obvavio.paymentlib.model.PaymentDueFromFriends;
import com.obvavio.paymentlib.model.PaymentLedgerEntry;
import com.obvavio.paymentlib.model.PaymentShare;
import com.obvavio.paymentlib.utils.Utils;
import com.obvavio.paymentlib.utils.WebCalls;

import java.util.ArrayList;
import java.util.List;

public class ShowDues extends AppCompatActivity {

    /**
     * Intent extra key that callers use to pass the payer id.
     */
    public static final String PAYERID = "pid";
    private String payerID = null;
    private ExpandableListView listPymtDues = null;
    private PaymentDuesFromFriendsAdapter duesAdapter = null;
    private ArrayList<PaymentDueFromFriends> paymentDueFromFriendsList = null;
    private ArrayList<PaymentDueFromFriends> paymentDueBeforeUpdates = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setThemeMm(this, "default", "NormalScreen");

        setContentView(R.layout.activity_show_dues);

        ActionBar anActionBar = getSupportActionBar();
        anActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

        Bundle contentBundle = getIntent().getExtras();
        if(contentBundle != null) {
            payerID = contentBundle.getString(PAYERID);
        }

        listPymtDues = (ExpandableListView) findViewById(R.id.expLstDuesFromFriends);

        if(payerID != null) {
            new Thread() {
                public void run() {
                    try {
                        paymentDueFromFriendsList = WebCalls.GetPaymentDuesFromFriends(payerID);
                        if(paymentDueFromFriendsList != null) {
                            // Holds the same PaymentDueFromFriends objects as the displayed list,
                            // because addAll copies references, not the objects.
                            paymentDueBeforeUpdates =  new ArrayList<PaymentDueFromFriends>();
                            paymentDueBeforeUpdates.addAll(paymentDueFromFriendsList);
                            // The adapter is built on the worker thread; only attaching it to the
                            // list is posted to the UI thread.
                            duesAdapter = new PaymentDuesFromFriendsAdapter(Utils.appContext, paymentDueFromFriendsList);
                            listPymtDues.post(new Runnable() {
                                @Override
                                public void run() {
                                    listPymtDues.setAdapter(duesAdapter);
                                }
                            });
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_show_dues, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Every menu item returns true, but only the update action does any work.
        if(itemId == R.id.action_update_dues) {
            new Thread() {
                public void run() {
                    try {
                        WebCalls.UpdatePaymentDuesFromFriend(getChangedDues());
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }.start();
        }

        return true;
    }

    /**
     * Collects one PaymentShare for each ledger entry whose origDueAmt is set and differs from
     * transAmt. The share carries that friend's payee id, name and phone number along with the
     * entry's transID and remarks.
     */
    private List<PaymentShare> getChangedDues() {
        List<PaymentShare> settledDues = new ArrayList<PaymentShare>();
        if(paymentDueFromFriendsList == null) {
            System.out.println("Step 1 is NULL");
        }

        for(PaymentDueFromFriends dueFromFriend : paymentDueFromFriendsList) {
            if(dueFromFriend.duesDetailsList == null) {
                System.out.println("Step 2 is NULL");
            }

            for(PaymentLedgerEntry anEntry : dueFromFriend.duesDetailsList) {
                System.out.println("Step 3");
                if(anEntry != null && anEntry.origDueAmt != null) {
                    System.out.println("Amt Comparison :" + anEntry.origDueAmt +"," + anEntry.transAmt + "," + anEntry.origDueAmt.compareTo(anEntry.transAmt));
                    // Entries where the two amounts are equal are skipped, so only edited dues are
                    // sent.
                    if (anEntry.origDueAmt.compareTo(anEntry.transAmt) != 0) {
                        PaymentShare ps = new PaymentShare();
                        ps.transID = anEntry.transID;
                        ps.payeeId = dueFromFriend.payeeID;
                        ps.payeeName = dueFromFriend.payeeName;
                        ps.mobileNumber = dueFromFriend.phoneNumber;
                        Double amtSettled = anEntry.origDueAmt - anEntry.transAmt;
                        System.out.println("Due amt settled :" + ps.transID + "," + amtSettled);
                        // The share is the negated difference, i.e. transAmt minus origDueAmt. For
                        // example, an original due of 100.0 changed to 60.0 gives amtSettled 40.0
                        // and amtShared -40.0.
                        ps.amtShared = amtSettled * -1;
                        ps.remarks = anEntry.remarks;
                        settledDues.add(ps);
                    }
                }
            }
        }

        return settledDues;
    }
}
