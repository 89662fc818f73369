/*
 * Holds one medicine's id, name, company, quantity text and two flags.
 */
package com.obvavio.cclib.heathcare;

public class Medicine {

    public int id;
    public String name, company;
    public boolean isSelected, needsPrescp;
    public String quantity;
}
