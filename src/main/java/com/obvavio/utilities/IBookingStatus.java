/*
 * Callback for booking results; retCode carries one of the four constants declared here.
 */
package com.obvavio.utilities;

public interface IBookingStatus {
    int BOOKING_SUCCESS = 0;
    int BOOKING_FAILED = -1;
    int BOOKING_PARTIAL = 2;
    int BOOKING_CANCELLED = 3;

    void onBookingCompleted(String result, int retCode);

    void onToastMsg(String msg);
}
