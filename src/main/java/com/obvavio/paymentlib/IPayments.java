/*
 * Contract between the payment engine and its host: TRANS_ status codes reported when a
 * transaction ends, the UPI payment mode, key names and values for UPI and PayU results, and
 * callbacks for completion, toast text and the start of a transaction.
 */
package com.obvavio.paymentlib;

import com.obvavio.paymentlib.pymtgtwy.TransResponse;

public interface IPayments
{
	//Error codes
	final static int TRANS_SUCCESS= 0;
	final static int TRANS_FAILED = -1;
	final static int TRANS_PARTIAL= 2;
	final static int TRANS_CANCELLED= 3;
	final static int TRANS_SKIPPED= 4;

	//Payments Mode
	final static int PAYMENT_UPI= 1;
	final static String PAYU_TRANSRESP = "TRANSRESP"; //Returning Transaction response.
	final static String UPI_RESP_STATUS = "Status";
	final static String UPI_RESP_TXNREF = "txnRef";
	final static String UPI_RESP_STATUS_SUCCESS = "SUCCESS";
	final static String UPI_RESP_STATUS_FAILURE = "FAILURE";
	final static String UPI_RESP_APPROVALREFNO = "ApprovalRefNo";

	/**
	 * PaymentEngine passes one of the TRANS_ codes above as responseStatus, together with the
	 * response it built.
	 */
	public void onTransCompleted(TransResponse transResponse, int responseStatus);
	public void	onToastMsg(String message);

	public void	onTransInitiation(String message);
}
