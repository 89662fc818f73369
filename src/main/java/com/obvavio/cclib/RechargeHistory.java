/*
 * Shows the user's recharge and bill-payment history for one operator type, chosen by the "optype"
 * extra, in a list. onCreate registers for transaction and progress events. A worker thread then
 * reads the default payment option's fee settings, builds the rows through getRechargeHistory and
 * hands them to a CustomRechargeHistoryAdapter, which the UI thread attaches. Tapping a row opens
 * ShowToolTip with that row's details, and the menu's make-payment item opens the matching payment
 * screen and finishes this one. A transaction-completed event reloads the same list in place
 * through refreshHistory, while progress and toast events go to the toolbar and Utils on the UI
 * thread.
 */
package com.obvavio.cclib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.cclib.adapter.CustomRechargeHistoryAdapter;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.cclib.aggservices.RechargeResponse;
import com.obvavio.cclib.model.RechargeHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RechargeHistory extends AppCompatActivity implements IEventsProgressInd, IEventsTrans {
    /**
     * Looked up on the loader thread in onCreate; attachEvents and the posted setAdapter call both
     * rely on it being set by then.
     */
    private ListView mainListView;
    /**
     * Maps operator code to operator name for the current opType and is filled only when history
     * loads; the row-click handler reads it to add the Operator line.
     */
    private HashMap<String, String> hmOperators;
    /**
     * Stays null until the loader thread builds it, and TransactionCompleted checks for null to
     * tell whether the list exists yet.
     */
    private CustomRechargeHistoryAdapter mainListViewAdapter = null;
    /**
     * The one list instance shared with the adapter; refreshHistory clears and refills it, so the
     * adapter never needs a new data source.
     */
    private List<RechargeHistoryItem> searchResultsItems = null;
    // 1 = mobile, 2 = DTH, 3 = OTA (mobile operators), 4 = electricity bill, 5 = landline bill
    private int opType = Constants.OPERATOR_TYPE_MOBILE;
    private CustomToolbar toolbar = null;
    /**
     * Fee type of the default payment option. It stays -1 when there are no payment options, and
     * getFeeType also yields -1 when the stored option id matches none.
     */
    private int feeType = -1;
    /**
     * Fee value of the default payment option. It is 0 when there are no options, but -1 when
     * options exist and none matches the stored id.
     */
    private float feeFactor = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        Utils.setThemeMm(this, "smokywhite", "NoActionBar");
        setContentView(R.layout.activity_recharge_history);

        // These four registrations are undone in onBackPressed and onDestroy.
        IEventsHandlerTrans.getEventHandlerInstance().RegisterForEvent(this, "transcompleted");

        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().RegisterForEvent(this, "ProgressBarHide");


        toolbar = (CustomToolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setOnBackPressed(this);

        Bundle tmp = getIntent().getExtras();
        if (tmp != null) {
            // Without extras, or without this key, opType stays mobile. Only mobile, DTH,
            // electricity and landline set a title; any other type keeps the layout's title.
            opType = tmp.getInt("optype", Constants.OPERATOR_TYPE_MOBILE);
            switch (opType) {
                case Constants.OPERATOR_TYPE_MOBILE: {
                    toolbar.setTitle(R.string.title_mobile_recharge_history);
                    break;
                }
                case Constants.OPERATOR_TYPE_DTH: {
                    toolbar.setTitle(R.string.title_dth_recharge_history);
                    break;
                }
                case Constants.OPERATOR_TYPE_ELEC:
                case Constants.OPERATOR_TYPE_LL: {
                    toolbar.setTitle(R.string.title_elec_bill_pymt_history);
                    break;
                }
            }
        }

        // Shown here and hidden in the worker's finally block, so the indicator is cleared even
        // when loading throws.
        ProgressBarShow();
        new Thread() {
            @Override
            public void run() {
                try {
                    List<PaymentOption> listPaymentOptions = com.obvavio.cclib.aggservices.Utils.getPaymentOptions();
                    int pymtOption = 0;
                    if (listPaymentOptions.size() > 0) {
                        // Reads the stored default option id and falls back to the first option's
                        // id. For example, with options of ids 3 and 7 and nothing stored,
                        // pymtOption is 3 and both fee lookups use option 3.
                        pymtOption = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getInt("defpymtoption", listPaymentOptions.get(0).id);
                        feeType = getFeeType(listPaymentOptions, pymtOption);
                        feeFactor = getFeeFactor(listPaymentOptions, pymtOption);
                    }

                    mainListView = findViewById(R.id.lstViewRechargeHistory);
                    // getRechargeHistory returns an empty list rather than null when the service
                    // gives nothing, so the no-records label below covers that case.
                    List<RechargeHistoryItem> listHistory = getRechargeHistory(opType);
                    if (listHistory != null) {
                        searchResultsItems = new ArrayList<>();
                        searchResultsItems.addAll(listHistory);
                        mainListViewAdapter = new CustomRechargeHistoryAdapter(RechargeHistory.this, searchResultsItems);
                        // Fee slabs come from the first payment option, if any, not the one matched
                        // by pymtOption.
                        mainListViewAdapter.setPaymentType(feeType, feeFactor, (pymtOption), listPaymentOptions.size() > 0 ? listPaymentOptions.get(0).paymentFeeSlabs : null);

                        hmOperators = DbHelper.getDbHelperInstance().getOperatorsHashMap(opType);
                    }
                    if (listHistory == null || listHistory.size() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.lblRechargeHistNoRec).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Click handling is wired only after the adapter exists, since the handler
                    // reads rows from mainListViewAdapter.
                    attachEvents();
                } catch (Exception ee) {
                    ee.printStackTrace();
                } finally {
                    ProgressBarHide();
                }
                // Runs after the finally block. If loading threw before the adapter was built,
                // setAdapter gets null and the list stays empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainListView.setAdapter(mainListViewAdapter);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                });
            }
        }.start();

        try {
            // Runs on the UI thread while the history loads in the background; any failure here is
            // ignored so the history still shows.
            Utils.initialisePaymentEngine(this);
        } catch (Exception ee) {
        }
    }

    /**
     * Drops this activity's event subscriptions, opens ChatMainScreen, then lets the default back
     * handling finish this activity.
     */
    public void onBackPressed() {
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");

        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");

        Intent myIntent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ChatMainScreen.class);
        startActivity(myIntent);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Repeats the unregistration for exits that do not pass through onBackPressed, such as the
        // finish() calls in the launch methods.
        IEventsHandlerTrans.getEventHandlerInstance().UnregisterEvent(this, "transcompleted");

        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ShowToast");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarShow");
        IEventsHandlerProgressInd.getEventHandlerInstance().UnregisterEvent(this, "ProgressBarHide");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pymt_hist_action_items, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the make-payment item acts, and each opType opens its own payment screen. Any other
        // type or menu item does nothing, yet the item is still reported as handled.
        if (id == R.id.makepayment) {
            switch (opType) {
                case Constants.OPERATOR_TYPE_MOBILE: {
                    launchMobileRecharge();
                    break;
                }
                case Constants.OPERATOR_TYPE_DTH: {
                    launchDTHRecharge();
                    break;
                }
                case Constants.OPERATOR_TYPE_ELEC: {
                    launchElecBillPayment();
                    break;
                }
                case Constants.OPERATOR_TYPE_LL: {
                    launchLLBillPayment();
                    break;
                }
            }
        }

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 304 go to the UPI callback. A non-OK result, missing data or a
        // callback returning false each show the same error toast and clear the progress bar.
        // Every other request code goes to the PayU callback.
        if (requestCode == 304) {
            if (resultCode == RESULT_OK && data != null) {
                if (!Utils.UpiPaymentCallback(data)) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                    ProgressBarHide();
                }
            } else {
                IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Error while processing payment, please try again");
                ProgressBarHide();
            }
        } else {
            Utils.PayUTransCallback(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void attachEvents() {
        // The click position indexes the adapter's own data source, which is the shared
        // searchResultsItems list.
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    RechargeHistoryItem _item = mainListViewAdapter.getDataSource().get(position);
                    if (_item != null) {
                        StringBuilder stHdr = new StringBuilder();
                        StringBuilder stFText = new StringBuilder();
                        // The name line is added only when a member name was resolved and is
                        // non-empty.
                        if (_item.getMemberName() != null && !_item.getMemberName().isEmpty()) {
                            stFText.append("Name: " + _item.getMemberName() + "\n");
                        }
                        // opType picks both the header and the label for the account number; any
                        // other type gets an empty header and no number line.
                        switch (opType) {
                            case Constants.OPERATOR_TYPE_MOBILE: {
                                stHdr.append("Mobile Recharge Status");
                                stFText.append("Number: " + _item.getMobileNumber() + "\n");
                                break;
                            }
                            case Constants.OPERATOR_TYPE_DTH: {
                                stHdr.append("DTH Recharge Status");
                                stFText.append("DTH A/c ID: " + _item.getMobileNumber() + "\n");
                                break;
                            }
                            case Constants.OPERATOR_TYPE_ELEC: {
                                stHdr.append("Electricity Bill payment Status");
                                stFText.append("Consumer Num: " + _item.getMobileNumber() + "\n");
                                break;
                            }
                            case Constants.OPERATOR_TYPE_LL: {
                                stHdr.append("Landline Bill payment Status");
                                stFText.append("Phone Num: " + _item.getMobileNumber() + "\n");
                                break;
                            }
                        }
                        // The operator and transaction-reference lines are added only when a value
                        // is present.
                        String opName = hmOperators.get(_item.getOperatorCode());
                        if (opName != null) {
                            stFText.append("Operator: " + opName.toUpperCase() + "\n");
                        }
                        if (_item.getOperatorTransID() != null) {
                            stFText.append("Trans Ref ID: " + _item.getOperatorTransID() + "\n");
                        }
                        stFText.append("Date & Time: " + Utils.DateTimeToString(_item.getTransDate(), "dd-MMM-yy HH:mm") + "\n");
                        stFText.append("Amount: " + _item.getTransAmount() + "\n");
                        stFText.append("Status: " + _item.getStatus());
                        // The details open in ShowToolTip as a header plus a newline-separated
                        // body. Any exception while building them is swallowed, so the tap does
                        // nothing.
                        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, ShowToolTip.class);
                        intent.putExtra("hdr", stHdr.toString());
                        intent.putExtra("freetext", stFText.toString());
                        startActivity(intent);
                    }
                } catch (Exception ee) {
                }
            }
        });
    }

    /**
     * Builds display rows from the service's records and resolves a member name for each one. It
     * always returns a list, which is empty when the service returns null.
     */
    private List<RechargeHistoryItem> getRechargeHistory(int opType) {
        List<RechargeHistoryItem> list = new ArrayList<>();

        List<RechargeResponse> listRecharges = Utils.GetRechargeHistory(opType);
        if (listRecharges != null) {
            List<OperatorCode> listOps = null;
            int nOpsCnt = 0;
            // Postpaid mobile history is matched against the prepaid mobile operator list.
            if (opType == Constants.OPERATOR_TYPE_MOBILE || opType == Constants.OPERATOR_TYPE_MOBILE_POSTPAID) {
                listOps = DbHelper.getDbHelperInstance().getOperators(Constants.OPERATOR_TYPE_MOBILE);
            } else {
                listOps = DbHelper.getDbHelperInstance().getOperators(opType);
            }
            if (listOps != null)
                nOpsCnt = listOps.size();

            String strMyName = MessagesHelper.getMessageInstance().getMyUserName();
            for (RechargeResponse item : listRecharges) {
                String stMemberName = null;
                // A record counts as the user's own when either phone number contains the other,
                // so 9876543210 matches +919876543210.
                if (item.phoneNumber.indexOf(MessagesHelper.getMessageInstance().getMyProfile().phoneNumber) > -1 || MessagesHelper.getMessageInstance().getMyProfile().phoneNumber.indexOf(item.phoneNumber) > -1) {
                    stMemberName = "Me";
                } else {
                    // For mobile numbers the name comes from the app's contacts, then from the
                    // phone's contacts, and otherwise is <Unknown>.
                    if (opType == Constants.OPERATOR_TYPE_MOBILE || opType == Constants.OPERATOR_TYPE_MOBILE_POSTPAID) {
                        MyContact _mycontact = MessagesHelper.getMessageInstance().getContactFromPhoneNumber(item.phoneNumber);
                        if (_mycontact != null)
                            stMemberName = _mycontact.displayName;
                        else {
                            stMemberName = com.obvavio.cclib.aggservices.Utils.getPhoneContactName(item.phoneNumber);
                            if (stMemberName == null) {
                                stMemberName = "<Unknown>";
                            }
                        }
                    } else {
                        // For other types the operator's name is used. If operators are loaded but
                        // no code matches, the name stays null; if none are loaded, it is empty.
                        if (nOpsCnt != 0) {
                            for (int i = 0; i < nOpsCnt; i++) {
                                if (listOps.get(i).operator_code.equals(item.operator_code)) {
                                    stMemberName = listOps.get(i).operator_name;
                                    break;
                                }
                            }
                        } else {
                            stMemberName = "";
                        }
                    }
                }
                // Record dates are parsed from the pattern yyyy-MM-dd HH:mm:ss, and amounts are
                // converted to double.
                RechargeHistoryItem _item = new RechargeHistoryItem(strMyName, stMemberName, item.phoneNumber, item.operator_code,
                        item.operator_type, item.opr_transid, Utils.StringToDateTime(item.datetime, "yyyy-MM-dd HH:mm:ss"),
                        item.trans_amount.doubleValue(), item.status);
                list.add(_item);
            }
        }
        return list;
    }

    /**
     * Returns the feeType of the first option whose id equals pymtOption, or -1 when none matches.
     */
    private int getFeeType(List<PaymentOption> listPaymentOptions, int pymtOption) {
        int _feeType = -1;
        for (PaymentOption _option : listPaymentOptions) {
            if (_option.id == pymtOption) {
                _feeType = _option.feeType;
                break;
            }
        }
        return _feeType;
    }

    /**
     * Same lookup as getFeeType, but returns the option's fees value, again -1 when none matches.
     */
    private float getFeeFactor(List<PaymentOption> listPaymentOptions, int pymtOption) {
        float _feeFactor = -1;
        for (PaymentOption _option : listPaymentOptions) {
            if (_option.id == pymtOption) {
                _feeFactor = _option.fees;
                break;
            }
        }
        return _feeFactor;
    }

    /**
     * Refills, on the UI thread, the same list instance the adapter holds rather than replacing
     * it, then notifies.
     */
    private void refreshHistory() {
        // The query runs on the calling worker thread; only the list swap and the notify are
        // posted to the UI thread.
        final List<RechargeHistoryItem> listHistory = getRechargeHistory(opType);
        if (listHistory != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchResultsItems.clear();
                    searchResultsItems.addAll(listHistory);
                    mainListViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void launchMobileRecharge() {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDetails.class);
        // Pre-fills the user's own number and the name "Me", and adds the operator code only when
        // the profile has one.
        intent.putExtra("phonenumber", MessagesHelper.getMessageInstance().getMyProfile().phoneNumber);
        intent.putExtra("type", Constants.OPERATOR_TYPE_MOBILE);
        if (MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode != null && MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code != null) {
            intent.putExtra("opcode", MessagesHelper.getMessageInstance().getMyProfile().myOperatorCode.operator_code);
        }
        intent.putExtra("name", "Me");
        startActivity(intent);
        // Finishing closes the history screen so the payment screen takes its place.
        finish();
    }

    private void launchDTHRecharge() {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDTH.class);
        startActivity(intent);
        finish();
    }

    private void launchElecBillPayment() {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayElectricityBill.class);
        startActivity(intent);
        finish();
    }

    private void launchLLBillPayment() {
        Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayLandline.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void ProgressBarShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    toolbar.showProgressBar();
                } catch (Exception ee) {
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
                } catch (Exception ee) {
                }
            }
        });
    }

    @Override
    public void ShowToast(final String toastMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.ShowToast(toastMsg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void TransactionCompleted(String transactionid, int result) {
        // An event that arrives before the adapter exists only clears the progress bar, since
        // there is no list to refresh.
        if (mainListViewAdapter == null) {
            ProgressBarHide();
            return;
        }
        // Clears the adapter's in-progress flag, then reloads off the UI thread because
        // getRechargeHistory calls the service and the database.
        mainListViewAdapter.setIsUnderProcess(false);
        new Thread() {
            @Override
            public void run() {
                try {
                    refreshHistory();
                } catch (Exception ee) {
                }
            }
        }.start();
        ProgressBarHide();
    }
}
