/*
 * Carries the outcome of a transaction: identifiers, the bill and net amounts, mode and type, a
 * live flag, and status and error details. The constructor sets all of them at once, and they stay
 * public and mutable afterwards.
 */
package com.obvavio.paymentlib.pymtgtwy;

public class TransResponse {
    public String orderID;
    public String refID;
    public String billAmount;
    public Double creditUtilised;
    public Double netTransAmt;
    public int paymentMode;
    public String paymentType;
    public boolean isLive;
    public int transStatus;
    public int errorCode;
    public String errorMsg;

    /**
     * Copies each argument into the field of the same name, with no checks or conversion. Several
     * neighbouring parameters share a type (the first three Strings, and transStatus and
     * errorCode), so swapped arguments still compile.
     */
    public TransResponse(String orderID, String refID, String billAmount, Double creditUtilised, Double netTransAmt, int paymentMode, String paymentType, boolean isLive, int transStatus, int errorCode, String errorMsg) {
        this.orderID = orderID;
        this.refID = refID;
        this.billAmount = billAmount;
        this.creditUtilised = creditUtilised;
        this.netTransAmt = netTransAmt;
        this.paymentMode = paymentMode;
        this.paymentType = paymentType;
        this.isLive = isLive;
        this.transStatus = transStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
