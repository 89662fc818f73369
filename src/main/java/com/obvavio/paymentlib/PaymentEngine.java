/*
 * Drives a payment for one payer: initiatePayment sums a '+'-separated bill, asks the server
 * through WebCalls to open an order, and then either reports the outcome to the IPayments listener
 * or hands the remaining amount to a UPI app chooser or to PayUPaymentEngine. The TransResponse
 * built there is kept in a field and reused by the later callbacks, so OnUPIPaymentCallback and
 * onPayUCallback need initiatePayment to have run first. When shared payments were set, the UPI
 * callback also records them on the server as a ledger from a background thread. calcFees and
 * getFeesDesc work out gateway fees from flat or slab rules, apart from any transaction.
 */
package com.obvavio.paymentlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.obvavio.paymentlib.model.IciciUpiInitResp;
import com.obvavio.paymentlib.model.Payment;
import com.obvavio.paymentlib.model.PaymentFeeSlab;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.paymentlib.model.PaymentLedgerEntry;
import com.obvavio.paymentlib.model.PaymentOption;
import com.obvavio.paymentlib.model.PaymentShare;
import com.obvavio.paymentlib.pymtgtwy.PayUPaymentEngine;
import com.obvavio.paymentlib.pymtgtwy.TransResponse;
import com.obvavio.paymentlib.utils.Constants;
import com.obvavio.paymentlib.utils.DataUtils;
import com.obvavio.paymentlib.utils.Utils;
import com.obvavio.paymentlib.utils.WebCalls;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PaymentEngine
{

	/**
	 * Sent to the server as the payer of each order and recorded as the ledger's initiatedBy.
	 */
	private String payerID = null;		//Payer ID.
	private String mobileNumber = null; //Mobile Number of the payer.
	private IPayments paymentsListener = null;
	private PaymentInfo paymentInfo;
	/**
	 * Result of the latest initiatePayment, replaced on each call; OnUPIPaymentCallback updates it
	 * and onPayUCallback passes it on.
	 */
	private TransResponse transResponse = null;
	/**
	 * Set by initiateSharedPayment or the setter; when non-empty, OnUPIPaymentCallback records
	 * these shares.
	 */
	private ArrayList<Payment> paymentsShared = null;
	/**
	 * One static generator serves every engine for the per-order random key.
	 */
	private static final SecureRandom KEY_RANDOM = new SecureRandom();
	/**
	 * Also stores the context in the static Utils.appContext, which initiateSharedPayment later
	 * reads.
	 */
	public PaymentEngine(Context appContext, String payerID, String payerMobileNum, IPayments payListener)
	{
		//For passing the application context
		Utils.appContext = appContext;
		this.payerID =  payerID;
		this.mobileNumber = payerMobileNum;
		paymentsListener = payListener;
	}


	/**
	 * Leaves Utils.appContext as it was; initiatePayment sets it from the caller activity.
	 */
	public PaymentEngine(String payerID, String payerMobileNum, IPayments payListener)
	{
		this.payerID =  payerID;
		this.mobileNumber = payerMobileNum;
		paymentsListener = payListener;
	}


	/*This is the recipient name who will receive the money.*/
	private String paymentRecipient;
	/*Developer need add amounts in +. Example 100+100+200. The split function will calculate the sum.*/

	/*This is the event the payment is made for.*/
	private String paymentEvent;

	/*These are the remarks of the payment.*/
	private String paymentRemarks;


	public String getPaymentRecipient() {
		return paymentRecipient;
	}

	public void setPaymentRecipient(String paymentRecipient) {
		this.paymentRecipient = paymentRecipient;
	}

	public String getPaymentEvent() {
		return paymentEvent;
	}

	public void setPaymentEvent(String paymentEvent) {
		this.paymentEvent = paymentEvent;
	}

	public String getPaymentRemarks() {
		return paymentRemarks;
	}

	public void setPaymentRemarks(String paymentRemarks) {
		this.paymentRemarks = paymentRemarks;
	}

	public ArrayList<Payment> getPaymentsShared() {
		return paymentsShared;
	}

	public void setPaymentsShared(ArrayList<Payment> paymentsShared) {
		this.paymentsShared = paymentsShared;
	}

	public TransResponse getTransResponse() { return transResponse; }

	public IPayments getPaymentsListener() { return paymentsListener; }

	//Returns the credit applied to the transaction.
	public Double initiatePayment(PaymentInfo payInfo)
    {
    	// Each server outcome is reported through onTransCompleted. An exception, such as a
    	// non-numeric bill part, reaches the catch below, is reported as failed and returns the
    	// credit so far.
    	String amtPgTransfer = null;
    	// Stays 0 until the server reply is parsed, so the early failure returns give 0.
    	Double credit = 0D;
		Double amount = 0.0D;

    	try
		{

			Utils.appContext = payInfo.caller.getApplicationContext();
			// The listener hears of the start before the bill is parsed, so it fires even when
			// parsing later fails.
			this.paymentsListener.onTransInitiation("");
    		paymentInfo = payInfo;
    		//Split and sum the amount.
			String[] amountAsArray= payInfo.billAmount.split("\\+");
			for (String sAmount: amountAsArray) {
				// Example: "100+100+200" gives an amount of 400.
				amount = amount + Double.valueOf(sAmount);
			}
    		//Cost will be 1 Rs when not live, for Testing.
    		Double transAmt = 1D;
    		// Example: live, a bill of 400 and fees of 10 send 410.
    		if(payInfo.isLive)
    			transAmt = amount + payInfo.fees;

			// Replaced by the server's payAmount, the amount still to be collected through a
			// gateway.
			Double transAmt1 = -1D;
    		amtPgTransfer = DataUtils.DoubleDecimalAsNeeded(transAmt);
			String sRespJson;
			// A fresh 16-digit key is drawn for each request.
			sRespJson =  WebCalls.InitiateTransWithServer (payInfo.caller, this.payerID, payInfo.opType, payInfo.paymentMode, this.randomKeyForIcici(), amtPgTransfer, payInfo.isLive);
			IciciUpiInitResp iciciResp;

			if(sRespJson.isEmpty())
			{
				transResponse = new TransResponse("99999", null, amtPgTransfer,0D, amount, payInfo.paymentMode, payInfo.paymentType, payInfo.isLive,
						IPayments.TRANS_FAILED, 0, "Error while processing UPI, please try again");

				paymentsListener.onTransCompleted(transResponse, transResponse.transStatus);
				return 0D;
			}
			Gson gson = new Gson();
			iciciResp = gson.fromJson(sRespJson, IciciUpiInitResp.class);
			Long orderID = -1L;

			try {

				// A FAIL reply ends here with the server's response code and message, before
				// orderID or any amount is parsed.
				if (iciciResp.success.equalsIgnoreCase("FAIL")) {
					transResponse = new TransResponse(iciciResp.merchantTranId, iciciResp.refId, amtPgTransfer, 0D, amount, payInfo.paymentMode, payInfo.paymentType, payInfo.isLive,
							IPayments.TRANS_FAILED, iciciResp.response, iciciResp.message);

					paymentsListener.onTransCompleted(transResponse, transResponse.transStatus);
					return 0D;
				}
				// A non-numeric orderID, payAmount or creditUtilised is reported below as failed
				// with code 5000.
				orderID = Long.valueOf(iciciResp.orderID);

				transAmt1 = Double.valueOf(iciciResp.payAmount);
				credit = Double.valueOf(iciciResp.creditUtilised);

				if (credit.compareTo(0D) > 0)
					this.paymentsListener.onToastMsg("Credit of Rs. " + credit + " is applied.");
			}
			catch (NumberFormatException nfe)
			{
				transResponse = new TransResponse(iciciResp.merchantTranId, iciciResp.refId, amtPgTransfer, credit, amount, payInfo.paymentMode, payInfo.paymentType, payInfo.isLive,
						IPayments.TRANS_FAILED, 5000, nfe.getMessage());

				paymentsListener.onTransCompleted(transResponse, transResponse.transStatus);
				return credit;
			}


    		/*============= if total amount to be paid through payment gateway is Rs.0 then the gateway is skipped. ======== */
			transResponse = new TransResponse(String.valueOf(orderID), iciciResp.refId, amtPgTransfer, credit, transAmt1, payInfo.paymentMode, payInfo.paymentType, payInfo.isLive,
					IPayments.TRANS_CANCELLED, iciciResp.response, iciciResp.message);

			// The response above is prebuilt as cancelled and reused by the later branches. An
			// order ID below 1 or a negative amount, e.g. orderID 0 or payAmount -5, cancels, yet
			// the credit is still returned.
			if(!(orderID >= 1) || !(transAmt1.compareTo(0D)>= 0))
			{
				paymentsListener.onTransCompleted(transResponse, IPayments.TRANS_CANCELLED);
				return credit;
			}

			//Pay the remaining amount through UPI or PayU.
			if(transAmt1.compareTo(0D) > 0 )
			{  if(payInfo.paymentMode == IPayments.PAYMENT_UPI )
				this.initiateUPIPayment(payInfo.caller, transResponse);
			  else
				new PayUPaymentEngine(payInfo.caller, this.paymentsListener).initiatePayUPayment(this.payerID, String.valueOf(orderID),credit, transAmt1, payInfo.paymentType,payInfo.paymentMode);
			}
			else
			{
				// A payAmount of exactly 0 bypasses both gateways; the stored status is switched
				// from CANCELLED so getTransResponse matches what is reported.
				this.transResponse.transStatus = IPayments.TRANS_SKIPPED;
				//This will skip payment  from the gateway and facilitate the payers and shares.
				paymentsListener.onTransCompleted(transResponse, IPayments.TRANS_SKIPPED);
			}

    	}
    	catch (Exception enc)
		{
    		//Other failures are reported to the caller as failed.
			transResponse = new TransResponse("99999", null, amtPgTransfer, credit, amount, payInfo.paymentMode, payInfo.paymentType, payInfo.isLive,
					IPayments.TRANS_FAILED, 0, "Error while processing payment, please try again");

			// Any other exception, including one thrown by a listener callback above, is reported
			// as failed with the bill sum and the credit parsed so far.
			paymentsListener.onTransCompleted(transResponse, transResponse.transStatus);
		}

    	// Reached after the hand-off to UPI or PayU, after a skip, or after the outer catch.
    	return credit;

    }

	public PaymentSharingFrag initiateSharedPayment(ArrayList<Payment> payments)
	{
		// Kept so the UPI success callback can record these shares.
		this.paymentsShared = payments;
		return PaymentSharingFrag.newInstance(Utils.appContext, payments);
	}


	/**
	 * The UPI app's result returns to the caller activity under Constants.REQCODE_UPI, not to this
	 * method.
	 */
	private void initiateUPIPayment(Activity caller, TransResponse transResponse)
	{
		try
		{
			String sCallingUrl;
			// A null UPI ID is replaced by a default payee and written back into paymentInfo, so
			// later calls reuse it.
			if(paymentInfo.upiId == null)
				paymentInfo.upiId = "merchant@icici";
			// The order ID goes in tid and the url, the server refID in tr, URL-encoded remarks in
			// tn, and transResponse.netTransAmt in am.
			sCallingUrl = "upi://pay?pa="+paymentInfo.upiId+"&pn=Merchant&mc=0000&tid="+transResponse.orderID+"&tr="+
					transResponse.refID+"&tn="+Uri.encode(paymentInfo.remarks)+"&am="+transResponse.netTransAmt+
					"&mam=null&cu=INR&url=https://payments.example/orderid="+transResponse.orderID;

			Uri uri = Uri.parse(sCallingUrl);
			Intent upiIntent = new Intent();
			upiIntent.setAction(Intent.ACTION_VIEW);
			upiIntent.setData(uri);
			caller.startActivityForResult(Intent.createChooser(upiIntent,"Pay with..."), Constants.REQCODE_UPI, null);
		}
		catch (Exception enc)
		{
			// Errors here are only printed; this path gives the listener no completion.
			enc.printStackTrace();
		}

	}

	public void updatePaymentInfo (ArrayList<Payment> payments, Double totalAmt)
	{
		PaymentLedgerEntry pymtLedger = new PaymentLedgerEntry();
		// A millisecond timestamp serves as the ledger ID, and each share below carries the same
		// ID, which ties it to this ledger.
		pymtLedger.transID = String.valueOf(System.currentTimeMillis());
		pymtLedger.initiatedBy = this.payerID;
		pymtLedger.transAmt = totalAmt;
		pymtLedger.pymtReceiver =this.paymentRecipient;
		pymtLedger.transRefEvent = this.paymentEvent;
		pymtLedger.remarks =  this.paymentRemarks;

		// An empty list still sends a ledger with no shares.
		for(Payment payment: payments)
		{
			PaymentShare pymtShare = new PaymentShare();
			pymtShare.transID = pymtLedger.transID;
			pymtShare.payeeId = payment.payerID;
			pymtShare.payeeName = payment.fullName;
			pymtShare.mobileNumber = payment.phoneNumber;
			pymtShare.amtShared = payment.amount;
			pymtShare.remarks = "";

			pymtLedger.addPaymentShare(pymtShare);
		}
		//Send the payment ledger to the server.
		WebCalls.UpdateSharedTrans(pymtLedger);
	}


	//Returns 0 if no fees is calculated, else others.
	public double calcFees(String billAmount,int feeType, float fees, List<PaymentFeeSlab> paymentFeeSlabs)
	{
		// Same '+' summing as initiatePayment, e.g. "250+250" gives 500.
		String[] amountAsArray= billAmount.split("\\+");
		double amount = 0;
		double returnAmt = 0D;

		try
		{
			for (String sAmount: amountAsArray)
				amount = amount + Double.valueOf(sAmount);

			// A total of zero or less, a parse error or a fee type other than 1 or 2 gives 0.
			if(Double.compare(amount, 0D) > 0)
			{
				switch (feeType)
				{
					case 1: //Fees is based on slab mechanism
						returnAmt += getSlabBasedFee(amount, fees, paymentFeeSlabs);
						break;
					// Flat fee, e.g. fees 5 gives 5 for any positive bill.
					case 2:
						returnAmt += fees;
						break;
				}
			}

		}
		catch (Exception fex)
		{
			//Invalid amounts give no fee.
		}
		return returnAmt;
	}

	/**
	 * Among slabs with a positive slabEnd, the first in list order whose end is at least the
	 * amount sets the fee, so if unsorted, a wider slab listed first wins. Example: 700 at 1.5% in
	 * a slab ending at 1000 with maxFee 20 and minFee 5 gives 10.5.
	 */
	private double getSlabBasedFee(Double amount, float feePercentage, List<PaymentFeeSlab> paymentFeeSlabs)
	{
		boolean foundSlab = false;
		Double netFee = 0.0;

		float startFee=0f;
		if(paymentFeeSlabs != null) {
			for (PaymentFeeSlab slab : paymentFeeSlabs) {
				// Slabs with slabEnd 0 or less only give startFee, the floor for amounts no slab
				// covers; the last such slab wins.
				if (slab.slabEnd > 0) {
					if (amount.compareTo(Double.valueOf(slab.slabEnd)) <= 0) {
						// A fee above maxFee is capped and left unrounded, since the cap is
						// checked before rounding.
						netFee = amount * feePercentage / 100;
						//Check if it crosses the overall Slab fee, which is max.
						if (netFee.compareTo(Double.valueOf(slab.maxFee)) > 0)
							netFee = (double) slab.maxFee;
						else {
							//Round it to 0.5, i.e.  x.0 or x.5 -- 3.4 = 3.5, 3.566 = 3.5
							netFee = Math.round(netFee * 2) / 2.00;
						}

						//Apply the minimum fee of the slab.
						if (netFee.compareTo(Double.valueOf(slab.minFee)) <= 0)
							netFee = Double.valueOf(slab.minFee);

						foundSlab = true;
						break;
					}
				} else {
					startFee = slab.minFee;
				}
			}
		}

		// With no covering slab, or a null list, the percentage fee is rounded up to a whole unit,
		// with startFee as floor. Examples: 250 at 1.8% gives 4.5, then 5; with startFee 7.5 it
		// gives 8.
		if (!foundSlab)
		{
			netFee = amount * feePercentage / 100;
			if ((netFee.compareTo(Double.valueOf(startFee)) <= 0))
				netFee = Double.valueOf(Math.ceil(startFee));
			else
				netFee = Double.valueOf(Math.ceil(netFee));
		}

    return netFee;
	}


	public String getFeesDesc(String amount, List<PaymentOption> paymentOptions)
	{
		StringBuilder feesDesc= new StringBuilder();
		// A null or empty amount gives an empty string; otherwise a header, then one line per
		// option in list order.
		if(amount != null && amount.length() > 0)
		{
			feesDesc.append("Fees for " + amount + " Rs\n");
			feesDesc.append("----------------------------------------\n\n");

			// calcFees absorbs bad amounts, so an unparsable amount still lists each option with a
			// zero fee.
			for(PaymentOption option: paymentOptions)
				feesDesc.append(option.desc + " : " +  DataUtils.DoubleFormatted(this.calcFees(amount, option.feeType,option.fees, option.paymentFeeSlabs))+ " Rs \n");
		}

		return feesDesc.toString();
	}

	/*This method will be called after successful transaction. */
	public void OnUPIPaymentCallback(String orderID)
	{
		//Record the shared payment in the ledger.
		if(this.paymentsShared != null && paymentsShared.size() > 0)
		{
			// Ledger update and member notice run on their own threads, so success is reported
			// without waiting for them; both read the shared list and transResponse.
			new Thread()
					{
						public void run()
						{
							try {updatePaymentInfo(paymentsShared, transResponse.netTransAmt);}
							catch (Exception ex){ ex.printStackTrace();};
						}
					}.start();

			//Inform the members about the payment.
			new Thread()
			{
				public void run()
				{
					try
					{sendPaymentRequests(paymentsShared);}
					catch (Exception ex){ex.printStackTrace();};
				}
			}.start();
		}

		// Needs the transResponse from initiatePayment; the passed order ID replaces the one set
		// there.
		transResponse.orderID = orderID;
		transResponse.transStatus = IPayments.TRANS_SUCCESS;
		transResponse.errorCode= IPayments.TRANS_SUCCESS;
		paymentsListener.onTransCompleted(transResponse, IPayments.TRANS_SUCCESS);
	}

	public void onPayUCallback(int requestCode, int resultCode, Intent data, PaymentEngine pymtEngine)
	{
		  // Passes the stored transResponse, so initiatePayment must have run; pymtEngine is
		  // forwarded as given.
		  PayUPaymentEngine.OnActivityResult(requestCode, resultCode, data, pymtEngine, this.transResponse);
	}

	public void sendPaymentRequests(ArrayList<Payment> paymentsShared)
	{

	}

	/**
	 * Each call yields 16 decimal digits and keeps leading zeros, so a key may begin with '0'.
	 */
	private String randomKeyForIcici()
	{
		StringBuilder strRan = new StringBuilder(16);
		for (int i = 0; i < 16; i++)
			strRan.append(KEY_RANDOM.nextInt(10));
		return strRan.toString();
	}

	/**
	 * Lets the host signal a transaction start with an empty message, as initiatePayment does.
	 */
	public void onTransInitiation()
	{
		this.paymentsListener.onTransInitiation("");
	}

}
