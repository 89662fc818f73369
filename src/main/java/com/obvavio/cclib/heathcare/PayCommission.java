/*
 * Shows the current user's pending pharmacy order commissions and lets the user pay their sum.
 * onCreate starts a worker thread running getData, which fetches the orders, totals final price
 * and commission, and posts SETAMOUNTS to fill in the totals and the list. The pay button, guarded
 * by isUnderProcess, builds a fresh BookingModule.bookingInput and a PaymentInfo for
 * totalCommission on another thread and hands them to Utils.pymtEngine. Results come back through
 * onActivityResult and the transcompleted event, whose TransactionCompleted updates the commission
 * status and opens a confirmation screen. All UI work from worker threads goes through the shared
 * MyRunnable, which is posted to the main looper.
 */
package com.obvavio.cclib.heathcare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.CustomToolbar;
import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.IEventsHandlerTrans;
import com.obvavio.cclib.IEventsProgressInd;
import com.obvavio.cclib.IEventsTrans;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Services;
import com.obvavio.cclib.ShowToolTip;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.List;

public class PayCommission extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {

    private CustomToolbar payCommsnToolBar;
    private ListView lstCommmsns;
    /**
     * A single runnable is reused for every main-thread post; its runCategory and inputObj fields
     * are set just before each post and read when run() executes.
     */
    private MyRunnable runnable = null;
    private List<Prescription> orders;
    private AdapterPayCommission adapterPayCommission;
    /**
     * Both are written by getData on a worker thread and read by SETAMOUNTS, the payment click and
     * TransactionCompleted; both are null until getData has assigned them.
     */
    private Double totalBillAmount, totalCommission;
    /**
     * Set when a payment starts and cleared only by TransactionCompleted or a failed UPI result,
     * so repeated taps while a payment is open just show a toast.
     */
    private boolean isUnderProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setThemeMm(this,"smokywhite","NoActionBar");
        setContentView(R.layout.activity_pay_commission);

        payCommsnToolBar = findViewById(R.id.toolbar);

        setSupportActionBar(payCommsnToolBar);
        payCommsnToolBar.setIcon(null, ImageView.ScaleType.CENTER_CROP);
        payCommsnToolBar.setTitle("Pay commission");

        // This must exist before ProgressBarShow is called below, because that method dereferences
        // it.
        runnable = new MyRunnable();

        lstCommmsns = findViewById(R.id.lstCommmsns);

        ProgressBarShow();

        // Fetching runs off the main thread; any exception that escapes getData is swallowed here,
        // though getData already catches its own.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

                    getData();

                } catch (Exception ec) {
                }
            }
        };
        thread.start();
        // These two registrations last for the activity's lifetime and are removed in
        // onBackPressed and onDestroy, while ShowToast and ProgressBarShow are registered again on
        // each resume.
        IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");

        // Sets up Utils.pymtEngine, which the button's worker thread later uses to start the
        // payment.
        Utils.initialisePaymentEngine(this);

        Button btnPayCommission = (Button) findViewById(R.id.btnPayCommission);
        btnPayCommission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isUnderProcess) {
                    ShowToast("Payment under process, please wait");
                }
                else {
                    isUnderProcess = true;
                    ProgressBarShow();
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // Reads the default payment option from shared preferences, falling
                            // back to 1 when none is stored, and turns that number into a name
                            // through DbHelper.
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                            int intPaymentOption = sp.getInt("defpymtoption", 1);
                            String paymentType = DbHelper.getDbHelperInstance().getPaymentOptionName(intPaymentOption);

                            BookingModule.bookingType = Constants.BOOKING_NA;     // resetting booking type set earlier
                            BookingModule.bookingInput = null;  // it's a new booking
                            BookingModule.bookingInput = new BookingInput();

                            // The payer is the logged-in user, and the initiator's phone number
                            // comes from that user's profile.
                            BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
                            BookingModule.bookingInput.number = null;

                            BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;

                            // placeholder amount; the actual amount is passed in PaymentInfo
                            BookingModule.bookingInput.paymentAmount = "9999";

                            BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_PHARMA_COMMSSN;
                            BookingModule.bookingInput.opCode = null;
                            BookingModule.bookingInput.isLive = true;
                            Services.createVpa = false;
                            PaymentInfo paymentInfo = new PaymentInfo();
                            paymentInfo.caller = PayCommission.this;
                            // The real amount is the commission total as text, e.g. 40.0 becomes
                            // "40.0"; fees are zero.
                            paymentInfo.billAmount = String.valueOf(totalCommission);
                            paymentInfo.fees = 0.0;
                            paymentInfo.paymentType = paymentType;
                            paymentInfo.paymentMode = intPaymentOption;
                            // Copied from the booking input so that the payment and the booking
                            // agree on live mode and operator type.
                            paymentInfo.isLive = BookingModule.bookingInput.isLive;
                            paymentInfo.opType = BookingModule.bookingInput.opType;
                            Utils.pymtEngine.initiatePayment(paymentInfo);
                        }
                    };

                    thread.start();

                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        registerForEvents();
    }

    @Override
    public void onBackPressed() {
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 304: UPI payment request
        if (requestCode == 304) {
            // Only an OK result with a non-null intent is passed on; any other outcome shows an
            // error, clears isUnderProcess and hides the progress bar so the user can try again.
            if ((resultCode == RESULT_OK) && (intent != null)) {
                // When the UPI callback reports success, nothing is reset here; isUnderProcess
                // stays set until TransactionCompleted clears it.
                if (!Utils.UpiPaymentCallback(intent)) {
                    (IEventsHandlerProgressInd.getEventHandlerInstance()).showToast("Error while processing payment, please try again");
                    isUnderProcess = false;
                    ProgressBarHide();
                }
            } else {
                (IEventsHandlerProgressInd.getEventHandlerInstance()).showToast("Error while processing payment, please try again");
                isUnderProcess = false;
                ProgressBarHide();
            }
        }
        else {
            // Every other request code is handed, with its raw result, to the other payment
            // callback in Utils.
            Utils.PayUTransCallback(requestCode, resultCode, intent);

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs on a worker thread: it resets both totals, loads the commissions and sums them. For
     * example, orders with final prices 500.0 and 300.0 and commissions 25.0 and 15.0 give totals
     * of 800.0 and 40.0. An empty list only shows a toast, which leaves both totals at 0.0 and
     * attaches nothing to the list.
     */
    private void getData() {

        try {
            totalBillAmount = 0.0;
            totalCommission = 0.0;

            String ownerUserName = MessagesHelper.getMessageInstance().getMyUserName();
            orders = Utils.GetPharmaOrderCommissions(ownerUserName);

            if(orders.size() == 0) {
                ShowToast("No pending commission to be paid.");
            }
            else {
                for(Prescription prescription : orders) {
                    totalBillAmount += prescription.finalPrice;
                    totalCommission += prescription.commssnAmt;
                }

                // The adapter is built here but attached on the main thread by the SETAMOUNTS
                // case.
                adapterPayCommission = new AdapterPayCommission(this, orders);

                runnable.runCategory = MyRunnable.SETAMOUNTS;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(runnable);
            }
        }
        catch(Exception e) {
            // On any failure the progress bar is hidden, and the totals keep whatever had been
            // summed so far.
            ProgressBarHide();
        }
    }

    /**
     * Called on every resume and paired with unregisterForEvents, which runs in onBackPressed and
     * onDestroy.
     */
    private void registerForEvents() {
        (IEventsHandlerProgressInd.getEventHandlerInstance()).RegisterForEvent(this, "ShowToast");
        (IEventsHandlerProgressInd.getEventHandlerInstance()).RegisterForEvent(this, "ProgressBarShow");

    }

    private void unregisterForEvents() {
        (IEventsHandlerProgressInd.getEventHandlerInstance()).UnregisterEvent(this, "ShowToast");
        (IEventsHandlerProgressInd.getEventHandlerInstance()).UnregisterEvent(this, "ProgressBarShow");

    }

    @Override
    public void TransactionCompleted(String transType, int statusCode) {
        // Runs the same way for any transType and statusCode: the flag is cleared and the bar
        // hidden at once, while the server status update runs on a background thread.
        isUnderProcess = false;
        ProgressBarHide();
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

                    String ownerUserName = MessagesHelper.getMessageInstance().getMyUserName();
                    Utils.UpdatePharmaCommissionStatus(ownerUserName);

                }
                catch (Exception e) {
                }
            }
        };
        thread.start();

        String message = "Your payment of commission, Rs. " + Utils.DoubleFormatted(totalCommission) + ", is received. Thank you.";
        // Started from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; the message shows the formatted commission total.
        Intent intent = new Intent((XMPPConnHelper.getXmppConnInstance().appContext), ShowToolTip.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hdr", "Payment received");
        intent.putExtra("freetext", message);
        XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);

    }

    /**
     * Callable from any thread, because the toolbar change is posted to the main looper rather
     * than made here.
     */
    @Override
    public void ProgressBarShow() {
        runnable.runCategory = MyRunnable.PGBARSHOW;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    @Override
    public void ProgressBarHide() {
        runnable.runCategory = MyRunnable.PGBARHIDE;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    @Override
    public void ShowToast(String inputObj) {
        runnable.runCategory = MyRunnable.SHOWTOAST;
        runnable.inputObj = inputObj;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }


    /**
     * Carries out the main-thread UI work selected by runCategory; one instance serves every post
     * from this activity.
     */
    private class MyRunnable implements Runnable {

        public static final int LISTDATACHANGED = 1;
        public static final int SHOWTOAST = 2;
        public static final int PGBARSHOW = 3;
        public static final int PGBARHIDE = 4;
        public static final int SETAMOUNTS = 5;

        public int runCategory;
        public Object inputObj;

        @Override
        public void run() {
            switch (runCategory) {
                case SHOWTOAST:
                    Utils.ShowToast((String)inputObj, Toast.LENGTH_SHORT);
                    break;
                case PGBARSHOW:
                    payCommsnToolBar.showProgressBar();
                    break;
                case PGBARHIDE:
                    payCommsnToolBar.hideProgressBar();
                    break;
                // Prefixes both totals with "Rs. " before the formatted value, attaches the
                // adapter and then hides the progress bar.
                case SETAMOUNTS:
                    TextView txtTotalBillAmt = findViewById(R.id.txtTotalBillAmt);
                    txtTotalBillAmt.setText("Rs. " + Utils.DoubleFormatted(totalBillAmount));
                    TextView txtTotalCommission = findViewById(R.id.txtTotalCommission);
                    txtTotalCommission.setText("Rs. " + Utils.DoubleFormatted(totalCommission));

                    lstCommmsns.setAdapter(adapterPayCommission);
                    // Hiding works by setting runCategory on this same object to PGBARHIDE and
                    // posting it again.
                    ProgressBarHide();
                default:
                    break;
            }
        }

    }

}
