/*
 * A fragment that lets the user split a bill into payer rows, pick a payment option with its fees,
 * and start the payment through PaymentEngine. Callers use newInstance, which sets
 * Utils.appContext and the payer list, and then setPaymentDetails, before the view is created,
 * because loadData and setFeesDisplay read caller, pymtEngine and billAmount. onCreateView binds
 * the views, attaches PaymentAdapter to the shared mPayments list, and starts loadData on a
 * background thread. loadData posts the spinner setup back to the UI thread. Adapter callbacks
 * (amountChanged, removePayment) and the add methods change mPayments and keep unAdjustedAmt and
 * its label current. makePayment checks the payers and then hands everything to the engine on
 * another thread.
 */
package com.obvavio.paymentlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.obvavio.paymentlib.adapter.PaymentAdapter;
import com.obvavio.paymentlib.model.Payment;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.paymentlib.model.PaymentOption;
import com.obvavio.paymentlib.utils.DataUtils;
import com.obvavio.paymentlib.utils.DbHelper;
import com.obvavio.paymentlib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PaymentSharingFrag extends Fragment implements PaymentAdapter.PaymentListListener {

    /**
     * Ties onActivityResult back to the contact picker started by addFromContacts; any other
     * request code is ignored there.
     */
    private static final int SEL_CONTACT_REQ_CODE = 10045;
    private String paymentType;
    /**
     * Set by the spinner listener to the id of the selected PaymentOption; paymentType holds that
     * option's name looked up in DbHelper.
     */
    private int paymentMode;
    private String billAmount;
    /**
     * Result of the last calcFees call in setFeesDisplay; it is null until that has run, and it is
     * copied into PaymentInfo as is.
     */
    private Double fees;

    private Activity caller;
    private PaymentEngine pymtEngine;
    private boolean isLive;
    private int opType;
    private View fragView = null;
    private Spinner spPaymentOptions = null;
    private String paymentRecipient;
    private String paymentEvent;
    private List<PaymentOption> paymentOptions = null;

    /**
     * The same list object is held by mAdapter, so every add or remove here must be followed by
     * the matching notify call to keep positions aligned.
     */
    ArrayList<Payment> mPayments;
    PaymentAdapter mAdapter;

    @BindView(R.id.rv_payment_list) RecyclerView paymentList;
    @BindView(R.id.transAmount) TextView transAmount;
    @BindView(R.id.feesAmount) TextView feesAmount;
    @BindView(R.id.btn_make_payment) Button btn_make_payment;
    /**
     * Running total of amount that no payer row covers yet. Edits and removals shift it, and a
     * nonzero value is shown in yellow.
     */
    private Double unAdjustedAmt = 0.0;
    private ViewPager pager;

    public void setViewPagerHandle(final ViewPager pager) {
        this.pager = pager;
    }

    public void setPaymentSharedList(ArrayList<Payment> mPayments) {
        this.mPayments = mPayments;
    }

    /**
     * Must run before onCreateView's loader thread reaches the spinner: caller backs the
     * ArrayAdapter, and pymtEngine and billAmount feed the fee calculation.
     */
    public void setPaymentDetails(Activity caller, PaymentEngine pymtEngine, String billAmount, boolean isLive, int opType, String paymentRecipient, String paymentEvent) {
        this.caller = caller;
        this.pymtEngine = pymtEngine;
        this.billAmount = billAmount;
        this.isLive = isLive;
        this.opType = opType;
        this.paymentRecipient = paymentRecipient;
        this.paymentEvent = paymentEvent;
    }

    /**
     * Sets the shared Utils.appContext, which the layout manager, the divider and the
     * contact-picker intent all use later.
     */
    public static final PaymentSharingFrag newInstance(Context ctx, ArrayList<Payment> mPayments) {

        Utils.appContext = ctx;
        PaymentSharingFrag pspf = new PaymentSharingFrag();
        pspf.setPaymentSharedList(mPayments);
        return pspf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_share_payment, container, false);
            fragView = rootView;

            ButterKnife.bind(this, rootView);

            // Falls back to an empty list when newInstance got null, so the adapter and the add
            // methods always have a list to work on.
            if(mPayments == null) {
                mPayments = new ArrayList<>();
            }

            paymentList = fragView.findViewById(R.id.rv_payment_list);
            paymentList.setLayoutManager(new LinearLayoutManager(Utils.appContext));
            paymentList.addItemDecoration(new DividerItemDecoration(Utils.appContext, LinearLayoutManager.VERTICAL));
            // The fragment is passed as the PaymentListListener, which is how amountChanged and
            // removePayment get called.
            mAdapter = new PaymentAdapter(fragView.getContext(), this, mPayments);
            paymentList.setAdapter(mAdapter);

            // Keeps the database read and the possible Utils.VerifyMasterInfoVersion call off the
            // main thread; a failure is only printed, and the spinner then stays empty.
            new Thread() {
                public void run() {
                    try {
                        loadData();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }.start();


        } catch(Exception exp) {
            exp.printStackTrace();
        }
        return rootView;
    }

    /**
     * Reads the payment options from DbHelper. If there are none, it asks
     * Utils.VerifyMasterInfoVersion(true), and only when that returns true does it read again and
     * fill the spinner.
     */
    private void loadData() {

        boolean paymentOptionsExist =false;

        paymentOptions = DbHelper.getDbHelperInstance().getPaymentOptions();
        paymentOptionsExist = paymentOptions.size()>0;

        if(!paymentOptionsExist) {
            paymentOptionsExist = Utils.VerifyMasterInfoVersion(true);
        }

        if(paymentOptionsExist) {
            // Read again because the first read may have been empty before VerifyMasterInfoVersion
            // ran.
            paymentOptions = DbHelper.getDbHelperInstance().getPaymentOptions();
            List<String> paymentOptionDescriptions = new ArrayList<String>();
            for (int i = 0; i < paymentOptions.size(); i++) {
                paymentOptionDescriptions.add(paymentOptions.get(i).desc);
            }

            // The unadjusted total is set to zero again once options have loaded. amountChanged and
            // removePayment add to it from then on.
            unAdjustedAmt = 0.0;


            final ArrayAdapter<String> pymtOptionsDropdownAdapter = new ArrayAdapter<String>(caller, R.layout.spinner_layout_smaller_font_lalign, paymentOptionDescriptions);
            pymtOptionsDropdownAdapter.setDropDownViewResource(R.layout.spinner_layout_smaller_font_lalign);

            spPaymentOptions = (Spinner) fragView.findViewById(R.id.spPaymentOptions);
            // Setting the adapter, selecting the first entry and the first fee display are posted
            // to the spinner, because this code runs on the loader thread.
            spPaymentOptions.post(new Runnable() {
                @Override
                public void run() {
                    spPaymentOptions.setAdapter(pymtOptionsDropdownAdapter);
                    spPaymentOptions.setSelection(0);
                    setFeesDisplay();
                }
            });
            // Each selection updates paymentMode and paymentType and then recomputes the fees for
            // the new option.
            spPaymentOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // position indexes paymentOptions directly, because the descriptions were added in
                    // the same order.
                    paymentMode = paymentOptions.get(position).id;
                    DbHelper dbHelper = DbHelper.getDbHelperInstance();
                    paymentType = dbHelper.getPaymentOptionName(paymentMode);
                    setFeesDisplay();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Runs only once the fee view is bound and the spinner has been found. It uses the spinner
     * position as an index into paymentOptions and passes billAmount, the fee type, the flat fee
     * and the fee slabs to pymtEngine.calcFees. Both amounts are shown with an " Rs" suffix.
     */
    private void setFeesDisplay() {
        if(feesAmount != null && spPaymentOptions != null) {
            int selectedPymtOptionPos = spPaymentOptions.getSelectedItemPosition();
            int fType = paymentOptions.get(selectedPymtOptionPos).feeType;
            float fAmt = paymentOptions.get(selectedPymtOptionPos).fees;
            fees = pymtEngine.calcFees(billAmount, fType, fAmt, paymentOptions.get(selectedPymtOptionPos).paymentFeeSlabs);
            String sFees = DataUtils.DoubleFormatted(fees);
            feesAmount.setText(sFees + " Rs");
            transAmount.setText(billAmount + " Rs");
        }
    }

    /**
     * Posts the label update to the TextView, so amountChanged and removePayment can call it from
     * any thread. The text is yellow for any nonzero amount and white only at exactly 0, so -25.0
     * and 25.0 are both yellow.
     */
    private void setUnAdjustedAmt(final Double amtToAdjust) {
        TextView tv_unadj_amt = (TextView) this.fragView.findViewById(R.id.tv_unadj_amt);
        tv_unadj_amt.post(new Runnable() {
            @Override
            public void run() {
                tv_unadj_amt.setText(DataUtils.DoubleFormatted(amtToAdjust));

                // The two-argument getColor with a Theme exists from API 23 (M); older devices use
                // the one-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Double.compare(amtToAdjust, 0) != 0) {
                        tv_unadj_amt.setTextColor(Utils.appContext.getResources().getColor(R.color.yellow, null));
                    } else {
                        tv_unadj_amt.setTextColor(Utils.appContext.getResources().getColor(R.color.colorWhite, null));
                    }
                } else {
                    if (Double.compare(amtToAdjust, 0) != 0) {
                        tv_unadj_amt.setTextColor(Utils.appContext.getResources().getColor(R.color.yellow));
                    } else {
                        tv_unadj_amt.setTextColor(Utils.appContext.getResources().getColor(R.color.colorWhite));
                    }
                }
            }
        });
    }

    /**
     * Returns false if any payer has neither a payerID nor a non-blank phone number. The loop
     * still runs over every row, so other rows get their payerID filled from the unformatted phone
     * number even when the result is false.
     */
    private boolean validatePaymentsSharingInfo() {
        boolean isValid = true;

        for(Payment pymt : mPayments) {
            if(pymt.payerID == null) {
                if(pymt.phoneNumber == null || pymt.phoneNumber.trim().isEmpty()) {
                    isValid = false;
                } else {
                    pymt.payerID = DataUtils.getMobileNumberUnformatted(pymt.phoneNumber);
                }
            }
        }

        return isValid;
    }

    /**
     * The check runs on the UI thread, and onTransInitiation is called before the worker thread
     * starts. The payer list, recipient, event and remarks are then set on the engine before
     * initiatePayment.
     */
    @OnClick(R.id.btn_make_payment)
    public void makePayment() {

        // Every payer must have an ID or a phone number to fill it from
        if (!validatePaymentsSharingInfo()) {
            return;
        }

        pymtEngine.onTransInitiation();

        new Thread() {
            public void run() {

                try {
                    EditText et = (EditText) fragView.findViewById(R.id.txtPaymentRemarks);
                    String paymentRemarks = et.getText().toString();

                    // Fills in missing payer IDs from the phone numbers
                    validatePaymentsSharingInfo();

                    pymtEngine.setPaymentsShared(mPayments);

                    pymtEngine.setPaymentRecipient(paymentRecipient);
                    pymtEngine.setPaymentEvent(paymentEvent);
                    pymtEngine.setPaymentRemarks(paymentRemarks);

                    // Each field comes from this fragment's state. paymentType and paymentMode
                    // stay at their defaults if no spinner selection ever happened.
                    PaymentInfo payInfo = new PaymentInfo();
                    payInfo.caller = caller;
                    payInfo.billAmount = billAmount;
                    payInfo.fees = fees;
                    payInfo.paymentType = paymentType;
                    payInfo.paymentMode = paymentMode;
                    payInfo.isLive = isLive;
                    payInfo.opType = opType;

                    pymtEngine.initiatePayment(payInfo);
                } catch(Exception exp) {
                    exp.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * A new row starts at 0.0, so adding it does not change unAdjustedAmt; the adapter is told
     * about the insert at the last index.
     */
    @OnClick(R.id.imv_add_payment)
    public void addNewPayment() {
        Payment paymentOb = new Payment();
        paymentOb.amount = 0.0;
        mPayments.add(paymentOb);

        int newIndex = mPayments.size()-1;
        mAdapter.notifyItemInserted(newIndex);
    }

    /**
     * Used by onActivityResult to add a row already filled with the picked contact's name and
     * number.
     */
    public void addNewPayment(String name, String phoneNumber) {
        Payment paymentOb = new Payment();
        paymentOb.amount = 0.0;
        paymentOb.fullName = name;
        paymentOb.phoneNumber = phoneNumber;
        mPayments.add(paymentOb);

        int newIndex = mPayments.size()-1;
        mAdapter.notifyItemInserted(newIndex);
    }

    @OnClick(R.id.imv_add_payment_from_contacts)
    public void addFromContacts() {
        Intent intent = new Intent(Utils.appContext, PhoneContacts.class);
        startActivityForResult(intent, SEL_CONTACT_REQ_CODE);
    }

    /**
     * Changes the unadjusted amount by the old amount minus the new one; the adapter has already
     * stored the new one in the Payment. For example, editing 100.0 to 150.0 lowers it by 50.0.
     */
    @Override
    public void amountChanged(int position, Double oldAmount) {
        Payment p = mPayments.get(position);
        Double newAmt = p.amount;

        Double amtChange = oldAmount - newAmt;
        unAdjustedAmt += amtChange;
        setUnAdjustedAmt(unAdjustedAmt);
    }

    /**
     * The removed row's amount goes back into the unadjusted total. For example, removing a 40.0
     * row while the total is 10.0 makes it 50.0.
     */
    @Override
    public void removePayment(int position, Double amount){
        mPayments.remove(position);
        mAdapter.notifyItemRemoved(position);
        unAdjustedAmt += amount;
        setUnAdjustedAmt(unAdjustedAmt);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the "phonenumber" and "name" extras that PhoneContacts sets on its result intent.
        if (requestCode == SEL_CONTACT_REQ_CODE && resultCode == Activity.RESULT_OK) {
            try {
                String phoneNumber = data.getStringExtra("phonenumber");
                String name = data.getStringExtra("name");
                if (phoneNumber != null && name != null) {
                    // A row is added only when both extras are present; the number is unformatted
                    // first, and any exception is dropped.
                    addNewPayment(name , Utils.getMobileNumberUnformatted(phoneNumber));
                }
            } catch (Exception exp) {

            }
        }
    }
}
