/*
 * Static helpers that convert dates and doubles to and from display strings, plus a phone-number
 * normaliser. Each call builds a fresh SimpleDateFormat or DecimalFormat, so no formatter state is
 * shared between calls, and output follows the default locale.
 */
package com.obvavio.paymentlib.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {
    /**
     * Returns null instead of throwing when the text does not match dateFormat, so callers must
     * check for null; the ParseException is only printed.
     */
    public static Date StringToDateTime(String dateTimeString, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date;
        try {
            date = formatter.parse(dateTimeString);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The pattern "#.##" rounds to at most two decimals and drops trailing zeros: 12.5 gives
     * "12.5", 12.0 gives "12" and 3.456 gives "3.46".
     */
    public static String DoubleDecimalAsNeeded(Double doubleNum) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return decimalFormat.format(doubleNum);
    }

    /**
     * The pattern "0.00" always prints two decimals: 12.5 gives "12.50" and 7 gives "7.00".
     */
    public static String DoubleFormatted(Double doubleNum) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(doubleNum);
    }

    /**
     * Appends the lower-cased am/pm marker to the 12-hour "hh:mm" text, so 14:05 becomes "02:05pm"
     * when the locale's marker is PM.
     */
    public static String DateTimeToAMPMString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateObj.TIME_FORMAT_HM);
        String time = sdf.format(date);
        SimpleDateFormat amPm = new SimpleDateFormat("aa");
        String amPmString = amPm.format(date);
        time = time + amPmString.toLowerCase();
        return time;
    }

    /**
     * With a hyphen, only the segment after the first one is kept, stripped of non-digits and
     * leading zeros and never trimmed, so "91-98765" gives "98765". Without a hyphen,
     * "+919876543210" becomes "919876543210", and the last 10 digits "9876543210" are kept.
     */
    public static String getMobileNumberUnformatted(String mobileNumber) {
        String phoneNumber;
        if (mobileNumber.contains(Constants.DIALCODE_SEP)) {
            phoneNumber = mobileNumber.split(Constants.DIALCODE_SEP)[1]
                    .replaceAll("[^\\d]", "")
                    .replaceAll("^[0]+", "");
            return phoneNumber;
        } else {
            phoneNumber = mobileNumber.replaceAll("[^\\d]", "").replaceAll("^[0]+", "");
            if (phoneNumber.length() > 10) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
            }
            return phoneNumber;
        }
    }

    /**
     * A null date yields null rather than an exception.
     */
    public static String DateTimeToString(Date date, String dateFormat) {
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            return sdf.format(date);
        }
        return null;
    }
}
