/*
 * Pattern strings for SimpleDateFormat. DataUtils uses TIME_FORMAT_HM itself, and its parse and
 * format helpers take any of these as the format argument.
 */
package com.obvavio.paymentlib.utils;

public class DateObj {
    /**
     * TIME_FORMAT
     */
    public static final String TIME_FORMAT_HM = "hh:mm";
    /**
     * DATE_FORMATS
     */
    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_YYYYMMDD = "yyyyMMdd";
    /**
     * Separates hour, minute and second with hyphens. DATE_FORMAT_YMD_HMS2 is the colon variant,
     * and text written with one pattern does not parse with the other.
     */
    public static final String DATE_FORMAT_YMD_HMS = "yyyy-MM-dd HH-mm-ss";
    public static final String DATE_FORMAT_YMD_HMS2 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_DMYY_HMS = "dd-MM-yy HH-mm-ss";
    public static final String DATE_FORMAT_DMY_HMS = "dd-MM-yyyy HH-mm-ss";
    /**
     * Year comes first despite the name, followed by milliseconds and a numeric zone offset from
     * Z, such as +0530.
     */
    public static final String DATE_FORMAT_DMY_HMSZ = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_DDMMYYYY = "dd-MM-yyyy";
    public static final String DATE_FORMAT_DDMMYY = "ddMMyy";
    public static final String DATE_FORMAT_DDMMYY_HMS = "ddMMyyHHmmss";
    /**
     * MMM prints the abbreviated month name of the default locale, so parsing with these patterns
     * expects that locale's month names.
     */
    public static final String DATE_FORMAT_DDMMMYY = "dd-MMM-yy";
    public static final String DATE_FORMAT_DDMMMYYYY = "dd-MMM-yyyy";
    public static final String DATE_FORMAT_DDMMMYY_HM = "dd-MMM-yy HH:mm";
    public static final String DATE_FORMAT_DDMMMYYYY_HM = "dd-MMM-yyyy HH:mm";
}
