/*
 * Holds a card's type code (CC or DC), category, domestic flag and issuing bank.
 */
package com.payu.payuui.SdkuiUtil;

public class CardInfo {

    public static final String TYPE_CREDITCARD = "CC";
    public static final String TYPE_DEBITCARD = "DC";

    public String cardType;
    public String cardCategory;
    public String isDomestic;
    public String issuingBank;
}
