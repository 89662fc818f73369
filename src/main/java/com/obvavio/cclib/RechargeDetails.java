/*
 * Runs a screen for topping up a prepaid mobile number or paying a postpaid bill. It reads the
 * number, name, type and operator code from the launching intent, then finds the operator either
 * from the user's profile or by a background lookup. On another background thread it fills an
 * operator spinner and a payment option spinner. As the amount or payment option changes it works
 * out the fee, and on submit it hands a PaymentInfo to the payment engine. The fields are shared
 * between the UI thread and worker threads. The flags fetchingOpInfo and isUnderProcess stop a
 * submit while an operator lookup or a payment is still running.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Implements the progress-indicator and transaction callbacks so the shared event handlers can
 * show or hide the spinner, show toasts and report the end of a payment to this screen.
 */
public class RechargeDetails extends AppCompatActivity implements IEventsProgressInd, IEventsTrans{

    public static final String NUMTYPE="type";// 1=prepaid 3=postpaid

    private final String ONLOADKEY="rechdtlonloadkey";
    /**
     * Lets onActivityResult tell the contact picker's result apart from code 304, which is the UPI
     * result. Every other code goes to the PayU callback.
     */
    private static final int SEL_CONTACT_REQ_CODE=10045;

    private String displayName=null;
    /**
     * Filled from the intent, the contact picker, or the number field's watcher, which sets it to
     * null unless exactly 10 characters are present. rechargeSubmit overwrites it with the field's
     * raw text.
     */
    private String mobileNumber=null;
    private int operatorType=Constants.OPERATOR_TYPE_MOBILE;
    /**
     * Kept as the typed string. The amount watcher reverts the field to this value when the new
     * text has anything other than digits or plus signs.
     */
    private String rechargeAmount=null;
    /**
     * Holds a PaymentOption id, not a spinner position. It stays -1 until loadOperators reads the
     * saved default.
     */
    private int paymentMode=-1;
    /**
     * fees is the last value computed by setFeesDisplay and is sent as PaymentInfo.fees.
     * utilisedCredit receives what initiatePayment returns.
     */
    private Double fees=0d, utilisedCredit=0d;

    private EditText txtRechargeAmt=null;
    private Spinner spPaymentOptions=null;
    private TextView txtPaymentFees=null;
    /**
     * Spinner position equals the index in this list, because the adapter is built from it in
     * order with no hint entry.
     */
    private List<PaymentOption> paymentOptions=null;

    /**
     * The operator used at submit. It is replaced by the lookup thread and the profile copy, and
     * mutated in place by the operator spinner listener.
     */
    private OperatorCode operatorCode=null;
    /**
     * The operator spinner shows a hint at position 0, so list index i is spinner position i+1.
     */
    private List<OperatorCode> operators=null;
    /**
     * True while the lookup thread runs. rechargeSubmit refuses to proceed until the thread's
     * finally block clears it.
     */
    private boolean fetchingOpInfo=false;

    /**
     * Blocks a second submit from the moment a payment starts. TransactionCompleted clears it, and
     * so does a failed or cancelled UPI result.
     */
    private boolean isUnderProcess=false;

    /**
     * Reads the launch extras, shows the operator, then calls onLoad. onLoad must come after the
     * extras are parsed because attachEvents reads operatorType, displayName and mobileNumber.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        Utils.setThemeMm(this, "smokywhite", "Dialog");
        setContentView(R.layout.activity_recharge_details);
        // These two events stay registered for the whole life of the screen and are dropped in
        // onBackPressed or onDestroy. ShowToast and ProgressBarShow are registered on each
        // onResume instead.
        IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this,
                "ProgressBarHide");
        // The payment engine is set up here because rechargeSubmit later calls
        // Utils.pymtEngine.initiatePayment.
        Utils.initialisePaymentEngine(this);
        try{
            // read incoming data.
            Intent intent=getIntent();
            if (intent!=null){
                Bundle b=intent.getExtras();
                if (b!=null) {
                    // A missing type extra falls back to OPERATOR_TYPE_MOBILE, matching the
                    // field's default.
                    operatorType=b.getInt(NUMTYPE, Constants.OPERATOR_TYPE_MOBILE);
                    mobileNumber = Utils.getMobileNumberUnformatted(b.getString("phonenumber"));
                    displayName = b.getString("name");
                    // Set the labels depending on the transaction type
                    setLabels(operatorType);
                    // Get operator from user profile
                    OperatorCode oc = MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode;
                    String opcode = b.getString("opcode");
                    // The profile operator is used only when the caller passes the same opcode.
                    // The fields are copied into a new object because the operator spinner
                    // listener writes into operatorCode in place, which would otherwise change the
                    // profile's object.
                    if (opcode != null && oc != null && opcode.equals(oc.operator_code)) { // get the operator code from profile to be used later
                        operatorCode = new OperatorCode();
                        operatorCode.operator_code = oc.operator_code;
                        operatorCode.operator_name = oc.operator_name;
                        // Here operators is still null, so setOperator sets the label and then
                        // throws inside its loop, and the exception is swallowed. loadOperators
                        // later picks the matching spinner position from operatorCode.
                        setOperator(operatorCode); // populate on screen.
                    }
                    else
                        getOperatorCode();

                }
            }
        }catch (Exception e){e.printStackTrace();}

        try{
            // Kept in its own try so a failure while parsing the intent still lets the listeners
            // and spinners load.
            onLoad();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onResume(){
        super.onResume();
        // The toast and progress-show events are re-registered on every resume. onBackPressed and
        // onDestroy remove them.
        registerForEvents();
    }

    @Override
    protected void onDestroy(){
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this,
                "ProgressBarHide");
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        unregisterForEvents();
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this,
                "ProgressBarHide");
        // Starts ChatMainScreen before the normal back handling finishes this screen.
        startActivity(new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class));
        super.onBackPressed();
    }

    private void registerForEvents(){
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this,
                "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this,
                "ProgressBarShow");
    }

    private void unregisterForEvents(){
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this,
                "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this,
                "ProgressBarShow");
    }

    /**
     * Switches the header, history link and submit button text between bill payment and recharge
     * wording. Plans are hidden for postpaid, and INVISIBLE keeps their layout space.
     */
    private void setLabels(int type){
        if (type == Constants.OPERATOR_TYPE_MOBILE_POSTPAID) {
            ((TextView) findViewById(R.id.lblRechargeHistory)).setText(getResources().getString(R.string.lbl_postpaid_pymt_history));
            ((TextView)findViewById(R.id.lblOperatorPlans)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.lblRechargeHdr)).setText(getResources().getString(R.string.lbl_bill_pymt_hdr));
            ((TextView) findViewById(R.id.lblSubmit)).setText(getResources().getString(R.string.pymt_submit));
        }
        else {
            ((TextView) findViewById(R.id.lblRechargeHistory)).setText(getResources().getString(R.string.lbl_recharge_history));
            ((TextView)findViewById(R.id.lblOperatorPlans)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lblRechargeHdr)).setText(getResources().getString(R.string.lbl_mobile_recharge_hdr));
            ((TextView) findViewById(R.id.lblSubmit)).setText(getResources().getString(R.string.recharge_submit));
        }
    }

    /**
     * Sets the flag and shows the progress spinner on the calling thread before the worker starts,
     * so a submit tapped right away is already blocked.
     */
    private void getOperatorCode(){
        try {
            fetchingOpInfo=true;
            ProgressBarShow();
            final TextView lblOperatorName = ((TextView) findViewById(R.id.lblOperatorName));
            // Clears any previous operator name while the new lookup runs.
            lblOperatorName.setText("");

            new Thread() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_FOREGROUND);
                        // Cleared first so a lookup that throws leaves no stale operator from a
                        // previous number.
                        operatorCode = null;
                        operatorCode = Utils.GetOperatorCode(mobileNumber);
                        // A found operator goes to the label and spinner. Otherwise the spinner is
                        // shown at its hint entry so the user must pick one by hand.
                        if (operatorCode != null)
                        {
                            setOperator(operatorCode);
                        }
                        else{
                            final Spinner spOperators = (Spinner) findViewById(R.id.spOperators);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    spOperators.setSelection(0);
                                    spOperators.setVisibility(View.VISIBLE);
                                    lblOperatorName.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                    } catch (Exception ex) {
                    }
                    finally{
                        // The finally block clears the flag and hides progress even when the
                        // lookup throws.
                        fetchingOpInfo=false;
                        ProgressBarHide();
                    }
                }
            }.start();

        }catch (Exception e){}
    }

    /**
     * Always runs on the UI thread. It sets the label first and then selects the matching spinner
     * entry at i+1, to skip the hint. For example, a match at operators index 2 selects position
     * 3. If operators is not loaded yet, only the label is set.
     */
    private void setOperator(final OperatorCode operator){
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ((TextView) findViewById(R.id.lblOperatorName)).setText(operator.operator_name);
                    Spinner sp=((Spinner) findViewById(R.id.spOperators));
                    for (int i = 0; i < operators.size() ; i++) {
                        if (operator.operator_code.equalsIgnoreCase(operators.get(i).operator_code)) {
                            sp.setSelection(i+1);
                            break;
                        }
                    }
                }catch(Exception ex){}
            }
        });
    }

    /**
     * Listeners are attached on the UI thread. Operators and payment options load on a worker
     * because loadOperators may read the database and refresh master info.
     */
    private void onLoad(){
        attachEvents();
        new Thread() {
            @Override
            public void run() {
                try {
                    loadOperators();
                }catch (Exception e){e.printStackTrace();}
            }
        }.start();
    }

    private void attachEvents(){
        // The checkbox state is set before its listener is attached, so this initial value does
        // not run the listener.
        CheckBox chk=(CheckBox)findViewById(R.id.chkIsPrepaid);
        if (operatorType==Constants.OPERATOR_TYPE_MOBILE_POSTPAID)
            chk.setChecked(false);
        else
            chk.setChecked(true);
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling rewrites operatorType, which rechargeSubmit sends as opType and uses to
                // choose the remarks prefix.
                if (isChecked)
                    operatorType=Constants.OPERATOR_TYPE_MOBILE;
                else
                    operatorType=Constants.OPERATOR_TYPE_MOBILE_POSTPAID;
                setLabels(operatorType);
            }
        });

        TextView txtContactName = ((TextView) findViewById(R.id.txtContactName));
        // With no name in the intent, the name row is removed from the layout.
        if (displayName!=null)
            txtContactName.setText(displayName);
        else
            txtContactName.setVisibility(View.GONE);

        // Recharge History
        TextView lblRechargeHistory= ((TextView) findViewById(R.id.lblRechargeHistory));
        // Underlines the whole label text as setLabels left it, so the label reads as a link.
        String lblRechargeHistoryStr = lblRechargeHistory.getText().toString();
        SpannableString content1 = new SpannableString(lblRechargeHistoryStr);
        content1.setSpan(new UnderlineSpan(), 0, lblRechargeHistoryStr.length(), 0);
        lblRechargeHistory.setText(content1);
        // Click event to show History Activity
        lblRechargeHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent i=new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeHistory.class);
                    i.putExtra("optype", Constants.OPERATOR_TYPE_MOBILE);
                    startActivity(i);
                }catch (Exception e){}
            }
        });

        // Operator Plans
        TextView lblOperatorPlans= ((TextView) findViewById(R.id.lblOperatorPlans));
        String lblOperatorPlansStr = lblOperatorPlans.getText().toString();
        SpannableString content2 = new SpannableString(lblOperatorPlansStr);
        content2.setSpan(new UnderlineSpan(), 0, lblOperatorPlansStr.length(), 0);
        lblOperatorPlans.setText(content2);
        // Click event to show Operator Plans Activity
        lblOperatorPlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plans screen needs both an operator and a selected payment option. The
                // option's fee type and factor are passed along so that screen can work out fees
                // for each plan.
                if (operatorCode!=null && operatorCode.operator_code!=null) {
                    if (spPaymentOptions != null && spPaymentOptions.getCount() > 0) {
                        int pymtOption = spPaymentOptions.getSelectedItemPosition();
                        // getSelectedItemPosition returns -1 when nothing is selected, in which
                        // case nothing happens.
                        if (pymtOption > -1) {
                            Intent rcp = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, MobileRechargePlans.class);
                            rcp.putExtra("opcode", operatorCode.operator_code);
                            rcp.putExtra("pymtcode", paymentMode);
                            int isPercentage = paymentOptions.get(pymtOption).feeType;
                            float fees = paymentOptions.get(pymtOption).fees;
                            rcp.putExtra("feetype", isPercentage);
                            rcp.putExtra("feefactor", fees);
                            rcp.putExtra("pymtdesc", spPaymentOptions.getSelectedItem().toString());
                            rcp.putExtra("name", displayName);
                            rcp.putExtra("phonenumber", mobileNumber);
                            rcp.putExtra("islive", true);
                            startActivity(rcp);
                        }
                    } else {
                        IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please select a payment Option");
                    }
                }else{
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Please select a valid mobile number and Operator");
                }
            }
        });

        // Filled before the watcher is attached, so the intent's number does not trigger a second
        // lookup.
        EditText txtRechargeNumber=((EditText) findViewById(R.id.txtRechargeNumber));
        if (mobileNumber!=null)
            txtRechargeNumber.setText(mobileNumber);
        txtRechargeNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lookup starts only at exactly 10 characters and only for a new number. Typing
                // the 10th digit looks it up. Deleting one digit clears both number and operator,
                // so submit then asks for an operator. The contact picker sets mobileNumber before
                // writing the field, so that setText matches it here and no second lookup starts.
                if (s.length()==10) {
                    if (mobileNumber == null || !mobileNumber.equals(s.toString())) {
                        mobileNumber = s.toString();
                        getOperatorCode();
                    }
                }
                else{
                    mobileNumber=null;
                    operatorCode=null;
                }
            }
            @Override
            public void afterTextChanged(Editable s){}
        });

        txtPaymentFees = (TextView) findViewById(R.id.txtPaymentFees);
        txtRechargeAmt = (EditText) findViewById(R.id.txtRechargeAmt);
        txtRechargeAmt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Plus signs are ignored for the check, and the rest must be digits. For
                    // "12a", the field is reset to the previous value "12" with the caret at the
                    // end. That reset re-enters this watcher with text equal to rechargeAmount, so
                    // the fee is not recomputed.
                    String val = s.toString().replaceAll("\\+", "");
                    boolean keyIsDigits = val.matches("\\d*");
                    if (val.isEmpty() || keyIsDigits) {
                        if (rechargeAmount == null || !rechargeAmount.equalsIgnoreCase(s.toString())) {
                            rechargeAmount = null;
                            rechargeAmount = s.toString();
                            setFeesDisplay();
                        }
                    }
                    else{
                        txtRechargeAmt.setText(rechargeAmount);
                        txtRechargeAmt.setSelection(txtRechargeAmt.getText().length());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void afterTextChanged(Editable s){}
        });

        // The picked contact comes back through onActivityResult under SEL_CONTACT_REQ_CODE.
        ImageView imgSelectContact=(ImageView) findViewById(R.id.imgSelectContact);
        imgSelectContact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PhoneContactsGridView.class);
                startActivityForResult(intent, SEL_CONTACT_REQ_CODE);
            }
        });

        // show fees description...
        ImageView imgFeesDesc=(ImageView)findViewById(R.id.imgFeesDesc);
        imgFeesDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fee description is built from the typed amount and all payment options. It
                // is shown only once an amount exists.
                if (rechargeAmount!=null && rechargeAmount.length()>0) {
                    String feesdesc = com.obvavio.cclib.aggservices.Utils.getFeesDesc(rechargeAmount,paymentOptions);
                    Intent ttip = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                    ttip.putExtra("hdr", "Fees for Rs " + rechargeAmount);
                    ttip.putExtra("freetext", feesdesc);
                    startActivity(ttip);
                }
            }
        });

        final TextView lblOperatorName =((TextView)findViewById(R.id.lblOperatorName));
        final Spinner spOperators = (Spinner) findViewById(R.id.spOperators);
        // Tapping the operator name swaps it for the spinner so the user can override the detected
        // operator.
        lblOperatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            lblOperatorName.setVisibility(View.INVISIBLE);
            spOperators.setVisibility(View.VISIBLE);
        }});

        spOperators.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "<Operator>" hint. Any other position maps back to
                // operators[i-1]. For example, position 1 is the first operator.
                if (i==0) // ignore hint...
                    return;
                int pos=i-1;
                spOperators.setVisibility(View.INVISIBLE);
                lblOperatorName.setVisibility(View.VISIBLE);

                // A new object is created only when none exists. Otherwise the existing object's
                // fields are overwritten.
                if (operatorCode==null)
                    operatorCode= new OperatorCode();
                operatorCode.operator_code=operators.get(pos).operator_code;
                operatorCode.operator_name=operators.get(pos).operator_name;
                lblOperatorName.setText(operators.get(pos).operator_name);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        findViewById(R.id.btnRecharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal submit passes false, which is stored in Services.createVpa.
                rechargeSubmit(false);
            }
        });
    }

    // load available operators and payment options.
    private void loadOperators(){
        // Runs on a worker thread. If this stays false, neither spinner gets an adapter, so
        // setFeesDisplay does nothing and the plans link asks for a payment option.
        boolean ok2Proceed=false;

        paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();

        // Operators
        {
            // If either list is empty, master info is refreshed and operators and payment options
            // are read again.
            operators = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_MOBILE);
            // If either list is empty, master info is verified. Both lists are read again only
            // when that verification returns true.
            if (operators.size()>0 && paymentOptions.size()>0)
                ok2Proceed=true;
            else{
                operators=null;
                ok2Proceed=com.obvavio.cclib.aggservices.Utils.VerifyMasterInfoVersion(true);
                if (ok2Proceed) {
                    operators=DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_MOBILE);
                    paymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
                }
            }
        }

        if(ok2Proceed)
        {
            // Descriptions are added in list order, which keeps spinner position equal to the
            // paymentOptions index for setFeesDisplay and the listeners.
            final List<String> ppos = new ArrayList<>();
            for (int i = 0; i < paymentOptions.size(); i++) {
                ppos.add(paymentOptions.get(i).desc);
            }
            final ArrayAdapter<String> pymtOptionsDropdownAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_smaller_font_lalign, ppos);
            pymtOptionsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

            RechargeDetails.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        spPaymentOptions = (Spinner) findViewById(R.id.spPaymentOptions);
                        spPaymentOptions.setAdapter(pymtOptionsDropdownAdapter);
                        // The saved "defpymtoption" id falls back to the first option's id. If the
                        // saved id matches no option, selIndex stays 0 while paymentMode keeps the
                        // saved id until the spinner reports a selection.
                        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext);

                        paymentMode = sp.getInt("defpymtoption",paymentOptions.get(0).id);
                        int selIndex=0;
                        for (int i = 0; i < paymentOptions.size(); i++) {
                            if (paymentOptions.get(i).id==paymentMode) {
                                selIndex=i;
                                break;
                            }
                        }
                        spPaymentOptions.setSelection(selIndex);
                        // Attached after setSelection. Each selection stores the option's id, not
                        // its position, and recomputes the fee for the current amount.
                        spPaymentOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    paymentMode = paymentOptions.get(position).id;
                                    setFeesDisplay();
                                }catch (Exception e){}
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    }catch(Exception ex){}
                }
            });

            final List<String> opNames=new ArrayList<>();

            // The hint takes position 0. The index found here is shifted by one below, so no match
            // (-1) selects the hint and a match at index 4 selects position 5.
            opNames.add("<Operator>");
            int selectedOpIndex=-1;
            for (int i = 0; i < operators.size(); i++) {
                opNames.add(operators.get(i).operator_name);
                // Reads operatorCode, which the lookup thread may be writing at the same time.
                if (operatorCode!=null && operatorCode.operator_code.equals(operators.get(i).operator_code)) {
                    selectedOpIndex=i;
                }
            }

            final ArrayAdapter<String> OperatorsDropdownAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout_smaller_font_lalign, opNames);
            OperatorsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

            final Spinner spOperators = (Spinner) findViewById(R.id.spOperators);

            final int finalSelectedOpIndex = selectedOpIndex+1;
            // Adapters are built on the worker but attached and selected on the UI thread.
            RechargeDetails.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        spOperators.setAdapter(OperatorsDropdownAdapter);
                        spOperators.setSelection(finalSelectedOpIndex);
                    }catch(Exception ex){}
                }
            });
        }
    }

    // handle contact selection and payment results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The number is stored unformatted. A missing name becomes "" so showContactDetails hides
        // the name row instead of failing on null.
        if (requestCode==SEL_CONTACT_REQ_CODE){
            if (resultCode == RESULT_OK) {
                try {
                    String number = data.getStringExtra("phonenumber");
                    if (number != null)
                        mobileNumber = Utils.getMobileNumberUnformatted(number);

                    String name = data.getStringExtra("name");
                    if (name != null)
                        displayName = name;
                    else
                        displayName = "";
                    // Lookup starts before the field is updated. Because mobileNumber already
                    // equals the new text, the number watcher does not start a second lookup.
                    getOperatorCode();
                    showContactDetails(displayName, mobileNumber);
                } catch (Exception ex) {}

            }
        }
        else if (requestCode == 304) // UPI payment
        {
            // A successful result with data is handed to UpiPaymentCallback. If that returns
            // false, or the result is cancelled or empty, the guard is cleared and progress hidden
            // so the user can retry. On success both stay until TransactionCompleted.
            if ((resultCode == RESULT_OK) && (data != null)){
                if (!Utils.UpiPaymentCallback(data)){
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                            "Error while processing payment, please try again");
                    isUnderProcess = false;
                    ProgressBarHide();
                }
            }
            else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                        "Error while processing payment, please try again");
                isUnderProcess=false;
                ProgressBarHide();
            }
        }
        else
        {
                // Any other request code is treated as a PayU transaction result.
                Utils.PayUTransCallback(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expects a non-null name. A null name would throw at length() and be swallowed, leaving the
     * number field unchanged.
     */
    private void showContactDetails(String name, String number){
        runOnUiThread(new Runnable() {
           public void run() {
               try{
                   TextView txtContactName = ((TextView) findViewById(R.id.txtContactName));
                   if(name.length()>0) {
                       txtContactName.setText(name);
                       txtContactName.setVisibility(View.VISIBLE);
                   }
                   else
                   {
                       txtContactName.setVisibility(View.GONE);
                   }
                   EditText txtRechargeNumber = ((EditText) findViewById(R.id.txtRechargeNumber));
                   if(number!=null)
                       txtRechargeNumber.setText(number);
                   else
                       txtRechargeNumber.setText("");
               }catch(Exception e){}
           }
        });


    }

    // calculate and show fees
    private void setFeesDisplay(){
        // Both views are null until attachEvents and the loadOperators UI runnable have run.
        // Before then amount changes show no fee.
        if (txtPaymentFees != null && spPaymentOptions!=null) {
            if (rechargeAmount != null && rechargeAmount.length() > 0 && spPaymentOptions.getCount()>0) {
                // Position indexes paymentOptions directly. calcFees combines the amount with the
                // option's fee type, factor and slabs, and the result is kept in this.fees for
                // PaymentInfo.
                int pos = spPaymentOptions.getSelectedItemPosition();
                int i_is_percentage = paymentOptions.get(pos).feeType;
                float fees = paymentOptions.get(pos).fees;
                this.fees=com.obvavio.cclib.aggservices.Utils.calcFees(rechargeAmount, i_is_percentage, fees,
                        paymentOptions.get(pos).paymentFeeSlabs);
                String dblStr = Utils.DoubleFormatted(this.fees);
                txtPaymentFees.setText(dblStr + " Rs");
            } else
                txtPaymentFees.setText("0.00 Rs");
        }
    }

    // recharge the validated data...
    private void rechargeSubmit(final boolean createVPA){
        // The checks run in order: an operator lookup still running, no operator chosen, then a
        // payment already in progress. Each one shows a toast and returns.
        try {
            if (fetchingOpInfo){
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                        "Please wait till Mobile operator is fetched");
                return;
            }
            if (operatorCode == null || operatorCode.operator_code == null) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                        "Please choose an Operator");
                return;
            }
            if (isUnderProcess){
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                        "Recharge under process, please wait");
                return;
            }

            // Taken straight from the field as displayed, so it may differ from the value the
            // watcher kept.
            mobileNumber=((EditText)findViewById(R.id.txtRechargeNumber)).getText().toString();
            if(rechargeAmount!=null && rechargeAmount.length()>0) {
                // Set on the UI thread before the payment thread starts, so a quick second tap
                // hits the isUnderProcess check.
                isUnderProcess=true;
                try {
                    ///////////////////////////////////////////////////////////
                    // START the payment ...
                    ///////////////////////////////////////////////////////////
                    new Thread() {
                        @Override
                        public void run() {
                            ProgressBarShow();

                            String pymtdesc=DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
                            BookingModule.bookingType=Constants.BOOKING_UTILITIES;
                            BookingModule.bookingInput=null;
                            BookingModule.bookingInput= new BookingInput();
                            BookingModule.bookingInput.payerID= MessagesHelper.getMessageInstance().getMyUserName();
                            BookingModule.bookingInput.number=mobileNumber;
                            BookingModule.bookingInput.initiatorMobileNumber=MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
                            BookingModule.bookingInput.paymentAmount=rechargeAmount;
                            BookingModule.bookingInput.opType=operatorType;
                            BookingModule.bookingInput.opCode=operatorCode.operator_code;

                            BookingModule.bookingInput.isLive=true;
                            Services.createVpa=createVPA;

                            PaymentInfo pinfo=new PaymentInfo();
                            pinfo.caller=RechargeDetails.this;
                            pinfo.billAmount=rechargeAmount;
                            pinfo.fees=fees;
                            // Remarks start with "Payment: " for postpaid and "Recharge: "
                            // otherwise.
                            pinfo.remarks=operatorType==Constants.OPERATOR_TYPE_MOBILE_POSTPAID?"Payment: "+mobileNumber:"Recharge: "+mobileNumber;
                            pinfo.paymentType=pymtdesc;
                            pinfo.paymentMode=paymentMode;
                            pinfo.isLive=BookingModule.bookingInput.isLive;
                            pinfo.opType=operatorType;
                            // The payment engine receives this activity as caller, which ties it
                            // to the progress and transaction callbacks here.
                            utilisedCredit = Utils.pymtEngine.initiatePayment(pinfo);
                        }
                    }.start();

                    // Runs on the UI thread alongside the payment thread, whatever the payment
                    // outcome. If the submitted number matches the user's own number once both are
                    // unformatted, and the profile has no operator or a different one, the
                    // operator is saved. The profile gets a fresh copy only when the database
                    // reports an updated row.
                    if (Utils.getMobileNumberUnformatted(mobileNumber).
                            equalsIgnoreCase(Utils.getMobileNumberUnformatted(MessagesHelper.getMessageInstance().getMyProfile().phoneNumber)) &&
                            (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode == null ||
                            !operatorCode.operator_code.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code))) {
                        if (DbHelper.getDbHelperInstance().updateMyOperatorCode(operatorCode.operator_code, operatorCode.operator_name)>0) {
                            OperatorCode myOperatorCode = new OperatorCode();
                            myOperatorCode.operator_code = operatorCode.operator_code;
                            myOperatorCode.operator_name = operatorCode.operator_name;
                            MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode = myOperatorCode;
                        }
                    }

                } catch (NumberFormatException nfex) { // invalid amount
                    ProgressBarHide();
                    ShowToast("Invalid Amount");
                }
            }
            else
                 ShowToast("Enter Recharge amount");
        }catch(Exception ex){}
    }

    // interface implementation...
    public void ProgressBarShow(){
        // Posts to the UI thread so the lookup thread, the payment thread and the event handler
        // can all call it. A missing view is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.VISIBLE);}catch (Exception ex){}
            }
        });
    }
    public void ProgressBarHide(){
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresscircle);
                    progressBar.setVisibility(View.GONE);}catch (Exception ex){}
            }
        });
    }
    /**
     * Toasts from any thread through Utils.ShowToast on the UI thread.
     */
    public void ShowToast(final String toastMsg){
        runOnUiThread(new Runnable() {
            public void run() {
                try{Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);}catch (Exception ex){}
            }
        });
    }

    /**
     * Delivered through the "transcompleted" event registered in onCreate. It clears the
     * in-progress guard so another submit is allowed, whatever the status.
     */
    @Override
    public void TransactionCompleted(String res, int status) {
        isUnderProcess=false;
        ProgressBarHide();
    }
}
