/*
 * Shows a list of Payment objects as editable rows (amount, full name, phone, VPA) with a remove
 * icon, and writes every edit straight back into the Payment held in the list passed to the
 * constructor. Each bind detaches the row's old text watchers, fills the fields from the model,
 * then attaches four new watchers tied to that row's position. Changes to the amount and taps on
 * the remove icon go to the hosting fragment through PaymentListListener, with the amount the
 * payment held before the change.
 */
package com.obvavio.paymentlib.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.paymentlib.R;
import com.obvavio.paymentlib.model.Payment;
import com.obvavio.paymentlib.utils.DataUtils;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentHolder> {

    /**
     * Callbacks to the hosting fragment; in both, oldAmount is the Payment's amount before the
     * change or removal.
     */
    public interface PaymentListListener {
        void removePayment(int position, Double oldAmount);
        void amountChanged(int position, Double oldAmount);
    }

    /**
     * Selects which Payment field a PaymentTextWatcher writes to.
     */
    private static final int TYPE_AMOUNT = 0;
    private static final int TYPE_NAME = 1;
    private static final int TYPE_PHONE = 2;
    private static final int TYPE_VPA = 3;

    private Context mContext;
    private ArrayList<Payment> mPayments;
    private PaymentListListener mPaymentListListener;

    /**
     * The fragment is cast to PaymentListListener. If it does not implement it, the cast exception
     * is printed and mPaymentListListener stays null.
     */
    public PaymentAdapter(Context context, Fragment fragment, ArrayList<Payment> Payments) {
        mContext = context;
        mPayments = Payments;
        try {
            mPaymentListListener = (PaymentListListener) fragment;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public PaymentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.payment_item, parent, false);
        return new PaymentHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentHolder holder, int position) {
        Payment cur_payment = mPayments.get(position);
        // The title uses payerID when set, otherwise the 1-based row number; for example a null
        // payerID at position 0 gives "Payment 1".
        String paymentText = "Payment " + (cur_payment.payerID!=null?cur_payment.payerID:(position+1));
        holder.paymentTitle.setText(paymentText);
        // The previous watchers are removed before any setText, otherwise the text set below would
        // be written into the payment they were bound to earlier, and an amount listener call
        // would fire for it.
        holder.amountEditText.removeTextChangedListener(holder.amountWatcher);
        holder.fullNameEditText.removeTextChangedListener(holder.nameWatcher);
        holder.phoneEditText.removeTextChangedListener(holder.phoneWatcher);
        holder.vpaEditText.removeTextChangedListener(holder.vpaWatcher);
        holder.phoneEditText.setText(cur_payment.phoneNumber);
        holder.fullNameEditText.setText(cur_payment.fullName);
        holder.amountEditText.setText(DataUtils.DoubleDecimalAsNeeded(cur_payment.amount));
        holder.vpaEditText.setText(cur_payment.vpa);

        // Each watcher keeps the position this row was bound at; a new set is made on every bind,
        // so a recycled holder never writes to the payment it showed before.
        holder.amountWatcher = new PaymentTextWatcher(position, TYPE_AMOUNT);
        holder.nameWatcher = new PaymentTextWatcher(position, TYPE_NAME);
        holder.phoneWatcher = new PaymentTextWatcher(position, TYPE_PHONE);
        holder.vpaWatcher = new PaymentTextWatcher(position, TYPE_VPA);
        holder.amountEditText.addTextChangedListener(holder.amountWatcher);
        holder.fullNameEditText.addTextChangedListener(holder.nameWatcher);
        holder.phoneEditText.addTextChangedListener(holder.phoneWatcher);
        holder.vpaEditText.addTextChangedListener(holder.vpaWatcher);
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows.
        return mPayments==null?0:mPayments.size();
    }

    public class PaymentHolder extends RecyclerView.ViewHolder {
        EditText amountEditText;
        EditText fullNameEditText;
        EditText phoneEditText;
        ImageView removeButton;
        TextView paymentTitle;
        EditText vpaEditText;
        PaymentTextWatcher amountWatcher;
        PaymentTextWatcher nameWatcher;
        PaymentTextWatcher phoneWatcher;
        PaymentTextWatcher vpaWatcher;

        public PaymentHolder(View itemView) {
            super(itemView);
            amountEditText = (EditText) itemView.findViewById(R.id.edt_amount);
            fullNameEditText = (EditText) itemView.findViewById(R.id.edt_name);
            phoneEditText = (EditText) itemView.findViewById(R.id.edt_phone);
            removeButton = (ImageView) itemView.findViewById(R.id.imv_remove_payment);
            paymentTitle = (TextView) itemView.findViewById(R.id.tv_payment_title);
            vpaEditText = (EditText) itemView.findViewById(R.id.edt_vpa);

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time; NO_POSITION, which can
                    // occur for a row that is being removed or re-laid out, makes the click a
                    // no-op.
                    int cur_position = getAdapterPosition();
                    if (cur_position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The amount is read from the list before the listener acts, so it is the
                    // value being removed.
                    mPaymentListListener.removePayment(cur_position, mPayments.get(cur_position).amount);
                }
            });
        }
    }

    public class PaymentTextWatcher implements TextWatcher {
        private int type;
        private int position;

        public PaymentTextWatcher(int position, int type) {
            this.type = type;
            this.position = position;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every edit, including each keystroke, and writes into the payment at the
            // bound position.
            Payment payment = mPayments.get(position);
            switch (type) {
                case TYPE_AMOUNT:
                    Double oldAmount = payment.amount;
                    Double amountDouble = 0.0;
                    try {
                        // Text that does not parse falls back to 0.0; for example "12.5" stores
                        // 12.5, while "" or "." stores 0.0.
                        amountDouble = Double.valueOf(charSequence.toString());
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    payment.amount = amountDouble;
                    // The listener is called after the model holds the new value, on every amount
                    // edit, even when the parsed value equals oldAmount.
                    mPaymentListListener.amountChanged(position, oldAmount);
                    break;
                // Name, phone and VPA are stored as raw text with no checks.
                case TYPE_NAME:
                    payment.fullName = charSequence.toString();
                    break;
                case TYPE_PHONE:
                    payment.phoneNumber = charSequence.toString();
                    break;
                case TYPE_VPA:
                    payment.vpa = charSequence.toString();
            }
        }

        /**
         * Only onTextChanged is used, so both remaining callbacks are empty.
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
