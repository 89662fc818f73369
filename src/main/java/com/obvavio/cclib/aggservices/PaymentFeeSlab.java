/*
 * One fee band for a payment option, from slabStart to slabEnd.
 */
package com.obvavio.cclib.aggservices;

public class PaymentFeeSlab
{
    public int paymentID;
    public int slabStart;
    public int slabEnd;
    public float minFee;
    public float maxFee;
}
