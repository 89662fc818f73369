package com.obvavio.paymentlib.model;

import java.util.List;

/**
 * What one friend owes, as read from the server's JSON: the total and the ledger entries it is
 * made of.
 */
public class PaymentDueFromFriends
{
    public String payeeID;
    public String payeeName;
    public String phoneNumber;
    public Double totalDueAmt;
    public List<PaymentLedgerEntry> duesDetailsList;
}
