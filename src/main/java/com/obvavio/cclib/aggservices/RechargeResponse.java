/*
 * Recharge result fields. Gson fills phoneNumber from the JSON key "msisdn"; every other field
 * uses its own name as the key.
 */
package com.obvavio.cclib.aggservices;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RechargeResponse
{
    public String operator_code;
    @SerializedName("msisdn")
    @Expose
    public String phoneNumber;
    public String opr_transid;
    public String status;
    public String datetime;
    public Double trans_amount;
    public int operator_type;
}
