/*
 * Collects shared integer codes and string keys. WebCalls uses most of the string tags as HTTP
 * request header names and sends some of the OPERATOR_TYPE_ codes as the value of the optype
 * header, so each spelling and number must match what the server expects.
 */
package com.obvavio.utilities.utils;

/**
 * Class to hold constants which will be used in the app
 *
 */
public class Constants {
	/**
	 * Operator-type codes are not contiguous: 6 to 10 are unassigned, and the SMS alert type sits
	 * at 11.
	 */
	public static final int OPERATOR_TYPE_BOTH = 0;
	public static final int OPERATOR_TYPE_MOBILE = 1;
	public static final int OPERATOR_TYPE_DTH = 2;
	public static final int OPERATOR_TYPE_MOBILE_POSTPAID = 3;
	public static final int OPERATOR_TYPE_ELEC = 4;
	public static final int OPERATOR_TYPE_LL = 5;
	public static final int OPERATOR_TYPE_SMS_ALERT = 11;
	
	public static final String USRNAME_TAG = "username";
	public static final String PAYMENT_MODE_TAG = "pymt";
	public static final String DEBITED_AMOUNT_TAG = "debitamt";
	public static final String RECHARGE_AMOUNT_TAG = "amount";
	public static final String RECHARGE_RANDOM_KEY_TAG = "randomkey";
	/**
	 * Two live flags with different header names: islive is sent by the recharge and bill methods,
	 * lv by the payment-initiation request, so the two must not be swapped.
	 */
	public static final String RECHARGE_IS_LIVE_TAG = "islive";
	public static final String RECHARGE_TRANS_ISLIVE_TAG = "lv";
	public static final String RECHARGE_ORDER_ID_TAG = "orderid";
	public static final String RECHARGE_OP_CODE_TAG = "opcode";
	public static final String RECHARGE_OP_TYPE_TAG = "optype";
	public static final String CREDIT_UTILISED_TAG = "credit";
	public static final String PHONE_NUM_TAG = "phonenumber";
	public static final String ATTACHMENT_MSG_DELIMITER = ":::";
	public static final String ALERT_REQ_ID = "id";
	
	public static final String PYMT_INITIATOR_PHONE_NUM_TAG = "initpno";
	public static final String BILL_UNIT_TAG = "bu";
	public static final String PROC_CYCLE_TAG = "pc";
	public static final String STD_CODE_TAG = "std";
	public static final String ACC_NUM_TAG = "ac";
	/**
	 * CLIENT_AUTH_KEY_TAG is the header name and CLIENT_CONN_AUTH_KEY the value sent with it;
	 * ExecutePostServlet attaches this pair to every request it makes.
	 */
	public static final String CLIENT_AUTH_KEY_TAG = "clkey";
	
	public static final String CLIENT_CONN_AUTH_KEY = "CLIENT_CONN_AUTH_KEY_PLACEHOLDER";
}
