package com.obvavio.paymentlib.model;

import java.util.List;

/**
 * Same shape, and so the same JSON keys, as com.obvavio.cclib.aggservices.PaymentOption.
 * paymentFeeSlabs stays null until assigned. fees and feeType are separate from the slabs.
 */
public class PaymentOption
{
    public int id;
    public String desc;
    public int feeType;
    public float fees;
    public List<PaymentFeeSlab> paymentFeeSlabs;
}
