package com.obvavio.paymentlib.model;

/**
 * One share of a shared payment: who pays and how much. payerID stays null until it is filled
 * from the phone number.
 */
public class Payment
{
    public String payerID;
    public String fullName;
    public String phoneNumber;
    public String vpa;
    public Double amount;
}
