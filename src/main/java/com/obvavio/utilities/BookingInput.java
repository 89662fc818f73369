/*
 * Mutable holder for one booking request, read by BookingEngine.initiateBooking. Which fields it
 * uses depends on opType.
 */
package com.obvavio.utilities;

public class BookingInput {
    public String orderID;
    public String payerID;
    public String number;
    public String initiatorMobileNumber;
    public int opType;
    public String opCode;
    public String stdCode;
    public String billUnit;
    public String procCycle;
    public String accNumber;
    public String paymentAmount;
    public Double debitedAmount;
    public Double creditUtilised;
    public boolean isLive;
}
