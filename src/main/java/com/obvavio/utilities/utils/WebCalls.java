/*
 * Sends the app's payment, recharge, bill and SMS-alert requests to one HTTPS servlet host and
 * returns the replies as text or as TransResponse lists. Each public method asks
 * Utils.getSSLContext for a context and opens a connection to its servlet URL. It wraps the
 * context's socket factory in NoSSLv3SocketFactory, puts every argument into a request header, and
 * hands the connection to ExecutePostServlet, which performs the POST and returns the joined
 * response lines. The recharge and bill methods parse that text with Gson, while the other two
 * return it unchanged. No state is shared between calls: each call opens and closes its own
 * connection, and caught failures become an empty string or null instead of an exception.
 */
package com.obvavio.utilities.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.utilities.TransResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Utilities class to make calls to web server
 * 
 */
public class WebCalls {

	public static final String SERVICE = "of.rechargeapp.example";
	public static final int PORT = 5222;
	public static final int PORT_SSL = 5223;
	public static final int PORT_SIP = 5060;
	/**
	 * Only this exact status lets ExecutePostServlet read the body; any other success code, such
	 * as 204, yields an empty result.
	 */
	public static final int HTTP_CALL_SUCCESS_RET_CODE = 200;
	private static final String WEBSERVER_HOST = "rechargeapp.example";

	// Web Server related variables

	public static final int CONN_TIMEOUT_WEB_SERVER = 60000;
	public static final int CONN_TIMEOUT = 20000;

	/**
	 * Servlet names that the URL builders below append to the base URL. All four recharge and bill
	 * methods post to executeRechargeServlet and differ only in their headers.
	 */
	private static final String initiatePaymentWithIciciServlet = "InitiatePaymentICICI";
	private static final String executeRechargeServlet = "ExecuteRecharge";
	private static final String addSmsAlertPriceDropServlet = "AddSmsAlertPriceDrop";

	private static final int HTTPS_PORT_WEB_SERVER = 8091;

	/**
	 * Joins the scheme, WEBSERVER_HOST, HTTPS_PORT_WEB_SERVER and a fixed context path. The
	 * builders add their own slash before the servlet name, so this value must not end with one.
	 */
	private static String getBaseURLForServlets() {
		return "https://" + WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER
				+ "/MyServletsForAndroidApps";
	}

	private static String getInitiatePaymentWithIciciURL() {
		return getBaseURLForServlets() + "/" + initiatePaymentWithIciciServlet;
	}

	private static String getExecuteRechargeURL() {
		return getBaseURLForServlets() + "/" + executeRechargeServlet;
	}
	
	private static String AddSmsAlertPriceDropURL() {
		return getBaseURLForServlets() + "/" + addSmsAlertPriceDropServlet;
	}

	/**
	 * Method to get chunked streaming size
	 * 
	 * @return
	 */
	private static int getChunkedStreamingSize() {
		// Chunk size in bytes for setChunkedStreamingMode, so any body is streamed in pieces of at
		// most 1024 bytes rather than buffered to compute a Content-Length.
		return 1024;
	}
	
	/**
	 * Performs the POST on a connection whose headers the caller has already set, and returns the
	 * body text or an empty builder. Headers must be set before this call, because getOutputStream
	 * or getInputStream opens the connection, and a later setRequestProperty throws
	 * IllegalStateException, which the catch here discards. The finally block disconnects in every
	 * case, so the connection cannot be reused after this returns.
	 */
	private static StringBuilder ExecutePostServlet(HttpsURLConnection conn, String data) {
		StringBuilder urlDataBuilder = new StringBuilder();
		try {
			conn.setRequestMethod("POST");
			// set connection params
			conn.setRequestProperty("Content-Type", "text/html");
			conn.setRequestProperty(Constants.CLIENT_AUTH_KEY_TAG, Constants.CLIENT_CONN_AUTH_KEY);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			// Chunked mode has to be chosen before the connection opens, and with it no
			// Content-Length header is sent.
			conn.setChunkedStreamingMode(getChunkedStreamingSize());
			// 60000 ms, that is 60 seconds, applies to connecting and separately to each blocking
			// read, so a slow server can hold the calling thread for well over a minute.
			conn.setConnectTimeout(CONN_TIMEOUT_WEB_SERVER);
			conn.setReadTimeout(CONN_TIMEOUT_WEB_SERVER);
			// Asks the server to close the socket after replying, in line with the disconnect in
			// finally.
			conn.setRequestProperty("Connection", "close");

			// Every caller passes null, so parameters travel only as headers; a chunked request
			// always has a body, with null an empty one.
			conn.setDoOutput(true);
			if (data != null) {
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
						conn.getOutputStream(), "UTF-8"));
				wr.write(data);
				wr.close();
			}

			// For a 4xx or 5xx status getInputStream throws IOException, which is printed below
			// and leaves the result empty, so the status check that follows only filters out other
			// codes.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try {
				if (conn.getResponseCode() == HTTP_CALL_SUCCESS_RET_CODE) {
					String line;
					// readLine drops line terminators, so a two-line body "a" and "b" comes back
					// as "ab". JSON still parses, but the line breaks are gone.
					while((line = rd.readLine()) != null) {
						urlDataBuilder.append(line);
					}
				}
			} finally {
				rd.close();
			}
		} catch (IllegalStateException ise) {
		} catch (UnsupportedEncodingException uee) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		// Never null. After a caught failure it is empty or holds only the lines read before the
		// failure, which is why callers test its length rather than test for null.
		return urlDataBuilder;
	}
	
	/**
	 * Sends a payment-initiation request with the user, operator type, payment mode, debited
	 * amount, random key and live flag as headers, and returns the raw reply. The result is an
	 * empty string when no SSL context is available, when the reply is empty or not 200, or on any
	 * exception, since the last catch covers Exception.
	 */
	public static String InitiateTransWithServer(String username, int operatorType, int paymentMode,
			String randomKey, String amount, boolean isTransactionLive) {
		StringBuilder responseDataBuilder = new StringBuilder();
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(getInitiatePaymentWithIciciURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	// Tell the URLConnection to use our SocketFactory
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, username);
            	// Integer and boolean arguments go out as decimal text and "true" or "false".
            	// String arguments such as amount pass through unchanged, so their format is
            	// whatever the caller built.
            	conn.setRequestProperty(Constants.RECHARGE_OP_TYPE_TAG, String.valueOf(operatorType));
            	conn.setRequestProperty(Constants.PAYMENT_MODE_TAG, String.valueOf(paymentMode));
            	conn.setRequestProperty(Constants.DEBITED_AMOUNT_TAG, amount);
            	conn.setRequestProperty(Constants.RECHARGE_RANDOM_KEY_TAG, randomKey);
            	conn.setRequestProperty(Constants.RECHARGE_TRANS_ISLIVE_TAG, String.valueOf(isTransactionLive));
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0)
            		responseDataBuilder.append(response.toString());
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseDataBuilder.toString();
	}
	
	/**
	 * Method to return API response for mobile recharges to server
	 * @param userName
	 * @param phoneNum
	 * @param orderId
	 * @param opCode
	 * @param operatorType
	 * @param rechargeAmount
	 * @param debitAmount
	 * @param creditUtilised
	 * @param isTransactionLive
	 * @return
	 */
	public static List<TransResponse> ExecuteMobileRecharge(String userName, String phoneNum,
			String orderId, String opCode, int operatorType, String rechargeAmount,
			String debitAmount, String creditUtilised, boolean isTransactionLive) {
		// Stays null unless a non-empty body is parsed. So null means one of four things: no SSL
		// context, an empty or non-200 reply, or a caught checked exception. Callers must test for
		// null before iterating.
		List<TransResponse> rechargeApiResponseList = null;
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(getExecuteRechargeURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	// Tell the URLConnection to use our SocketFactory
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, userName);
            	conn.setRequestProperty(Constants.PHONE_NUM_TAG, phoneNum);
            	conn.setRequestProperty(Constants.RECHARGE_ORDER_ID_TAG, orderId);
            	conn.setRequestProperty(Constants.RECHARGE_OP_CODE_TAG, opCode);
            	// operatorType is sent under the optype header, which the other methods fill with an
            	// OPERATOR_TYPE_ constant.
            	conn.setRequestProperty(Constants.RECHARGE_OP_TYPE_TAG, String.valueOf(operatorType));
            	conn.setRequestProperty(Constants.RECHARGE_AMOUNT_TAG, rechargeAmount);
            	conn.setRequestProperty(Constants.DEBITED_AMOUNT_TAG, debitAmount);
            	conn.setRequestProperty(Constants.CREDIT_UTILISED_TAG, creditUtilised);
            	conn.setRequestProperty(Constants.RECHARGE_IS_LIVE_TAG, String.valueOf(isTransactionLive));
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0) {
            		Gson gson = new Gson();
            		// The anonymous TypeToken subclass keeps the generic element type at run time.
            		// Without it, Gson could not know the elements should be TransResponse
            		// objects.
            		Type listTransDataInfo = new TypeToken<ArrayList<TransResponse>>(){}.getType();
            		// A body that is not a JSON array throws Gson's JsonSyntaxException, a runtime
            		// exception none of the catches below handle, so it reaches the caller. A body
            		// of "null" parses to null.
            		rechargeApiResponseList = gson.fromJson(response.toString(), listTransDataInfo);
            	}
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return rechargeApiResponseList;
	}
	
	/**
	 * Method to return API response for DTH recharges to server
	 * @param userName
	 * @param phoneNum
	 * @param orderId
	 * @param opCode
	 * @param rechargeAmount
	 * @param debitAmount
	 * @param creditUtilised
	 * @param isTransactionLive
	 * @return
	 */
	public static List<TransResponse> ExecuteDTHRecharge(String userName, String phoneNum,
			String orderId, String opCode, String rechargeAmount,
			String debitAmount, String creditUtilised, boolean isTransactionLive) {
		// Same contract as ExecuteMobileRecharge: null unless a non-empty reply is parsed, and a
		// parse exception reaches the caller.
		List<TransResponse> rechargeApiResponseList = null;
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(getExecuteRechargeURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	// Tell the URLConnection to use our SocketFactory
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, userName);
            	conn.setRequestProperty(Constants.PHONE_NUM_TAG, phoneNum);
            	conn.setRequestProperty(Constants.RECHARGE_ORDER_ID_TAG, orderId);
            	conn.setRequestProperty(Constants.RECHARGE_OP_CODE_TAG, opCode);
            	// Unlike ExecuteMobileRecharge, the operator type is fixed to OPERATOR_TYPE_DTH
            	// (2) instead of coming from the caller. Apart from that, the headers match one
            	// for one.
            	conn.setRequestProperty(Constants.RECHARGE_OP_TYPE_TAG, String.valueOf(Constants.OPERATOR_TYPE_DTH));
            	conn.setRequestProperty(Constants.RECHARGE_AMOUNT_TAG, rechargeAmount);
            	conn.setRequestProperty(Constants.DEBITED_AMOUNT_TAG, debitAmount);
            	conn.setRequestProperty(Constants.CREDIT_UTILISED_TAG, creditUtilised);
            	conn.setRequestProperty(Constants.RECHARGE_IS_LIVE_TAG, String.valueOf(isTransactionLive));
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0) {
            		Gson gson = new Gson();
            		Type listTransDataInfo = new TypeToken<ArrayList<TransResponse>>(){}.getType();
            		rechargeApiResponseList = gson.fromJson(response.toString(), listTransDataInfo);
            	}
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return rechargeApiResponseList;
	}
	
	/**
	 * Method to return API response for electricty bill payment to server
	 * @param userName
	 * @param initiatorPhoneNum
	 * @param phoneNum
	 * @param orderId
	 * @param opCode
	 * @param billUnit
	 * @param procCycle
	 * @param rechargeAmount
	 * @param debitAmount
	 * @param creditUtilised
	 * @param isTransactionLive
	 * @return
	 */
	public static List<TransResponse> ExecuteElecBillPayment(String userName,
			String initiatorPhoneNum, String phoneNum, String orderId, String opCode,
			String billUnit, String procCycle, String rechargeAmount, String debitAmount,
			String creditUtilised, boolean isTransactionLive) {
		// Null unless a non-empty reply parses into a list, as in the other ExecuteRecharge
		// callers.
		List<TransResponse> rechargeApiResponseList = null;
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(getExecuteRechargeURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	// Tell the URLConnection to use our SocketFactory
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, userName);
            	// Bill payments send the initiating phone under initpno as well as the account
            	// phone under phonenumber.
            	conn.setRequestProperty(Constants.PYMT_INITIATOR_PHONE_NUM_TAG, initiatorPhoneNum);
            	conn.setRequestProperty(Constants.PHONE_NUM_TAG, phoneNum);
            	conn.setRequestProperty(Constants.RECHARGE_ORDER_ID_TAG, orderId);
            	conn.setRequestProperty(Constants.RECHARGE_OP_CODE_TAG, opCode);
            	// Fixed to OPERATOR_TYPE_ELEC (4). Together with the bu and pc headers, this is
            	// what sets the request apart from the DTH request to the same servlet.
            	conn.setRequestProperty(Constants.RECHARGE_OP_TYPE_TAG, String.valueOf(Constants.OPERATOR_TYPE_ELEC));
            	conn.setRequestProperty(Constants.BILL_UNIT_TAG, billUnit);
            	conn.setRequestProperty(Constants.PROC_CYCLE_TAG, procCycle);
            	conn.setRequestProperty(Constants.RECHARGE_AMOUNT_TAG, rechargeAmount);
            	conn.setRequestProperty(Constants.DEBITED_AMOUNT_TAG, debitAmount);
            	conn.setRequestProperty(Constants.CREDIT_UTILISED_TAG, creditUtilised);
            	conn.setRequestProperty(Constants.RECHARGE_IS_LIVE_TAG, String.valueOf(isTransactionLive));
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0) {
            		Gson gson = new Gson();
            		Type listTransDataInfo = new TypeToken<ArrayList<TransResponse>>(){}.getType();
            		rechargeApiResponseList = gson.fromJson(response.toString(), listTransDataInfo);
            	}
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return rechargeApiResponseList;
	}
	
	/**
	 * Method to return API response for landline bill payment to server
	 * @param userName
	 * @param initiatorPhoneNum
	 * @param phoneNum
	 * @param orderId
	 * @param opCode
	 * @param stdCode
	 * @param accNum
	 * @param rechargeAmount
	 * @param debitAmount
	 * @param creditUtilised
	 * @param isTransactionLive
	 * @return
	 */
	public static List<TransResponse> ExecuteLandlineBillPayment(String userName,
			String initiatorPhoneNum, String phoneNum, String orderId, String opCode,
			String stdCode, String accNum, String rechargeAmount, String debitAmount,
			String creditUtilised, boolean isTransactionLive) {
		// Null unless a non-empty reply parses into a list. Malformed JSON reaches the caller as a
		// runtime exception.
		List<TransResponse> rechargeApiResponseList = null;
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(getExecuteRechargeURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	// Tell the URLConnection to use our SocketFactory
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, userName);
            	conn.setRequestProperty(Constants.PYMT_INITIATOR_PHONE_NUM_TAG, initiatorPhoneNum);
            	conn.setRequestProperty(Constants.PHONE_NUM_TAG, phoneNum);
            	conn.setRequestProperty(Constants.RECHARGE_ORDER_ID_TAG, orderId);
            	conn.setRequestProperty(Constants.RECHARGE_OP_CODE_TAG, opCode);
            	// Fixed to OPERATOR_TYPE_LL (5), with the std and ac headers in place of the
            	// electricity bill's bu and pc.
            	conn.setRequestProperty(Constants.RECHARGE_OP_TYPE_TAG, String.valueOf(Constants.OPERATOR_TYPE_LL));
            	conn.setRequestProperty(Constants.STD_CODE_TAG, stdCode);
            	conn.setRequestProperty(Constants.ACC_NUM_TAG, accNum);
            	conn.setRequestProperty(Constants.RECHARGE_AMOUNT_TAG, rechargeAmount);
            	conn.setRequestProperty(Constants.DEBITED_AMOUNT_TAG, debitAmount);
            	conn.setRequestProperty(Constants.CREDIT_UTILISED_TAG, creditUtilised);
            	conn.setRequestProperty(Constants.RECHARGE_IS_LIVE_TAG, String.valueOf(isTransactionLive));
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0) {
            		Gson gson = new Gson();
            		Type listTransDataInfo = new TypeToken<ArrayList<TransResponse>>(){}.getType();
            		rechargeApiResponseList = gson.fromJson(response.toString(), listTransDataInfo);
            	}
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return rechargeApiResponseList;
	}
	
	/**
	 * Method to inititate SMS Alert to server
	 * @param username
	 * @param alertReqId
	 * @return
	 */
	public static String AddSmsAlert(String username, String alertReqId) {
		// Returns the raw reply, or an empty string when there is no SSL context, an empty or
		// non-200 reply, or a caught checked exception. Unlike InitiateTransWithServer, there is
		// no catch for Exception, so a runtime exception thrown before ExecutePostServlet, for
		// example from Utils.getSSLContext, propagates.
		StringBuilder responseDataBuilder = new StringBuilder();
		try {
        	SSLContext sslContext = Utils.getSSLContext();
        	if (sslContext != null) {
        		URL url = new URL(AddSmsAlertPriceDropURL());
        		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            	conn.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
            	// set connection properties
            	conn.setRequestProperty(Constants.USRNAME_TAG, username);
            	// The alert request id travels under the header name id, and this request sends
            	// only this header and the username, plus the client key that ExecutePostServlet
            	// adds.
            	conn.setRequestProperty(Constants.ALERT_REQ_ID, alertReqId);
            	
            	StringBuilder response = ExecutePostServlet(conn, null);
            	if (response.toString().length() > 0)
            		responseDataBuilder.append(response.toString());
        	}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return responseDataBuilder.toString();
	}
}
