/*
 * Runs one booking request on the calling thread. initiateBooking picks a WebCalls service call by
 * the input's opType, then turns the result into a numbered status message and a result code. Both
 * are reported through the IBookingStatus callback given at construction. SMS alert requests
 * report only through onToastMsg, while every other type ends in one onBookingCompleted call.
 */
package com.obvavio.utilities;

import android.content.Context;

import com.obvavio.utilities.utils.Constants;
import com.obvavio.utilities.utils.DataUtils;
import com.obvavio.utilities.utils.Utils;
import com.obvavio.utilities.utils.WebCalls;

import java.util.List;

public class BookingEngine {

    private IBookingStatus bookingStatus = null;

    /**
     * Stores the context in the static Utils.appContext, so it is shared by all instances and the
     * most recently constructed engine's context wins.
     */
    public BookingEngine(Context cnt, IBookingStatus status) {
        Utils.appContext = cnt;
        this.bookingStatus = status;
    }

    /**
     * Dispatches bi by opType, passing the amounts through DataUtils.DoubleDecimalAsNeeded before
     * the call. An unknown opType, an exception from a call, or a null or empty reply each end in
     * onBookingCompleted with just the order ID and BOOKING_FAILED.
     */
    public void initiateBooking(BookingInput bi) {
        List<TransResponse> alTransResponse = null;

        boolean isSMSEnabled = false;
        try {
            switch (bi.opType) {
                case Constants.OPERATOR_TYPE_MOBILE:
                case Constants.OPERATOR_TYPE_MOBILE_POSTPAID:
                    alTransResponse = WebCalls.ExecuteMobileRecharge(bi.payerID,
                            bi.number, bi.orderID, bi.opCode, bi.opType,
                            bi.paymentAmount, DataUtils.DoubleDecimalAsNeeded(bi.debitedAmount),
                            DataUtils.DoubleDecimalAsNeeded(bi.creditUtilised), bi.isLive);
                    break;
                case Constants.OPERATOR_TYPE_DTH:
                    alTransResponse = WebCalls.ExecuteDTHRecharge(bi.payerID,
                            bi.number, bi.orderID, bi.opCode, bi.paymentAmount,
                            DataUtils.DoubleDecimalAsNeeded(bi.debitedAmount),
                            DataUtils.DoubleDecimalAsNeeded(bi.creditUtilised),
                            bi.isLive);
                    break;
                case Constants.OPERATOR_TYPE_LL:
                    alTransResponse = WebCalls.ExecuteLandlineBillPayment(bi.payerID,
                            bi.initiatorMobileNumber, bi.number, bi.orderID, bi.opCode,
                            bi.stdCode, bi.accNumber, bi.paymentAmount,
                            DataUtils.DoubleDecimalAsNeeded(bi.debitedAmount),
                            DataUtils.DoubleDecimalAsNeeded(bi.creditUtilised), bi.isLive);
                    break;
                case Constants.OPERATOR_TYPE_ELEC:
                    alTransResponse = WebCalls.ExecuteElecBillPayment(bi.payerID,
                            bi.initiatorMobileNumber, bi.number, bi.orderID, bi.opCode,
                            bi.billUnit, bi.procCycle, bi.paymentAmount, DataUtils.DoubleDecimalAsNeeded(bi.debitedAmount),
                            DataUtils.DoubleDecimalAsNeeded(bi.creditUtilised), bi.isLive);
                    break;
                case Constants.OPERATOR_TYPE_SMS_ALERT:
                    // A failed SMS alert activation is reported through the toast below
                    try {
                        // Boolean.valueOf turns only the text true, in any case, into true. Any
                        // other reply, or an exception swallowed below, leaves the activation
                        // reported as failed.
                        isSMSEnabled = Boolean.valueOf(WebCalls.AddSmsAlert(bi.payerID, bi.number));
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bi.opType == Constants.OPERATOR_TYPE_SMS_ALERT) {
            if (isSMSEnabled)
                bookingStatus.onToastMsg("SMS Alert is activated.");
            else
                bookingStatus.onToastMsg("SMS Alert activation failed, apologies.\nAmount would be refunded.");
        } else if (alTransResponse != null && alTransResponse.size() > 0) {
            // failedCount counts entries marked failed, plus one if reading the responses throws.
            int failedCount = 0;
            int appIndex = 0, bookingRespLength = 0;
            TransResponse transResponse = null;
            StringBuilder messgeText = new StringBuilder();

            try {
                bookingRespLength = alTransResponse.size();
                for (appIndex = 0; appIndex < bookingRespLength; appIndex++) {
                    transResponse = alTransResponse.get(appIndex);
                    // An operator transaction ID of -1 marks a failed entry, whose line also shows
                    // its remarks. A null ID throws NullPointerException, which is caught below.
                    if (transResponse.getOperatorTransID().equals("-1")) {
                        messgeText.append((appIndex + 1) + ".  " + transResponse.getTransStatus() + " - "
                                + transResponse.getRemarks() + "\n");
                        failedCount++;
                    } else {
                        messgeText.append((appIndex + 1) + ".  " + transResponse.getTransStatus() + "\n");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception stops the loop, keeps the lines written so far and counts one more
                // failure. bookingRespLength is already set by then, so three responses with this
                // as the only failure end as BOOKING_PARTIAL.
                messgeText.append("Recharge Failed");
                failedCount++;
            }

            // Starts as failed: no failures gives success, fewer failures than responses gives
            // partial, and otherwise it stays failed. For example, 1 of 3 failed gives
            // BOOKING_PARTIAL, and 3 of 3 gives BOOKING_FAILED.
            int bookingResultCode = IBookingStatus.BOOKING_FAILED;
            if (failedCount == 0) {
                // With no failures the text holds only statuses. A status containing pending, in
                // any case, withholds the success sentence but still reports BOOKING_SUCCESS.
                if (!messgeText.toString().toLowerCase().contains("pending")) {
                    messgeText.append("\n\nYour transaction is successful.");
                    bookingResultCode = IBookingStatus.BOOKING_SUCCESS;
                } else {
                    bookingResultCode = IBookingStatus.BOOKING_SUCCESS;
                }
            } else if (failedCount < bookingRespLength) {
                bookingResultCode = IBookingStatus.BOOKING_PARTIAL;
            }
            // Joins the order ID and message with three colons. For order A1 with one fully
            // successful entry, this gives A1, the colons, the numbered status line and the
            // success sentence.
            bookingStatus.onBookingCompleted(bi.orderID + ":::" + messgeText.toString(), bookingResultCode);
        } else {
            bookingStatus.onBookingCompleted(bi.orderID, IBookingStatus.BOOKING_FAILED);
        }
    }
}
