package com.obvavio.paymentlib.model;

import android.app.Activity;

/**
 * What PaymentEngine.initiatePayment needs for one payment. billAmount holds the amounts joined
 * with "+", e.g. "100+50", which the engine sums. paymentMode is the payment option id
 * (IPayments.PAYMENT_UPI for UPI) and paymentType its description. upiId may stay null; the
 * engine then uses its default payee address.
 */
public class PaymentInfo
{
    public Activity caller;
    public String billAmount;
    public Double fees;
    public String remarks;
    public String paymentType;
    public int paymentMode;
    public boolean isLive;
    public int opType;
    public String upiId;
}
