/*
 * Static booking state shared between screens: the booking kind, its input and a bus ticket block
 * key.
 */
package com.obvavio.cclib.aggservices;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavio.utilities.BookingInput;

public class BookingModule
{
    public static int bookingType = -1;
    public static BookingInput bookingInput = null;
    public static String busTktBlockKey = null;
    private static AppCompatActivity caller = null;
}
