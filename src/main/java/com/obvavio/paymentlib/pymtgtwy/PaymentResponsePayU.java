/*
 * Plain holder for the fields of a payment gateway response. It has only public mutable fields,
 * with no constructor or logic, so every field is null until something sets it. The amount,
 * additional-charge, discount and fee fields are boxed Double, so they can stay null rather than
 * zero.
 */
package com.obvavio.paymentlib.pymtgtwy;

public class PaymentResponsePayU {
    public String error_code;
    public String key;
    public String txnid;
    public Double amount;
    public Double additional_charges;
    public String productinfo;
    public String firstname;
    public String email;
    public String udf1;
    public String udf2;
    public String udf3;
    public String udf4;
    public String udf5;
    public String field9;
    public String hash;
    public String status;
    public String id;
    public String Error_Message;
    public String unmappedstatus;
    public Double discount;
    public String surl;
    public String mode;
    public String payment_source;
    public String furl;
    public String is_seamless;
    public String issuing_bank;
    public String ibibo_code;
    public String card_type;
    public Double transaction_fee;
    public String addedon;
}
