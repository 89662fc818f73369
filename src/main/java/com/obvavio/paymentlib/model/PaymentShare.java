package com.obvavio.paymentlib.model;

/**
 * One share of a ledger entry as the server reads it (sent as JSON, so the field names are the
 * keys). Note payeeId here, against payeeID in PaymentDueFromFriends.
 */
public class PaymentShare
{
    public String transID;
    public String payeeId;
    public String payeeName;
    public String mobileNumber;
    public Double amtShared;
    public String remarks;
}
