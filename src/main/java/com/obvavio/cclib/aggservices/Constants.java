/*
 * Shared constants for the aggregated services: short request and storage key names, operator type
 * codes, recharge status codes, flight search keys and booking kind values. The string values are
 * the wire or storage names, so changing one breaks whatever reads or writes that name.
 */
package com.obvavio.cclib.aggservices;

public class Constants
{
    /**
     * A compile-time constant, so code that branches on it can be stripped at build time.
     */
    public static final boolean ISLIVE = true;

    /**
     * Short key names, kept brief for compact requests or stored data.
     */
    public static final String ALERT_REQ_ID = "id";
    public static final String CARRIER_ID = "cid";
    public static final String MODEOFTRANS_TYPE = "typ";

    public static final String THRESHOLD_PRICE = "prc";   // Either upper limit or lower limit price to compare with quote rate
    public static final String BILL_UNIT_TAG = "bu"; // Either Next Billing Unit, Current Billing Unit or Future Billing Unit
    public static final String PROC_CYCLE_TAG = "pc"; // Quick Processing Cycle or 24hr processing cycle
    public static final String CREDIT_UTILISED_TAG = "credit";
    public static final String PAYMENT_MODE_TAG = "pymt"; // E-Wallet or UPI or Bank Transfer or Card Swipe
    public static final String DEBITED_AMOUNT_TAG = "debitamt";  // If this is -ve, then just paying credit utilised
                                                                  // else paying credit utilised with current bill
    public static final String TRAVEL_DATE = "tvldt";

    // Mobile Recharge Related
    public static final String RECHARGE_ORDER_ID_TAG = "orderid";
    /**
     * Recharge request keys, followed by keys under which each cached list's version is kept, so a
     * list is fetched again only when its version changes.
     */
    public static final String RECHARGE_CUST_ID_TAG = "custid";
    public static final String MOBILE_OP_LIST_VERSION_KEY = "oplistver";
    public static final String DTH_OP_LIST_VERSION_KEY = "dthoplistver";
    public static final String ELEC_SRV_OP_LIST_VERSION_KEY = "elecprovlistver";
    public static final String LANDLINE_OP_LIST_VERSION_KEY = "llopver";
    public static final String CITIES_LIST_VERSION_KEY = "citylistver";
    public static final String CIRCLE_LIST_VERSION_KEY = "circlelistver";
    public static final String USR_DEMOG_LIST_VERSION_KEY = "usrdemover";
    public static final String GMAP_NEARBY_PLACES_VERSION_KEY = "gmapnrbyver";
    public static final String AIRPORTS_LIST_VERSION_KEY = "airver";
    public static final String ENQ_SVC_LIST_VERSION_KEY = "svcver";
    public static final String PAYMENT_OPTIONS_VERSION_KEY = "pymtoptver";
    public static final String UPI_BANKS_LIST_VERSION_KEY = "upiver";
    public static final String PREF_PHARMA_VERSION_KEY = "prefphver";

    /**
     * Operator type codes. The values are not contiguous, so code must compare them by name rather
     * than by range or index.
     */
    public static final int OPERATOR_TYPE_BOTH = 0;
    public static final int OPERATOR_TYPE_MOBILE = 1;
    public static final int OPERATOR_TYPE_DTH = 2;
    public static final int OPERATOR_TYPE_MOBILE_POSTPAID = 3;
    public static final int OPERATOR_TYPE_ELEC = 4;
    public static final int OPERATOR_TYPE_LL = 5;
    public static final int OPERATOR_TYPE_PHARMA_COMMSSN = 8;
    public static final int OPERATOR_TYPE_SMS_ALERT = 11;

    /**
     * Provider id held as a string, matching how provider ids appear in ElecBillDueAmtResponse.
     */
    public static final String ELEC_SVC_PROV_MSEDC_ID = "98";

    public static final String RECHARGE_IS_LIVE_TAG = "islive";
    public static final String RECHARGE_TRANS_ISLIVE_TAG = "lv";
    public static final String RECHARGE_OP_TYPE_TAG = "optype";
    public static final String RECHARGE_OP_CODE_TAG = "opcode";
    public static final String RECHARGE_CIRCLE_CODE_TAG = "circle";
    public static final String RECHARGE_RANDOM_KEY_TAG = "randomkey";

    public static final String RECHARGE_FEE_TYPE_TAG = "feetype";
    public static final String RECHARGE_FEE_FACTOR_TAG = "feefactor";

    // Config related
    public static final String VERINFO_LAST_CHK_TAG = "verchk";
    // 0 if there is no Internet, 1 if infinitely, N > 1 if N times
    public static final int VERINFO_NEXT_CHECK_TILL_NW_UP = 1;
    /**
     * Request code that identifies the version-check alarm, so setting it again replaces the
     * earlier alarm rather than adding one.
     */
    public static final int VERINFO_ALARM_REQCODE = 398535;
    /**
     * In seconds: 24 × 60 × 60 = 86400.
     */
    public static final int VERINFO_CHK_FREQ = 86400;  //24hrs

    /**
     * Joins the parts of a recharge value into one string and splits them again.
     */
    public static final String RECHARGE_SEPARATOR = "::";

    /**
     * Outcome codes: 0 is success and -1 is failure, with 2 and 3 for partial and cancelled.
     */
    public static final int RECHARGE_SUCCESS = 0;
    public static final int RECHARGE_FAILED = -1;
    public static final int RECHARGE_PARTIAL = 2;
    public static final int RECHARGE_CANCELLED = 3;

    // Flight Search Related
    public static final String FLIGHT_TYPE = "type";
    public static final String FLIGHT_ORIGIN = "org";
    public static final String FLIGHT_DEST = "des";
    public static final String FLIGHT_START_DATE = "start";
    public static final String FLIGHT_RETURN_DATE = "return";
    public static final String FLIGHT_ADULT_COUNT = "ad";
    public static final String FLIGHT_KID_COUNT = "kid";
    public static final String FLIGHT_INFANT_COUNT = "inf";
    public static final String FLIGHT_CODE = "fcode";
    public static final String FLIGHT_TKT_CLASS = "cls";
    /**
     * Flight type values are strings, since they are sent as request fields.
     */
    public static final String FLIGHT_TYPE_INTL = "0";
    public static final String FLIGHT_TYPE_DOMESTIC = "100";
    public static final String FLIGHT_CHK_ONLY_REASONABLE_FARES = "rson";

    public static final String SEARCH_CRITERIA = "srch";

    /**
     * Values for BookingModule.bookingType, whose default of -1 equals BOOKING_NA.
     */
    public static final int BOOKING_NA = -1;
    public static final int BOOKING_UTILITIES = 1;
    public static final int BOOKING_BUS = 2;
}
