package com.obvavio.paymentlib.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A shared transaction with its shares, sent to and read from the server as JSON. origDueAmt and
 * isChanged are kept on the client only, so they are transient and never sent.
 */
public class PaymentLedgerEntry
{
    public String transID;
    public String initiatedBy;
    public Double transAmt;
    public Date transDate;
    public String pymtReceiver;
    public String transRefEvent;
    public String remarks;
    private List<PaymentShare> paymentShares = new ArrayList<PaymentShare>();

    //Due amount as first shown, for finding the changed dues.
    public transient Double origDueAmt;
    public transient boolean isChanged;

    public void addPaymentShare(PaymentShare paymentShare)
    {
        paymentShares.add(paymentShare);
    }
}
