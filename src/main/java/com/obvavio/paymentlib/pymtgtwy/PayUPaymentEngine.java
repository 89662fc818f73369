package com.obvavio.paymentlib.pymtgtwy;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.obvavio.paymentlib.IPayments;
import com.obvavio.paymentlib.PaymentEngine;
import com.obvavio.paymentlib.utils.DataUtils;
import com.payu.payuui.PayUGatewayStandIn;

/**
 * Opens the PayU gateway for the amount left to pay, and turns the gateway's result into a
 * TransResponse status for the IPayments listener. The result comes back to the caller's
 * onActivityResult with request code PAYU_REQUEST_CODE, which hands it to OnActivityResult through
 * PaymentEngine.onPayUCallback.
 */
public class PayUPaymentEngine
{
	private static final int PAYU_REQUEST_CODE = 100;

	private Activity caller;
	private IPayments paymentsListener;

	public PayUPaymentEngine(Activity caller, IPayments listener)
	{
		this.caller = caller;
		this.paymentsListener = listener;
	}

	public void initiatePayUPayment(String payerID, String orderID, Double creditUtilised, Double amountToPay, String paymentType, int paymentMode)
	{
		String amount = DataUtils.DoubleDecimalAsNeeded(amountToPay);
		try
		{
			Intent payuIntent = new Intent(caller, PayUGatewayStandIn.class);
			payuIntent.putExtra(PayUGatewayStandIn.EXTRA_TXNID, orderID);
			payuIntent.putExtra(PayUGatewayStandIn.EXTRA_AMOUNT, amount);
			payuIntent.putExtra(PayUGatewayStandIn.EXTRA_PRODUCTINFO, paymentType);
			payuIntent.putExtra(PayUGatewayStandIn.EXTRA_FIRSTNAME, payerID);
			caller.startActivityForResult(payuIntent, PAYU_REQUEST_CODE);
		}
		catch (Exception enc)
		{
			enc.printStackTrace();
			// The gateway could not be opened, so nothing was paid.
			TransResponse transResponse = new TransResponse(orderID, null, amount, creditUtilised, amountToPay, paymentMode, paymentType, false,
					IPayments.TRANS_FAILED, IPayments.TRANS_FAILED, "Payment gateway could not be opened");
			paymentsListener.onTransCompleted(transResponse, transResponse.transStatus);
		}
	}

	/**
	 * Results with another request code are ignored. A "success" status goes through
	 * PaymentEngine.OnUPIPaymentCallback, which also records shared payments; a cancel by the user
	 * (or no result at all) is reported as TRANS_CANCELLED and anything else as TRANS_FAILED.
	 */
	public static void OnActivityResult(int requestCode, int resultCode, Intent data, PaymentEngine engine, TransResponse transResponse)
	{
		if (requestCode != PAYU_REQUEST_CODE)
			return;

		int status = IPayments.TRANS_CANCELLED;
		String errorMsg = "Payment cancelled";
		String payuResponse = (data != null) ? data.getStringExtra(PayUGatewayStandIn.RESULT_PAYU_RESPONSE) : null;
		if (payuResponse != null)
		{
			PaymentResponsePayU response = new Gson().fromJson(payuResponse, PaymentResponsePayU.class);
			if ("success".equalsIgnoreCase(response.status))
			{
				engine.OnUPIPaymentCallback(transResponse.orderID);
				return;
			}
			if (!"userCancelled".equalsIgnoreCase(response.unmappedstatus))
			{
				status = IPayments.TRANS_FAILED;
				errorMsg = "Payment failed";
			}
			if (response.Error_Message != null)
				errorMsg = response.Error_Message;
		}

		transResponse.transStatus = status;
		transResponse.errorCode = status;
		transResponse.errorMsg = errorMsg;
		engine.getPaymentsListener().onTransCompleted(transResponse, status);
	}
}
