/*
 * A payment option with its fee type, base fee and optional fee slabs.
 */
package com.obvavio.cclib.aggservices;

import java.util.List;

public class PaymentOption
{
    public int id;
    public String desc;
    public int feeType;
    public float fees;
    public List<PaymentFeeSlab> paymentFeeSlabs;
}
