package com.obvavio.paymentlib.model;

/**
 * Same shape, and so the same JSON keys, as com.obvavio.cclib.aggservices.UpiBank.
 * id defaults to 0 and name to null until they are assigned.
 */
public class UpiBank
{
    public int id;
    public String name;
}
