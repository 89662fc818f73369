/*
 * Shows past recharges and bill payments and lets the user repeat one from its row. The repeat
 * button's click handler looks at the row's operator type. It either opens the electricity-bill or
 * DTH screen with the saved account details and closes the current activity, or starts a payment
 * directly through executeRecharge. executeRecharge fills the static BookingModule input and a
 * PaymentInfo on a background thread and hands them to the payment engine. setPaymentType must be
 * called first so fees and payment mode are known, and isUnderProcess blocks further repeats until
 * the host clears it.
 */
package com.obvavio.cclib.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.PayElectricityBill;
import com.obvavio.cclib.R;
import com.obvavio.cclib.RechargeDTH;
import com.obvavio.cclib.XMPPConnHelper;
import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.cclib.aggservices.Utils;
import com.obvavio.cclib.model.RechargeHistoryItem;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomRechargeHistoryAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * Fee and payment settings come together from setPaymentType; until it is called, calcFees and
	 * the payment option lookup receive these defaults.
	 */
	private int feeType = -1;
    private float feeFactor = 0;
    /**
     * Only read and written through its getter and setter; the click handler uses its own locals
     * for the row's number and operator.
     */
    private String mobileNumber = null;
    private String operatorCode = null;
    /**
     * Overwritten on each repeat click with the chosen row's amount.
     */
    private Double rechargeAmount = 0.0;
    /**
     * Receives whatever initiatePayment returns on the worker thread.
     */
    private Double utilisedCredit = 0.0;
    private int paymentMode = -1;
    private List<PaymentFeeSlab> paymentFeeSlabs = null;
    /**
     * Set by the first accepted repeat click and cleared only through setIsUnderProcess, so the
     * host must reset it once a payment ends; otherwise later clicks only show the wait toast.
     */
    private boolean isUnderProcess = false;
	
	private List<RechargeHistoryItem> rowItems;
	
	private class ViewHolder {
        TextView member_name;
        TextView phoneNumber;
        TextView transDate;
        TextView transAmount;
        TextView transStatus;
        View repeatRecharge;   
    }
	
	public CustomRechargeHistoryAdapter(Context context, List<RechargeHistoryItem> rowItems) {
		this.context = context;
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		// The activity is finished after a redirect and passed as the payment caller.
		this.activity = (Activity)this.context;
		this.rowItems = rowItems;
	}

	@Override
	public int getCount() {
		// Only getCount tolerates a null list; the other methods assume one is present.
		if (rowItems == null) return 0;
		
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return rowItems.indexOf(getItem(position));
	}
	
	public List<RechargeHistoryItem> getDataSource() {
		return rowItems;
	}
	
	/**
	 * Clears and refills the held list, which is the caller's own list object, and does not
	 * refresh the view.
	 */
	public void setDataSource(List<RechargeHistoryItem> rowItems) {
		this.rowItems.clear();
		this.rowItems.addAll(rowItems);
	}
	
	public void add(RechargeHistoryItem rowItem) {
		this.rowItems.add(rowItem);
	}
	
	public void remove(RechargeHistoryItem rowItem) {
		rowItems.remove(rowItem);
	}
	
	public void setPaymentType(int feeType, float feeFactor, int paymentMode, List<PaymentFeeSlab> paymentFeeSlabs) {
        this.feeType = feeType;
        this.feeFactor = feeFactor;
        this.paymentMode = paymentMode;
        this.paymentFeeSlabs = paymentFeeSlabs;
    }
	
	public String getMobileNumber() {
        return this.mobileNumber;
    }
    
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
    
    public boolean isUnderProcess() {
    	return this.isUnderProcess;
    }
    
    public void setIsUnderProcess(boolean isUnderProcess) {
        this.isUnderProcess = isUnderProcess;
    }
	
	/**
	 * Sorts newest first: the comparator orders by transaction date ascending and reverseOrder
	 * flips it.
	 */
	public void sort() {
		Collections.sort(rowItems, Collections.reverseOrder(
				new Comparator<RechargeHistoryItem>() {
					public int compare(RechargeHistoryItem o1, RechargeHistoryItem o2) {
						return o1.getTransDate().compareTo(o2.getTransDate());
					}
				}
			));
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        RechargeHistoryItem item = rowItems.get(position);
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mobile_recharge_hist_list_item, null);
            holder = new ViewHolder();
            
            holder.member_name = (TextView) convertView.findViewById(R.id.rechargeName);
            holder.phoneNumber = (TextView) convertView.findViewById(R.id.rechargeNumber);
            holder.transDate = (TextView) convertView.findViewById(R.id.transDate);
            holder.transAmount = (TextView) convertView.findViewById(R.id.transAmount);
            holder.transStatus = (TextView) convertView.findViewById(R.id.transStatus);
            holder.repeatRecharge = convertView.findViewById(R.id.repeatRecharge);
            holder.repeatRecharge.setOnClickListener( new View.OnClickListener() {
                public void onClick( View v ) {
                	// The flag is checked and set before any other work, so repeated taps are
                	// rejected while one payment is being started.
                	if (isUnderProcess) {
                		IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recharge under process, please wait");
                		return;
                	}
                	
                	isUnderProcess = true;
                	
                    // The row position comes from the tag set in getView, because this listener is
                    // created once and then reused by recycled rows.
                    Integer position = Integer.valueOf( v.getTag().toString() );
                	String mobileNumber = rowItems.get(position).getMobileNumber();
                	rechargeAmount = rowItems.get(position).getTransAmount();
                	// Fees are computed from the amount's string form, using the fee settings
                	// given to setPaymentType.
                	Double fees = Utils.calcFees(String.valueOf(rechargeAmount), feeType, feeFactor, paymentFeeSlabs);
                	String operatorCode = rowItems.get(position).getOperatorCode();
                    int operatorType = rowItems.get(position).getOperatorType();
                    
                    // 4 = electricity bill, 2 = DTH
                    if (operatorType == Constants.OPERATOR_TYPE_ELEC) {
                    	Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, PayElectricityBill.class);
	    				// NEW_TASK lets startActivity succeed even if the XMPPConnHelper context
	    				// is not an Activity; the history screen is then finished so the bill
	    				// screen takes its place.
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				intent.putExtra("consnum", mobileNumber);
	    				intent.putExtra("provid", operatorCode);
	    				
	    				XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
	    				
	    				activity.finish();
                    } else if (operatorType == Constants.OPERATOR_TYPE_DTH) {
                    	Intent intent = new Intent(XMPPConnHelper.getXmppConnInstance().appContext, RechargeDTH.class);
	    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				intent.putExtra("dthop", operatorCode);
	    				intent.putExtra("dthacno", mobileNumber);
	    				
	    				XMPPConnHelper.getXmppConnInstance().appContext.startActivity(intent);
	    				
	    				activity.finish();
                    } else {
                    	// Mobile and any other operator types pay directly from here, always with
                    	// isLive set to true.
                    	executeRecharge(operatorCode, mobileNumber, com.obvavio.cclib.Utils.DoubleDecimalAsNeeded(rechargeAmount), fees, operatorType, true);
                    }
                    
                }
            } );
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // An empty member name hides the field so the row has no blank line; the other branch sets
        // VISIBLE explicitly because a recycled row may have been hidden.
        if (item.getMemberName().isEmpty()) {
        	holder.member_name.setVisibility(View.GONE);
        } else {
	        holder.member_name.setVisibility(View.VISIBLE);
	        holder.member_name.setText(item.getMemberName());
        }
        
        holder.phoneNumber.setText(item.getMobileNumber());
        holder.transDate.setText(com.obvavio.cclib.Utils.DateTimeToString(item.getTransDate(), "dd-MMM-yy HH:mm"));
        holder.transAmount.setText(String.valueOf(item.getTransAmount()) + " Rs");
        
        // The status is shown in upper case. Success and failure, matched case-insensitively, get
        // their text styles across the whole string, and any other status is left unstyled.
        SpannableStringBuilder txtSSB = new SpannableStringBuilder(item.getStatus().toUpperCase());
        if (item.getStatus().equalsIgnoreCase("success"))
        	txtSSB.setSpan(new TextAppearanceSpan(context, R.style.paymentStatus_Success), 0, txtSSB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        else if (item.getStatus().equalsIgnoreCase("failure"))
        	txtSSB.setSpan(new TextAppearanceSpan(context, R.style.paymentStatus_Failure), 0, txtSSB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        holder.transStatus.setText(txtSSB);
        
        // The position stored here is what the repeat click handler reads back.
        holder.repeatRecharge.setTag(Integer.valueOf(position));
        
        return convertView;
    }
	
	private void executeRecharge(String operatorCode, String mobileNumber, String amount, Double fees,
			int operatorType, boolean isLive) {
		// The progress bar is shown on the calling thread before the worker starts; this method
		// never hides it.
		IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();
		
		// The parameters are copied into final locals so the anonymous thread can capture them.
		final String opCode = operatorCode;
		final String number = mobileNumber;
		final String rechargeAmount = amount;
		final int opType = operatorType;
		final Double fees1 = fees;
		final boolean isLive1 = isLive;
		
		new Thread() {
			public void run() {
				// The database lookup and the payment start run off the UI thread, so they do not
				// block the list.
				String paymentType = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
				
				// BookingModule holds static state: the booking type and a fresh input are written
				// here for the booking step to read.
				BookingModule.bookingType = Constants.BOOKING_UTILITIES;
			    BookingModule.bookingInput = null;
			    
			    BookingModule.bookingInput = new BookingInput();
				BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
				BookingModule.bookingInput.number = number;
				BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
	    		BookingModule.bookingInput.paymentAmount = rechargeAmount;
	    		BookingModule.bookingInput.opType = opType;
	    		BookingModule.bookingInput.opCode = opCode;
	    		BookingModule.bookingInput.isLive = isLive1;
			        
			    // PaymentInfo repeats the booking input's amount, operator type and live flag, and
			    // adds the fees, the payment mode and the mode's name.
			    PaymentInfo pi = new PaymentInfo();
			    pi.caller = (Activity) context;
			    pi.billAmount = rechargeAmount;
			    pi.fees = fees1;
			    // operator type 3 is a bill payment
			    pi.remarks = (opType == Constants.OPERATOR_TYPE_MOBILE_POSTPAID) == true ? "Payment: " + number : "Recharge: " + number;
			    pi.paymentType = paymentType;
			    pi.paymentMode = paymentMode;
			    pi.isLive = BookingModule.bookingInput.isLive;
			    pi.opType = opType;
			    
			    utilisedCredit = com.obvavio.cclib.Utils.pymtEngine.initiatePayment(pi);
				
			}
		}.start();
	}

}
