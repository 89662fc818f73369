/*
 * Lists recharge plans for one mobile number and turns taps into payments. The host supplies plans
 * through the constructor or setDataSource. It must call setRechargeDetails and setFeesTextHandle
 * before rows are clicked, because both click handlers read the fee settings and the checkbox
 * handler writes to the fee TextView. Tapping a plan's amount area sets isUnderProcess, computes
 * that amount's fee and runs executeRecharge. executeRecharge fills the shared BookingModule input
 * and starts a payment on a background thread. Ticking checkboxes instead keeps a running total
 * and shows its fee, which getTotalFees returns.
 */
package com.obvavio.cclib.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvavio.cclib.DbHelper;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.aggservices.BookingModule;
import com.obvavio.cclib.aggservices.Constants;
import com.obvavio.cclib.aggservices.OperatorPlan;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.paymentlib.model.PaymentInfo;
import com.obvavio.utilities.BookingInput;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomMobileRechargePlansAdapter extends BaseAdapter
{
	private Context context = null;	
	private List<OperatorPlan> rowItems = null;
	
	private String mobileNumber = null;
	private String rechargeAmountsAsString = null;
	private String opCode = null;
	
	/**
	 * Both stay -1 until setRechargeDetails replaces them.
	 */
	private int paymentMode = -1, feeType = -1;
	private float feeFactor = 0;
	/**
	 * totalRechargeAmount is the sum of the amounts of ticked rows, updated one click at a time by
	 * the checkbox listener. totalFees is the fee for that sum, or 0 when the sum is 0.
	 */
	private Double totalFees = 0D, totalRechargeAmount = 0D;
	
	/**
	 * Once a plan tap sets isUnderProcess, further taps only show a toast until the host calls
	 * setIsUnderProcess(false).
	 */
	private boolean isLive = false, isUnderProcess = false;
	private TextView txtPaymentFees = null;
	
	private List<PaymentFeeSlab> paymentFeeSlabs = null;
	/**
	 * Written from the payment worker thread with whatever initiatePayment returns.
	 */
	private Double utilisedCredit = 0D;
		
	public CustomMobileRechargePlansAdapter(Context context, List<OperatorPlan> plansForMobExt) 
	{
		super();
		
		this.context = context;
		this.rowItems = plansForMobExt;				
	}

	@Override
	public int getCount() 
	{
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// indexOf gives the first position holding an equal plan, so equal plans report the same
		// id.
		return rowItems.indexOf(getItem(position));
	}
	
	public List<OperatorPlan> getDataSource() 
	{
		return rowItems;
	}
	
	public void clear()
	{
		rowItems.clear();
	}
	
	/**
	 * Keeps the list object given to the constructor and replaces its contents with the new plans.
	 */
	public void setDataSource(List<OperatorPlan> plansForMobExt) 
	{
		rowItems.clear();		
		rowItems.addAll(plansForMobExt);
	}
	
	public void sort()
	{
		// Orders plans by ascending amount, using Double.compareTo.
		Collections.sort(rowItems, new Comparator<OperatorPlan>() 
		{
			@Override
			public int compare(OperatorPlan lhs, OperatorPlan rhs) 
			{
				return lhs.amount.compareTo(rhs.amount);
			}
		});
	}
	
	/**
	 * These values are read later by both click handlers and by executeRecharge, so they must be
	 * set before the user taps a row.
	 */
	public void setRechargeDetails(String mobileNumber, String opCode, int paymentMode, int feeType, float feeFactor, 
								   List<PaymentFeeSlab> paymentFeeSlabs, boolean isLive)
	{
		this.mobileNumber = mobileNumber;
		this.opCode = opCode;
		this.paymentMode = paymentMode;
		this.feeType = feeType;
		this.feeFactor = feeFactor;
		this.paymentFeeSlabs = paymentFeeSlabs;
		this.isLive = isLive;
	}
	
	public void setFeesTextHandle(TextView feesTextHandle)
	{
		this.txtPaymentFees = feesTextHandle;
	}
	
	public void setRechargeAmountsAsString(String rechargeAmountsAsString)
	{
		this.rechargeAmountsAsString = rechargeAmountsAsString;
	}
	
	public Double getTotalFees()
	{
		return totalFees;
	}
	
	public void setCreditUtilised(Double amountUtilised)
	{
		utilisedCredit = amountUtilised;
	}
	
	public void setIsUnderProcess(boolean abRechargeBeingExecuted)
	{
		isUnderProcess = abRechargeBeingExecuted;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		// Listeners are attached only when a row view is first inflated. Recycled views keep them
		// and learn their current row from the tags set on every bind.
		if (null == convertView)
		{
			convertView = mInflater.inflate(R.layout.mobile_recharge_plan_list_item,
										     null);
			
			holder = new ViewHolder();
			
			holder.cvPlanAmount = convertView.findViewById(R.id.cvPlanAmount);
			holder.amount = (TextView)convertView.findViewById(R.id.planAmount);
			holder.plan = (TextView)convertView.findViewById(R.id.planDesc);
			holder.validity = (TextView)convertView.findViewById(R.id.planValidity);
			holder.selected = (CheckBox)convertView.findViewById(R.id.chkSelForRecharge);
			
			holder.cvPlanAmount.setOnClickListener
			(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{	
						// if recharge is being done then ignore this event
						if(isUnderProcess)
						{
							IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Recharge under process, please wait");
							return;
						}
						
						isUnderProcess = true;
						
						// Reads the row from the tag set on the latest bind, not from the position
						// when the view was inflated, because a recycled view may now show another
						// plan.
						final int position = Integer.valueOf(v.getTag().toString());
						
						// A tap recharges this one plan's amount and leaves the checkbox running total as it is.
						final Double planAmount = (rowItems.get(position)).amount;
						
						rechargeAmountsAsString = Utils.DoubleDecimalAsNeeded(planAmount);
						 
						// calcFees takes the amount as a string, with the fee type, factor and
						// slabs from setRechargeDetails.
						Double calculatedFees = com.obvavio.cclib.aggservices.Utils.calcFees(String.valueOf(planAmount), 
															   feeType, 
															   feeFactor, 
															   paymentFeeSlabs);
						
						executeRecharge(opCode, Utils.DoubleDecimalAsNeeded(planAmount), calculatedFees);
					}
				}
			);
			
			holder.selected.setOnClickListener
			(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						final int position = Integer.valueOf(v.getTag().toString());
						
						CheckBox chk = (CheckBox)v;
						
						if(chk != null)
						{
							(rowItems.get(position)).isSelected = chk.isChecked();
							
							if(chk.isChecked())
							{
								Double selectedAmt = (rowItems.get(position)).amount;
								// For example, ticking 199 and then 399 makes the total 598, and
								// unticking 199 leaves 399.
								totalRechargeAmount += selectedAmt;
							}
							else
							{	
								Double selectedAmt = (rowItems.get(position)).amount;
								totalRechargeAmount -= selectedAmt;
							}
							
							String feesAsString = "";
							
							// When every ticked row has been unticked, the sum is back at 0, so no
							// fee is computed and "Not Avl" is shown.
							if(totalRechargeAmount.compareTo(0D) == 0)
							{
								totalFees = 0D;
								feesAsString = "Not Avl";
							}
							else
							{
								totalFees = com.obvavio.cclib.aggservices.Utils.calcFees(String.valueOf(totalRechargeAmount), 
										 				   feeType, 
										 				   feeFactor, 
										 				   paymentFeeSlabs);
								
								feesAsString = Utils.DoubleFormatted(totalFees) + " Rs";
							}
							
							// Needs setFeesTextHandle to have been called.
							txtPaymentFees.setText(feesAsString);							
						}
					}
				}
			);
						
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.cvPlanAmount.setTag(position);
		
		OperatorPlan rowItem = rowItems.get(position);
		
		// amount
		holder.amount.setText(Utils.DoubleDecimalAsNeeded(rowItem.amount));
		
		// plan
		holder.plan.setText(rowItem.remark.trim());
		
		// validity
		holder.validity.setText("Validity : " + rowItem.validity);
		
		// selected
		holder.selected.setChecked(rowItem.isSelected);
		// setChecked does not fire the OnClickListener, so rebinding a row leaves the running
		// total unchanged.
		holder.selected.setTag(position);
				
		return convertView;
	}
	
	private class ViewHolder 
	{
		View cvPlanAmount;
		
		TextView amount;	
		TextView plan;
		TextView validity;
		
		CheckBox selected;
	}
	
	private void executeRecharge(final String rechargeOpCode, final String rechargeAmountAsStr, final Double fees)
    {
    	// The progress indicator is shown on the calling thread before the worker starts.
    	IEventsHandlerProgressInd.getEventHandlerInstance().progressBarShow();

    
		Thread thread = new Thread() 
		{
			public void run() 
			{			
				String paymentDesc = DbHelper.getDbHelperInstance().getPaymentOptionName(paymentMode);
				
				// BookingModule holds static fields, so each recharge replaces the shared booking
				// input with a fresh object.
				BookingModule.bookingType = Constants.BOOKING_UTILITIES;
				BookingModule.bookingInput = null;
				BookingModule.bookingInput = new BookingInput();
				
				BookingModule.bookingInput.payerID = MessagesHelper.getMessageInstance().getMyUserName();
				
				BookingModule.bookingInput.number = mobileNumber;
				BookingModule.bookingInput.initiatorMobileNumber = MessagesHelper.getMessageInstance().getMyProfile().phoneNumber;
				BookingModule.bookingInput.paymentAmount = rechargeAmountAsStr;
				BookingModule.bookingInput.opType = Constants.OPERATOR_TYPE_MOBILE;
				BookingModule.bookingInput.opCode = rechargeOpCode;				
				BookingModule.bookingInput.isLive = isLive;
				
				PaymentInfo payInfo = new PaymentInfo();

				// The context given to the constructor must be an Activity, or this cast fails on
				// the worker thread.
				payInfo.caller = (Activity)context;
				payInfo.billAmount = rechargeAmountAsStr;
				payInfo.fees = fees;
				payInfo.paymentType = paymentDesc;
				payInfo.paymentMode = paymentMode;
				payInfo.isLive = BookingModule.bookingInput.isLive;
				payInfo.opType = Constants.OPERATOR_TYPE_MOBILE;
				
				utilisedCredit = Utils.pymtEngine.initiatePayment(payInfo);							
			}
		};
		
		thread.start();
    }	
}
