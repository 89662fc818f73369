/*
 * A UPI bank entry: numeric id and name.
 */
package com.obvavio.cclib.aggservices;

public class UpiBank
{
    public int id;
    public String name;
}
