package com.obvavio.cclib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.adapter.UpiPaymentsListAdapter;
import com.obvavio.cclib.model.UpiTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayUsingUpi extends AppCompatActivity implements IEventsProgressInd, IEventsTrans, UpiPaymentsListAdapter.IItemEvents {

    private EditText txtPymtAmt = null;
    /**
     * Set when a payment is launched and cleared in onActivityResult or TransactionCompleted;
     * while it is set, proceedWithPayment only shows a toast.
     */
    private boolean isUnderProcess = false;
    /**
     * Distinct history IDs that match the typed text. The suggestion adapter is bound to this same
     * list object, so the list is refilled in place and never reassigned.
     */
    private List<String> upiMatchingList;
    private ArrayAdapter<String> upiMatchingListAdapter = null;
    private ListView lvUpi;
    /**
     * The transaction being composed; the text watchers write upiId and transAmount into whichever
     * object is held here as the user types.
     */
    private UpiTransaction upiTransaction;
    private UpiPaymentsListAdapter upiPaymentsListAdapter;
    /**
     * History rows loaded from the database; each new result is inserted at index 0. It is also
     * the source for ID suggestions.
     */
    private ArrayList<UpiTransaction> paymentsList;
    private RecyclerView rvPaymentsHist;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Utils.setThemeMm(PayUsingUpi.this, "smokywhite", "Dialog");
        setContentView(R.layout.activity_make_upi_payment);

        try{
            onLoad();
        }
        catch(Exception e){}
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registration is paired with the unregister in onPause, so toast and progress events
        // reach this screen only between onResume and onPause.
        registerForEvents();
    }

    @Override
    protected void onPause(){
        unregisterForEvents();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Opens the chat main screen before the default back handling finishes this activity.
        startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class));
        super.onBackPressed();
    }

    private void registerForEvents(){

        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");
    }

    private void unregisterForEvents(){

        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
    }

    private void onLoad(){

        try {
            upiTransaction = new UpiTransaction();
            upiMatchingList = new ArrayList<String>();

            TextView txtUpiPymtHistory = findViewById(R.id.lblPaymentHistory);
            String text = txtUpiPymtHistory.getText().toString();

            SpannableString spanString = new SpannableString(text);
            UnderlineSpan underlineSpan = new UnderlineSpan();

            // Underlines the whole label text so it reads as a link; tapping it opens the full
            // history screen.
            spanString.setSpan(underlineSpan, 0, text.length(), 0);
            txtUpiPymtHistory.setText(spanString);
            txtUpiPymtHistory.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {
                        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, UpiPaymentsHistory.class);
                        startActivity(intent);
                    }
                    catch (Exception e) {
                    }
                }
            });

            EditText txtUpiId = findViewById(R.id.txtUpiId);
            txtUpiId.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit stores the raw text as the payee ID. An empty field clears upiId
                    // but leaves any suggestion list that is already shown as it was.
                    upiTransaction.upiId = s.toString();
                    if (upiTransaction.upiId.length() > 0)
                        showMatchingUpiList(upiTransaction.upiId);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}

            });

            lvUpi = findViewById(R.id.lstUpi);
            lvUpi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View viewClicked, int position, long id) {
                    try {
                        InputMethodManager ims = (InputMethodManager) XMPPConnHelper.getXmppConnInstance().appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the chosen suggestion is applied.
                        ims.hideSoftInputFromWindow(lvUpi.getWindowToken(), 0);

                        String str = upiMatchingList.get(position);

                        EditText etUpiID = findViewById(R.id.txtUpiId);
                        // setText fires the ID watcher, which stores the ID and makes the list
                        // visible again, so the list only ends up closed because it is hidden
                        // after this call.
                        etUpiID.setText(str);
                        lvUpi.setVisibility(View.GONE);
                    } catch(Exception e){}
                    }
            });

            txtPymtAmt = findViewById(R.id.txtPymtAmt);
            txtPymtAmt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Skips text equal to the stored amount's string form, which is exactly what
                    // the reset in the invalid branch writes back; without this check, that
                    // setText would re-enter and parse its own output.
                    if (String.valueOf(upiTransaction.transAmount).equalsIgnoreCase(s.toString()))
                        return;

                    // A leading plus sign is removed before the pattern test and the parse, so an
                    // inner one (a sum such as "100+50") is rejected. A parse exception is
                    // swallowed, leaving the previous amount in place.
                    String str = s.toString().replaceFirst("^\\+", "");
                    // Accepts digits with at most one dot and no leading dot, so "12", "12." and
                    // "12.5" parse but ".5" and "1.2.3" do not.
                    boolean isAmount = (str.matches("\\d+\\.?\\d*"));
                    try {
                        if (str.isEmpty())
                            upiTransaction.transAmount = 0d;
                        else if (isAmount) {
                            upiTransaction.transAmount = Double.valueOf(str);
                        }
                        else {
                            // Rejected text is replaced by the last good amount in Double form.
                            // For example, after typing "12", adding "a" gives "12a", which fails
                            // the pattern, so the field shows "12.0" and the cursor moves to its
                            // end.
                            txtPymtAmt.setText(String.valueOf((upiTransaction.transAmount)));
                            txtPymtAmt.setSelection(txtPymtAmt.getText().length());
                        }
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });

            findViewById(R.id.btnProceed).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    proceedWithPayment(false);
                }
            });

            rvPaymentsHist = findViewById(R.id.lstViewPymtHistory);

            // Rows arrive in the order getUpiPayments returns them, and the suggestion order
            // follows that order.
            paymentsList = DbHelper.getDbHelperInstance().getUpiPayments();

            upiPaymentsListAdapter = new UpiPaymentsListAdapter(this, paymentsList);

            // A one-column grid, so history rows stack vertically like a list.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            rvPaymentsHist.setAdapter(upiPaymentsListAdapter);
            rvPaymentsHist.setLayoutManager(layoutManager);
            upiPaymentsListAdapter.notifyDataSetChanged();
        }
        catch(Exception e){}
    }

    /**
     * Rebuilds suggestions from the history: each row whose upiId contains the typed text
     * (case-sensitive) is kept once, in first-seen order. With history IDs "a@x", "b@x", "a@x" and
     * input "a", the list holds only "a@x".
     */
    private void showMatchingUpiList(String str) {

        upiMatchingList.clear();

        int count = paymentsList.size();

        for (int i = 0; i < count; i++) {

            if (paymentsList.get(i).upiId.contains(str)) {

                if (upiMatchingList.contains(paymentsList.get(i).upiId))
                    continue;
                else
                    upiMatchingList.add(paymentsList.get(i).upiId);
            }
        }

        // The adapter is created once over upiMatchingList; later calls only notify it, which
        // works because the list was refilled in place above.
        if (upiMatchingListAdapter == null) {

            upiMatchingListAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_list_layout_whitetext, upiMatchingList);
            lvUpi.setAdapter(upiMatchingListAdapter);
        }
        else {
            try {
                upiMatchingListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
        // Made visible whether or not anything matched.
        lvUpi.setVisibility(View.VISIBLE);
    }

    private void proceedWithPayment(boolean proceed) {

        try {

            // Rejects a second tap until the flag set below has been cleared.
            if (isUnderProcess) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Payment under process, please wait");
                return;
            }

            // A null or zero amount, such as an empty amount field leaves, shows a prompt instead
            // of starting a payment.
            if (upiTransaction.transAmount != null && upiTransaction.transAmount > 0) {

                isUnderProcess = true;

                try {

                    // The progress call and the link build run off the UI thread; ProgressBarShow
                    // posts its view change back to the UI thread.
                    Thread thread = new Thread() {
                        public void run() {

                            ProgressBarShow();
                            initiateUPIPayment();
                        }
                    };
                    thread.start();
                }
                catch (NumberFormatException e)
                    { IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Invalid Amount"); }
                catch (Exception e)
                    { e.printStackTrace(); }
            } else {
                ShowToast("Enter amount to send");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initiateUPIPayment() {

        try {
            // The current time in milliseconds serves as the order ID and is reused for tid, tr
            // and the url parameter, so one payment carries one value throughout.
            long epochTime = System.currentTimeMillis();
            String orderID = String.valueOf(epochTime);

            EditText etRemarks = findViewById(R.id.txtRemarks);
            upiTransaction.remarks = etRemarks.getText().toString();
            // The date is stamped when the link is built, not when the result arrives; the result
            // screen and the history show this time.
            upiTransaction.transDate = new Date(System.currentTimeMillis());

            // The amount goes in as Double's string form (250 becomes "250.0"). The payee ID is
            // appended exactly as typed and the remarks are URI-encoded.
            final String uri = "upi://pay?pa="+upiTransaction.upiId
                    +"&pn=Pay to"
                    +"&mc=0000"
                    +"&tid="+orderID
                    +"&tr="+orderID
                    +"&tn="+Uri.encode(upiTransaction.remarks)
                    +"&am="+upiTransaction.transAmount
                    +"&mam=null"
                    +"&cu=INR"
                    +"&url=https://merchant.example/orderid="+orderID;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));

            // A chooser lets the user pick among installed apps that handle the link. Request code
            // 304 must match the check in onActivityResult.
            Intent chooser = Intent.createChooser(intent, "Pay with...");
            startActivityForResult(chooser, 304, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the payment request is handled here, but the flag reset and the progress hide below
        // run for every request code.
        if (requestCode == 304) {

            // A result that is not OK, or that has no data, counts as cancelled and is neither
            // shown nor stored.
            if ((resultCode == RESULT_OK) && (data != null)) {

                // The paying app reports its outcome in the "Status" extra. "SUCCESS" in any
                // letter case is treated as paid, and any other value as failed.
                upiTransaction.status = data.getStringExtra("Status");

                if (upiTransaction.status != null) {

                    Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                    StringBuilder sb = new StringBuilder();

                    if (upiTransaction.status.equalsIgnoreCase("SUCCESS")) {

                        // The reference extras are read only on success, so failed rows keep
                        // whatever a new UpiTransaction starts with in these fields.
                        upiTransaction.pymtTransID = data.getStringExtra("txnRef");
                        upiTransaction.approvalRefID = data.getStringExtra("ApprovalRefNo");

                        sb.append("Transaction ID: " + upiTransaction.pymtTransID + "\n");
                        intent.putExtra("hdr", "Payment Successful");
                    }
                    else
                        intent.putExtra("hdr", "Payment Failed");

                    sb.append("Transaction date: " + Utils.DateTimeToString(upiTransaction.transDate, "dd-MMM-yy HH:mm") + "\n");
                    sb.append("Transaction amt: " + Utils.DoubleFormatted(upiTransaction.transAmount)+ "\n");
                    sb.append("Status: " + upiTransaction.status.toUpperCase() + "\n");

                    intent.putExtra("freetext", sb.toString());
                    startActivity(intent);
                }
                else
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");

                // The transaction is stored even when no status came back, so a missing status
                // still leaves a history row.
                DbHelper.getDbHelperInstance().insertPaymentRecord(upiTransaction);

                // Inserted at the top so the newest payment shows first without reloading from the
                // database.
                paymentsList.add(0, upiTransaction);
                upiPaymentsListAdapter.notifyDataSetChanged();

                // A new object replaces the stored one so later edits do not change the row just
                // saved. Only the ID and amount carry over, matching what the input fields still
                // show.
                UpiTransaction nextTransaction = new UpiTransaction();
                nextTransaction.upiId = upiTransaction.upiId;
                nextTransaction.transAmount = upiTransaction.transAmount;
                upiTransaction = nextTransaction;
            } else
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Payment cancelled");
        }
        isUnderProcess = false;
        ProgressBarHide();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void ProgressBarShow () {

        // Posted to the UI thread because proceedWithPayment calls this from its worker thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try{
                    ProgressBar  progressCircle = findViewById(R.id.progresscircle);
                    progressCircle.setVisibility(View.VISIBLE);
                }
                catch(Exception e){}
            }
        });
    }

    @Override
    public void ProgressBarHide () {

        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try{
                    ProgressBar  progressCircle = findViewById(R.id.progresscircle);
                    progressCircle.setVisibility(View.GONE);
                }
                catch(Exception e){}
            }
        });
    }

    @Override
    public void ShowToast (final String toastMsg) {

        // Posted to the UI thread so that callers on other threads can raise a toast.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try{
                    Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
                }
                catch(Exception e){}
            }
        });
    }

    @Override
    public void TransactionCompleted (String data, int status) {

        // An external completion event ends the in-progress state the same way a returned result
        // does.
        isUnderProcess = false;
        ProgressBarHide();
    }

    /**
     * Shows the details of a history row. A missing status is shown as empty and treated as failed.
     */
    @Override
    public void itemClicked (UpiTransaction upiTransaction) {

        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);

        StringBuilder sb = new StringBuilder();

        sb.append("UPI ID: " + upiTransaction.upiId+"\n");
        sb.append("Status: " + (upiTransaction.status == null ? "" : upiTransaction.status.toUpperCase()) + "\n");

        // The literal-first comparison lets a null status fall through without throwing.
        if ("SUCCESS".equalsIgnoreCase(upiTransaction.status)) {

            sb.append("Trans ID: "+ upiTransaction.pymtTransID + "\n");
            intent.putExtra("hdr", "Payment Successful");
        }
        else
            intent.putExtra("hdr", "Payment Failed");

        sb.append("Date: "+ Utils.DateTimeToString(upiTransaction.transDate, "dd-MMM-yy HH:mm")+"\n");
        // The extra newline leaves a blank line before the optional remarks line.
        sb.append("Amount: "+ Utils.DoubleFormatted(upiTransaction.transAmount) + "\n\n");

        if (upiTransaction.remarks != null && upiTransaction.remarks.length() > 0)
            sb.append("Remarks: "+ upiTransaction.remarks+"\n");

        intent.putExtra("freetext", sb.toString());
        startActivity(intent);
    }

    @Override
    public void actionClicked (int flagId, UpiTransaction upiTransaction) {

    }
}
