package com.obvavio.paymentlib.model;

/**
 * The server's JSON reply when a payment is initiated. success is "FAIL" when it was rejected.
 * orderID, payAmount and creditUtilised come as text and are parsed by the caller.
 */
public class IciciUpiInitResp
{
    public String success;
    public int response;
    public String message;
    public String merchantTranId;
    public String refId;
    public String orderID;
    public String payAmount;
    public String creditUtilised;
}
