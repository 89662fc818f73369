/*
 * Runs a landline bill payment screen: the user picks an operator, enters STD code, account
 * number, landline number and amount, chooses a payment option, sees the computed fee, and submits
 * to a payment engine. onCreate first wires every field through onLoad, then loads operators on a
 * worker thread that fills the operator spinner on the UI thread and restores the last submitted
 * values from default shared preferences. Text watchers copy field contents into instance fields
 * that rechargeSubmit reads later, and amount or payment option changes recompute the fee through
 * setFeesDisplay. The isUnderProcess flag blocks a second submission until TransactionCompleted or
 * a failed result in onActivityResult clears it.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.ArrayList;
import java.util.List;

public class PayLandline extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {

    /**
     * Preference keys for the last submitted operator code, STD code, account number and landline
     * number; rechargeSubmit writes them and loadOperators reads them back.
     */
    private final static String STDCODE_KEY = "std";
    private final static String ACC_NO_KEY = "acno";
    private final static String LL_NUM_KEY = "llnum";
    private final static String OP_KEY = "op";

    /**
     * Operator code of the chosen operator, not its spinner index; first restored from
     * preferences, then replaced by the spinner listener on each selection.
     */
    private String opID = null;
    private String stdCode = null;
    private String accNumber = null;
    private String rechargeNumber = null;
    /**
     * Last accepted amount text; the amount watcher puts it back into the field when non-digit
     * input is typed, so it must always hold text that passed the digit check.
     */
    private String rechargeAmount = null;

    /**
     * Id of the chosen PaymentOption, not its list position; stays -1 until onLoad reads the saved
     * default.
     */
    private int paymentMode = -1;
    /**
     * fees holds the last calcFees result and goes into PaymentInfo on submit; utilisedCredit
     * receives the value returned by initiatePayment.
     */
    private Double fees = 0.0,utilisedCredit = 0.0;
    private EditText txtRechargeAmt = null;
    private Spinner spPaymentOptions = null;
    private TextView txtPaymentFees = null;
    private List<PaymentOption> paymentOptions = null;
    private List<OperatorCode> operators = null;
    /**
     * Set just before the payment thread starts and cleared only by TransactionCompleted or a
     * failed result in onActivityResult, so one payment runs at a time.
     */
    private boolean isUnderProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the no-title window and
        // transparent background are set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Utils.setThemeMm(PayLandline.this,"smokywhite","Dialog");

        setContentView(R.layout.activity_pay_landline);
        // These two registrations are undone in onBackPressed and onDestroy. The ShowToast and
        // ProgressBarShow registrations are added again on every onResume.
        IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this,"transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayLandline.this,"ProgressBarHide");
        Utils.initialisePaymentEngine(PayLandline.this);

        ((Spinner)findViewById(R.id.spOperators)).setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Positions line up with operators because loadOperators builds the
                        // adapter list from operators in the same order, and this listener cannot
                        // fire before that adapter is set.
                        opID = operators.get(position).operator_code;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        try {
            // onLoad runs on the UI thread with stdCode, accNumber and rechargeNumber still null,
            // so its null checks set no text on first creation; the saved values are filled in
            // later by loadOperators.
            onLoad();
            // Operator loading can query the database and run a master-data version check, so it
            // runs off the UI thread and posts its view changes back.
            Thread operatorsThread = new Thread() {
                @Override
                public void run() {
                    loadOperators();
                }
            };
            operatorsThread.start();

        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerForEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this,"transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayLandline.this,"ProgressBarHide");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Unregisters the same four events as onDestroy, then opens ChatMainScreen before the
        // activity finishes, so back always lands on the chat screen.
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this,"transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayLandline.this,"ProgressBarHide");
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity(intent);
        super.onBackPressed();
    }

    /**
     * The handler calls ShowToast and ProgressBarShow on this activity while it is registered for
     * these two event names.
     */
    private void registerForEvents() {
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayLandline.this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(PayLandline.this, "ProgressBarShow");
    }

    private void unregisterForEvents() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayLandline.this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(PayLandline.this, "ProgressBarShow");
    }

    /**
     * Runs on the worker thread. If the database has no landline operators, it calls
     * VerifyMasterInfoVersion(true) and queries again only when that returns true; when it returns
     * false, the spinner is never populated and no saved values are restored.
     */
    private void loadOperators() {
        operators = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_LL);
        boolean dataLoadSuccess = true;
        // A second query that still returns no operators leaves dataLoadSuccess true, so the
        // spinner gets an empty adapter.
        if(operators.size() <= 0){
            operators = null;
            dataLoadSuccess = com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true);
            if(dataLoadSuccess)
                operators = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_LL);
        }
        if (dataLoadSuccess){
            // Operator names are added in the same order as operators, which keeps spinner
            // position and list index equal.
            List<String> operatorsList = new ArrayList<String>();
            for (int i = 0; i < operators.size(); i++) {
                operatorsList.add(operators.get(i).operator_name);
            }

            final ArrayAdapter OperatorsDropdownAdapter = new ArrayAdapter
                    (PayLandline.this, R.layout.spinner_layout_smaller_font_lalign, operatorsList);

            OperatorsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

            final Spinner spOperators = (Spinner) findViewById(R.id.spOperators);

            // Adapter setup and text changes must happen on the main thread, so they are posted
            // through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                        // Restored values overwrite anything typed before this runs. The setText
                        // calls below fire the text watchers, so each mirrored field ends up equal
                        // to its field text, and a missing preference becomes an empty string
                        // rather than null.
                        opID = pref.getString(OP_KEY, null);
                        stdCode = pref.getString(STDCODE_KEY, null);
                        accNumber = pref.getString(ACC_NO_KEY, null);
                        rechargeNumber = pref.getString(LL_NUM_KEY, null);
                        spOperators.setAdapter(OperatorsDropdownAdapter);
                        // Looks up the saved operator code by value. For example, a code matching
                        // the third operator gives index 2; a code that matches nothing, or no
                        // saved code, selects index 0.
                        if (opID != null){
                            int selectedIndex = 0;
                            int size = operators.size();
                            for (int i = 0; i < size; i++) {
                                if (opID.equals(operators.get(i).operator_code)){
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            spOperators.setSelection(selectedIndex);
                        } else {
                            spOperators.setSelection(0);
                        }

                        /* re-load text fields */
                        ((EditText) findViewById(R.id.txtStdCode)).setText(stdCode);
                        ((EditText) findViewById(R.id.txtAccNumber)).setText(accNumber);
                        ((EditText) findViewById(R.id.txtNumber)).setText(rechargeNumber);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Wires all views except the operator spinner. Any exception stops the wiring at that point,
     * and it is swallowed, so later views such as the pay button may stay unwired.
     */
    private void onLoad() {
        try {
            TextView lblPaymentHistory = (TextView) findViewById(R.id.lblPaymentHistory);
            String lblPaymentHistoryTextTmp = lblPaymentHistory.getText().toString();
            SpannableString lblPaymentHistoryText = new SpannableString(lblPaymentHistoryTextTmp);
            UnderlineSpan us = new UnderlineSpan();
            // The span covers the whole label text, underlining it so it reads as a link to the
            // landline recharge history.
            lblPaymentHistoryText.setSpan(us, 0, lblPaymentHistoryTextTmp.length(), 0);
            lblPaymentHistory.setText(lblPaymentHistoryText);
            lblPaymentHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent rechargeHistory = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                        rechargeHistory.putExtra("optype", Constants.OPERATOR_TYPE_LL);
                        startActivity(rechargeHistory);
                    } catch (Exception e) {

                    }
                }
            });


            EditText txtRechargeNumber = (EditText) findViewById(R.id.txtNumber);
            if (rechargeNumber != null){
                txtRechargeNumber.setText(rechargeNumber);
            }
            // Keeps rechargeNumber in step with the field, although rechargeSubmit also reads the
            // field directly.
            txtRechargeNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    rechargeNumber = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            EditText txtStdCode = (EditText) findViewById(R.id.txtStdCode);
            if (stdCode != null)
                txtStdCode.setText(stdCode);

            txtStdCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    stdCode = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            EditText txtAccNumber = (EditText) findViewById(R.id.txtAccNumber);
            if (accNumber != null)
                txtAccNumber.setText(accNumber);

            txtAccNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    accNumber = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            txtPaymentFees = (TextView)findViewById(R.id.txtPaymentFees);
            txtRechargeAmt = (EditText) findViewById(R.id.txtRechargeAmt);
            txtRechargeAmt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The '+' removal applies only to the digit check; the stored rechargeAmount
                    // keeps the original text.
                    String amt = charSequence.toString();
                    amt = amt.replaceAll("\\+", "");
                    // An empty string matches \d*, so clearing the field is accepted, stores an
                    // empty amount, and setFeesDisplay then shows 0.00 Rs.
                    boolean isNum = amt.matches("\\d*");
                    // Reverting for input such as "12a" calls setText with the old amount; that
                    // call re-enters this watcher with text equal to rechargeAmount, so nothing is
                    // stored and fees are not recalculated. If no amount was accepted yet, the
                    // field is cleared.
                    if(!amt.isEmpty() && !isNum){
                        txtRechargeAmt.setText(rechargeAmount);
                        // The cursor moves to the end because setText resets it to the start.
                        txtRechargeAmt.setSelection(txtRechargeAmt.getText().length());
                    } else {
                        if (rechargeAmount == null || !rechargeAmount.equalsIgnoreCase(charSequence.toString())) {
                            rechargeAmount = null;
                            rechargeAmount = charSequence.toString();
                            setFeesDisplay();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            ImageView imgFeesDesc = (ImageView) findViewById(R.id.imgFeesDesc);
            imgFeesDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fee tooltip only opens once a non-empty amount exists; getFeesDesc gets
                    // the whole option list together with the amount text.
                    if(rechargeAmount != null && rechargeAmount.length() > 0){
                        String feesDesc = com.obvavio.cclib.aggservices.Utils.getFeesDesc(rechargeAmount,paymentOptions);
                        Intent showTooltip = new Intent(XMPPConnHelper.getXmppConnInstance().appContext,ShowToolTip.class);
                        showTooltip.putExtra("hdr","Fees for Rs "+rechargeAmount);
                        showTooltip.putExtra("freetext",feesDesc);
                        startActivity(showTooltip);
                    }
                }
            });


            // paymentOptions.get(0) below needs at least one option; an empty list throws, and the
            // outer catch leaves the option listener and the pay button unwired.
            paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
            List<String> paymentOptionsList = new ArrayList<String>();
            for (int i = 0; i < paymentOptions.size(); i++) {
                paymentOptionsList.add(paymentOptions.get(i).desc);
            }
            ArrayAdapter PaymentComDropdownAdapter = new ArrayAdapter
                    (PayLandline.this, R.layout.spinner_layout_smaller_font_lalign, paymentOptionsList);
            PaymentComDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);
            spPaymentOptions = (Spinner) findViewById(R.id.spPaymentOptions);
            spPaymentOptions.setAdapter(PaymentComDropdownAdapter);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
            // The saved default is an option id, so it has to be mapped to a position. For
            // example, saved id 7 with option ids [3, 7, 9] selects index 1. An id that is not
            // found selects index 0, but paymentMode keeps the saved id until the spinner listener
            // runs.
            paymentMode = pref.getInt("defpymtoption", paymentOptions.get(0).id);
            int selectedIndex = 0;
            for (int i = 0; i < paymentOptions.size(); i++) {
                if (paymentOptions.get(i).id == paymentMode) {
                    selectedIndex = i;
                    break;
                }
            }

            spPaymentOptions.setSelection(selectedIndex);

            spPaymentOptions.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Maps position back to an option id and recomputes the fee for the
                            // new option.
                            paymentMode = paymentOptions.get(position).id;
                            setFeesDisplay();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    }
            );

            findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rechargeSubmit(false);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The early return covers amount watcher calls made before onLoad has assigned both views. The
     * fee is based on the spinner's current position rather than paymentMode, and null or empty
     * amounts show 0.00 Rs without calling calcFees.
     */
    private void setFeesDisplay(){
        if(txtPaymentFees == null || spPaymentOptions == null)
            return;
        if(rechargeAmount != null && rechargeAmount.length() > 0 ) {
            int selectedPymtOptionIdx = spPaymentOptions.getSelectedItemPosition();
            int feeType = paymentOptions.get(selectedPymtOptionIdx).feeType;
            float feeValue = paymentOptions.get(selectedPymtOptionIdx).fees;
            // calcFees receives the raw amount text together with the option's fee type, fee value
            // and fee slabs; its result is kept in fees for the payment request as well as shown.
            fees = com.obvavio.cclib.aggservices.Utils.calcFees
                    (rechargeAmount,
                            feeType,
                            feeValue,
                            paymentOptions.get(selectedPymtOptionIdx).paymentFeeSlabs);
            String feesDisplay = Utils.DoubleFormatted(fees);
            txtPaymentFees.setText(feesDisplay + " Rs");
        } else {
            txtPaymentFees.setText("0.00 Rs");
        }
    }

    /**
     * The pay button always passes false for createVPA. Only the landline number is read from its
     * field here; STD code, account number and amount come from the values the watchers mirrored.
     */
    private void rechargeSubmit(boolean createVPA) {
        try {
            if(isUnderProcess){
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recharge under process, please wait");
                return;
            }
            EditText txtRechargeNumber = (EditText) findViewById(R.id.txtNumber);
            // Reading the field directly ensures the submitted number matches what is on screen,
            // even if the watcher has not run.
            rechargeNumber = txtRechargeNumber.getText().toString();
            if (rechargeAmount != null && rechargeAmount.length() > 0) {
                try {
                    // Set on the UI thread before the thread starts, so a second tap is rejected
                    // even before the worker begins.
                    isUnderProcess = true;
                    Thread rechargeThread = new Thread() {
                        @Override
                        public void run() {
                            // ProgressBarShow posts to the UI thread, so it can be called from
                            // this worker.
                            ProgressBarShow();
                            String desc = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
                            // BookingModule and Services.createVpa are static and shared across
                            // the process; each submit replaces bookingInput with a new
                            // BookingInput holding this payment's values.
                            BookingModule.bookingType = Constants.BOOKING_UTILITIES;
                            BookingModule.bookingInput = null;
                            BookingModule.bookingInput = new BookingInput();
                            BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
                            BookingModule.bookingInput.number = rechargeNumber;
                            BookingModule.bookingInput.stdCode = stdCode;
                            BookingModule.bookingInput.accNumber = accNumber;
                            BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
                            BookingModule.bookingInput.paymentAmount = rechargeAmount;
                            BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_LL;
                            BookingModule.bookingInput.opCode = opID;
                            BookingModule.bookingInput.isLive = true;
                            Services.createVpa = createVPA;

                            PaymentInfo paymentInfo = new PaymentInfo();
                            paymentInfo.caller = PayLandline.this;
                            paymentInfo.billAmount = rechargeAmount;
                            paymentInfo.fees = fees;
                            // With stdCode "080" and rechargeNumber "2345678", the remarks read
                            // "Landline no. 080-2345678".
                            paymentInfo.remarks = "Landline no. "+stdCode + "-" + rechargeNumber;
                            paymentInfo.paymentType = desc;
                            paymentInfo.paymentMode = paymentMode;
                            paymentInfo.isLive = BookingModule.bookingInput.isLive;
                            paymentInfo.opType = BookingModule.bookingInput.opType;
                            // The returned value is stored in utilisedCredit; the outcome of the
                            // payment is reported later through TransactionCompleted or
                            // onActivityResult.
                            utilisedCredit = Utils.pymtEngine.initiatePayment(paymentInfo);
                        }
                    };
                    rechargeThread.start();

                    // The values are saved as soon as the thread starts, whatever the payment's
                    // outcome; apply writes them in the background.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString(OP_KEY, opID);
                    edit.putString(STDCODE_KEY, stdCode);
                    edit.putString(ACC_NO_KEY, accNumber);
                    edit.putString(LL_NUM_KEY, rechargeNumber);
                    edit.apply();
                } catch (NumberFormatException e) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Invalid Amount");
                } catch(Exception  e) {
                    e.printStackTrace();
                }
            } else {
                ShowToast("Enter Recharge amount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 304 go to UpiPaymentCallback. A cancelled result, missing
        // data, or a false status unlocks submission and hides the progress bar. A true status
        // leaves the lock set until TransactionCompleted runs.
        if(requestCode==304){
            if (resultCode == RESULT_OK && data != null) {
                boolean status = Utils.UpiPaymentCallback(data);
                if(!status) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                    isUnderProcess = false;
                    ProgressBarHide();
                }
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                isUnderProcess = false;
                ProgressBarHide();
            }
        } else {
            // Any other request code is passed unchanged to PayUTransCallback, and this screen
            // does not clear isUnderProcess for it here.
            Utils.PayUTransCallback(requestCode,resultCode,data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        });
    }
    @Override
    public void ProgressBarHide(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void TransactionCompleted(String transData, int status) {
        isUnderProcess = false;
        ProgressBarHide();
    }
}
