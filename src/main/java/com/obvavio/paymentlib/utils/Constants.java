/*
 * Collects the string keys, request codes and server endpoints shared across the library. Each
 * endpoint URL is a compile-time constant built from the host, the port and a servlet path, so
 * changing the host or port here changes every URL below.
 */
package com.obvavio.paymentlib.utils;

public class Constants {
    public static final String WALLPAPER_DEFAULT = "default";
    public static final String SCR_TYPE_NORMAL = "NormalScreen";
    public static final String SCR_TYPE_DIALOG = "Dialog";
    public static final String SCR_TYPE_NOACTIONBAR = "NoActionBar";
    public static final String RECHARGE_OP_CODE_TAG = "opcode";
    public static final String RECHARGE_OP_TYPE_TAG = "optype";
    public static final String RECHARGE_AMOUNT_TAG = "amount";
    public static final String RECHARGE_ORDER_ID_TAG = "orderid";
    public static final String RECHARGE_IS_LIVE_TAG = "islive";
    public static final String USRNAME_TAG = "username";
    public static final String PHONE_NUM_TAG = "phonenumber";
    public static final String DISPLAYNAME_TAG = "name";
    public static final String CREDIT_UTILISED_TAG = "credit";
    public static final String DEBITED_AMOUNT_TAG = "debitamt";
    public static final String PYMT_INITIATOR_PHONE_NUM_TAG = "initpno";
    /**
     * Separator between dial code and number; getMobileNumberUnformatted splits on it and keeps
     * only the segment right after its first occurrence.
     */
    public static final String DIALCODE_SEP = "-";
    public static final String WEBSERVER_HOST = "paymentserver.example";
    public static final int HTTPS_PORT_WEB_SERVER = 8091;
    /**
     * Joins the scheme, the host, the int port and the servlet context path into one prefix, and
     * each URL constant below appends "/" plus its servlet name. The port becomes its decimal text
     * through string concatenation.
     */
    public static final String baseUrl = "https://" + WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER + "/MyServletsForAndroidApps";
    public static final String mobileOperatorInfoServlet = "GetOperatorInfoVersion";
    public static final String mobileOperatorInfoUrl = baseUrl + "/" + mobileOperatorInfoServlet;
    public static final String paymentDueFromFriendsServlet = "GetPaymentDuesFromFriends";
    public static final String paymentDueFromFriendsUrl = baseUrl + "/" + paymentDueFromFriendsServlet;
    public static final String updateSharedPaymentDuesServlet = "UpdateSharedPaymentDues";
    public static final String updateSharedPaymentDuesUrl = baseUrl + "/" + updateSharedPaymentDuesServlet;
    public static final String updateSharedTransactionServlet = "UpdateSharedTransaction";
    public static final String updateSharedTransUrl = baseUrl + "/" + updateSharedTransactionServlet;
    public static final String CLIENT_CONN_AUTH_KEY = "YOUR_CLIENT_AUTH_KEY";
    public static final String CLIENT_AUTH_KEY_TAG = "clkey";
    public static final String ALERT_REQ_ID = "id";

    public static final int REQCODE_UPI = 304;
    /**
     * Keys in default SharedPreferences used by Utils.VerifyMasterInfoVersion. This one holds the
     * last check time as a long in milliseconds. The next two hold int version numbers, which are
     * read as -1 when absent.
     */
    public static final String VERINFO_LAST_CHK_TAG = "plverchk";
    public static final String PAYMENT_OPTIONS_VERSION_KEY = "plpymtoptver";
    public static final String UPI_BANKS_LIST_VERSION_KEY = "plupiver";

    public static final int VERINFO_ALARM_REQCODE = 398567;
    /**
     * Evaluates to 86400; anything scheduling in milliseconds has to multiply it by 1000.
     */
    public static final int VERINFO_CHK_FREQ = 24 * 60 * 60; //in Seconds i.e one day
    public static final int VERINFO_NEXT_CHECK_TILL_NW_UP = 1;

    /**
     * paymentOptionsServlet is declared below but is a constant referenced by qualified name, so
     * this whole expression is a compile-time constant and includes "GetPaymentOptions" rather
     * than a null segment; the same holds for getUpiBankListUrl.
     */
    public static final String getPaymentOptionsUrl = baseUrl + "/" + Constants.paymentOptionsServlet;
    public static final String paymentOptionsServlet = "GetPaymentOptions";
    public static final String getUpiBankListUrl = baseUrl + "/" + Constants.upiBanksListServlet;
    public static final String upiBanksListServlet = "GetUpiBanksList";
}
