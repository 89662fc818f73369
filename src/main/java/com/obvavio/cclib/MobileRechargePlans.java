package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.cclib.adapter.CustomMobileRechargePlansAdapter;
import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorPlan;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Operator plans for one mobile number, opened from the "Operator plans" link of RechargeDetails
 * with the operator, the chosen payment option and its fee factors. Tapping a plan's amount
 * recharges that plan (done by the adapter); ticking several plans and pressing the button
 * recharges them together, the amounts joined with "+". The payment result comes back here as in
 * RechargeDetails.
 */
public class MobileRechargePlans extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {

    private static final String GET_OPERATOR_PLANS_URL = "https://rechargeapp.example:8091/MyServletsForAndroidApps/GetOperatorPlans";

    private String opCode = null;
    private int paymentMode = -1;
    private int feeType = -1;
    private float feeFactor = 0;
    private String mobileNumber = null;
    private boolean isLive = false;

    private List<OperatorPlan> plans = new ArrayList<OperatorPlan>();
    private CustomMobileRechargePlansAdapter plansAdapter = null;

    /**
     * Set when the selected plans are submitted and cleared by TransactionCompleted or a failed
     * UPI result, like RechargeDetails.
     */
    private boolean isUnderProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_mobile_recharge_plans);
        CustomToolbar plans_toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(plans_toolBar);
        plans_toolBar.setTitle(getString(R.string.plans_title));
        plans_toolBar.setOnBackPressed(this);

        IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");
        Utils.initialisePaymentEngine(this);

        String pymtDesc = null;
        String name = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            opCode = b.getString("opcode");
            paymentMode = b.getInt("pymtcode", -1);
            feeType = b.getInt("feetype", -1);
            feeFactor = b.getFloat("feefactor", 0);
            pymtDesc = b.getString("pymtdesc");
            name = b.getString("name");
            mobileNumber = b.getString("phonenumber");
            isLive = b.getBoolean("islive", false);
        }

        String plansFor = (name != null && name.length() > 0) ? name + " (" + mobileNumber + ")" : mobileNumber;
        if (pymtDesc != null)
            plansFor = plansFor + "\n" + pymtDesc;
        ((TextView) findViewById(R.id.lblPlansFor)).setText(plansFor);

        // The fee slabs belong to the payment option chosen on the recharge screen.
        List<PaymentFeeSlab> paymentFeeSlabs = null;
        try {
            for (PaymentOption option : com.obvavio.cclib.aggservices.Utils.getPaymentOptions()) {
                if (option.id == paymentMode) {
                    paymentFeeSlabs = option.paymentFeeSlabs;
                    break;
                }
            }
        } catch (Exception e) {}

        plansAdapter = new CustomMobileRechargePlansAdapter(this, plans);
        plansAdapter.setRechargeDetails(mobileNumber, opCode, paymentMode, feeType, feeFactor, paymentFeeSlabs, isLive);
        plansAdapter.setFeesTextHandle((TextView) findViewById(R.id.txtPaymentFees));
        ((ListView) findViewById(R.id.lvPlans)).setAdapter(plansAdapter);

        findViewById(R.id.btnRechargeSelected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechargeSelected();
            }
        });

        loadPlans();
    }

    @Override
    public void onResume() {
        super.onResume();
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
    }

    @Override
    public void onBackPressed() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    /**
     * Fetches the plans on a worker thread and shows them sorted by amount.
     */
    private void loadPlans() {
        ProgressBarShow();
        new Thread() {
            @Override
            public void run() {
                final List<OperatorPlan> fetched = getOperatorPlans(opCode);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            TextView lblStatus = findViewById(R.id.lblPlansStatus);
                            if (fetched != null && fetched.size() > 0) {
                                plansAdapter.setDataSource(fetched);
                                plansAdapter.sort();
                                plansAdapter.notifyDataSetChanged();
                                lblStatus.setVisibility(View.GONE);
                            } else {
                                lblStatus.setText(getString(R.string.plans_none));
                            }
                        } catch (Exception ex) {}
                        ProgressBarHide();
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the recharge server for the plans of an operator (header opcode). The reply is a JSON
     * list of OperatorPlan; plans without an amount are dropped, since the list is sorted by it.
     * Null when nothing could be fetched.
     */
    private static List<OperatorPlan> getOperatorPlans(String operatorCode) {
        List<OperatorPlan> retValue = null;
        try {
            SSLContext sslContext = Utils.getSSLContext("getOperatorPlans");
            if (sslContext != null && operatorCode != null) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(GET_OPERATOR_PLANS_URL).openConnection();
                urlConnection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                urlConnection.setRequestProperty(Constants.RECHARGE_OP_CODE_TAG, operatorCode);

                StringBuilder responseBuffer = Utils.ExecutePostServlet(urlConnection, null);
                if (responseBuffer.length() > 0) {
                    List<OperatorPlan> parsed = new Gson().fromJson(responseBuffer.toString(),
                            new TypeToken<ArrayList<OperatorPlan>>() {}.getType());
                    if (parsed != null) {
                        retValue = new ArrayList<OperatorPlan>();
                        for (OperatorPlan plan : parsed) {
                            if (plan != null && plan.amount != null) {
                                if (plan.remark == null)
                                    plan.remark = "";
                                retValue.add(plan);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * Recharges all ticked plans in one payment; the amounts go to the server joined with "+", the
     * form RechargeDetails also accepts.
     */
    private void rechargeSelected() {
        if (isUnderProcess) {
            ShowToast("Recharge under process, please wait");
            return;
        }
        StringBuilder amounts = new StringBuilder();
        for (OperatorPlan plan : plansAdapter.getDataSource()) {
            if (plan.isSelected) {
                if (amounts.length() > 0)
                    amounts.append("+");
                amounts.append(Utils.DoubleDecimalAsNeeded(plan.amount));
            }
        }
        if (amounts.length() == 0) {
            ShowToast(getString(R.string.plans_select_some));
            return;
        }
        isUnderProcess = true;
        plansAdapter.setIsUnderProcess(true);
        final String rechargeAmountsAsString = amounts.toString();
        plansAdapter.setRechargeAmountsAsString(rechargeAmountsAsString);
        final Double fees = plansAdapter.getTotalFees();

        new Thread() {
            @Override
            public void run() {
                ProgressBarShow();
                String pymtdesc = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
                BookingModule.bookingType = Constants.BOOKING_UTILITIES;
                BookingModule.bookingInput = null;
                BookingModule.bookingInput = new BookingInput();
                BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
                BookingModule.bookingInput.number = mobileNumber;
                BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
                BookingModule.bookingInput.paymentAmount = rechargeAmountsAsString;
                BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_MOBILE;
                BookingModule.bookingInput.opCode = opCode;
                BookingModule.bookingInput.isLive = isLive;

                PaymentInfo pinfo = new PaymentInfo();
                pinfo.caller = MobileRechargePlans.this;
                pinfo.billAmount = rechargeAmountsAsString;
                pinfo.fees = fees;
                pinfo.remarks = "Recharge: " + mobileNumber;
                pinfo.paymentType = pymtdesc;
                pinfo.paymentMode = paymentMode;
                pinfo.isLive = isLive;
                pinfo.opType = Constants.OPERATOR_TYPE_MOBILE;
                plansAdapter.setCreditUtilised(Utils.pymtEngine.initiatePayment(pinfo));
            }
        }.start();
    }

    // payment results: 304 is UPI, any other code goes to the PayU callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 304) {
            if ((resultCode != RESULT_OK) || (data == null) || !Utils.UpiPaymentCallback(data)) {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast(
                        "Error while processing payment, please try again");
                TransactionCompleted(null, -1);
            }
        } else {
            Utils.PayUTransCallback(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // interface implementation...
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.VISIBLE);
                } catch (Exception ex) {}
            }
        });
    }

    public void ProgressBarHide() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ((ProgressBar) findViewById(R.id.progresscircle)).setVisibility(View.GONE);
                } catch (Exception ex) {}
            }
        });
    }

    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try { Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT); } catch (Exception ex) {}
            }
        });
    }

    @Override
    public void TransactionCompleted(String res, int status) {
        // Frees the screen and the adapter for another recharge, whatever the result.
        isUnderProcess = false;
        plansAdapter.setIsUnderProcess(false);
        ProgressBarHide();
    }
}
