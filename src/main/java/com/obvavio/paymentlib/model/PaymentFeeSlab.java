package com.obvavio.paymentlib.model;

/**
 * Same shape, and so the same JSON keys, as com.obvavio.cclib.aggservices.PaymentFeeSlab.
 * slabStart and slabEnd are int bounds; whether they are inclusive is not fixed here.
 */
public class PaymentFeeSlab
{
    public int paymentID;
    public int slabStart;
    public int slabEnd;
    public float minFee;
    public float maxFee;
}
