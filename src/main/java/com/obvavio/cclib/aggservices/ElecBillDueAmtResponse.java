/*
 * Holds the fields of an electricity bill due-amount reply; the amount is kept as text.
 */
package com.obvavio.cclib.aggservices;

public class ElecBillDueAmtResponse
{
           public String amount;
           public String message;
           public int fees;
           public String number;
           public String provider_id;
           public String status;

}
