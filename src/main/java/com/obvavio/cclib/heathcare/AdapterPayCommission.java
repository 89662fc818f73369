/*
 * Shows orders in a flat list with order ID, date, quoted price, final bill and commission,
 * reusing rows through a ViewHolderMedOrder kept in each row's tag. sort() orders the same list in
 * place, newest first, as the order adapter does.
 */
package com.obvavio.cclib.heathcare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AdapterPayCommission extends BaseAdapter {
	private Context context;
    /**
     * This may be null; getCount then reports an empty list.
     */
    private List<Prescription> rowItems; 

    AdapterPayCommission(Context context, List<Prescription> _list) {
        this.context = context;
        this.rowItems = _list;
    }
 
    @Override
    public int getCount() {
        return rowItems == null ? 0 : rowItems.size();
    }
 
    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }
 
    /**
     * Returns indexOf of the item, the first index that holds an equal element, so for distinct
     * items it matches position. A position at or past the end gives -1.
     */
    @Override
    public long getItemId(int position) {
        if (position < rowItems.size())
    		return rowItems.indexOf(getItem(position));
    	else
    		return -1;
    }
    
	/**
	 * Sorts in place by orderDateInMs in descending order, newest first, like
	 * AdapterMyMedOrders.sort().
	 */
	public void sort() {
		Collections.sort(rowItems, java.util.Collections
				.reverseOrder(new Comparator<Prescription>() {
					public int compare(Prescription _first, Prescription _last) {
						return _first.orderDateInMs
								.compareTo(_last.orderDateInMs);
					}
				}));
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        LayoutInflater inflater = null;
        Prescription item = null;
        
        // If binding a field fails, the row's fields are cleared. If no row view exists, the
        // failure is rethrown.
        try {
	    	// The inflater is fetched on every call, though it is only used when no row view
	    	// exists yet.
	    	inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			item = rowItems.get(position);
			
			ViewHolderMedOrder holder;
			
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.listitem_med_pay_commsn, null);
	            holder = new ViewHolderMedOrder();
	            
	            holder.orderID = (TextView) convertView .findViewById(R.id.orderID);
	            holder.orderDate = (TextView) convertView.findViewById(R.id.orderDate);
	            holder.quotedprice = (TextView) convertView .findViewById(R.id.lblQuotedPrice);
	            holder.finalprice = (TextView) convertView.findViewById(R.id.lblFinalBill);
	            holder.commssnAmt = (TextView) convertView.findViewById(R.id.lblCommssnAmt);
	            
	            convertView.setTag(holder);
	        } else
	        	holder = (ViewHolderMedOrder) convertView.getTag();
	        
	        holder.orderID.setText(String.valueOf(item.orderID));
	        // Only the date is shown here, with no time of day.
	        holder.orderDate.setText(Utils.DateTimeToString( new Date(item.orderDateInMs), "dd-MMM-yy"));
	        
	        holder.quotedprice.setText(Utils.DoubleFormatted(item.quotedPrice));
			holder.finalprice.setText(Utils.DoubleFormatted(item.finalPrice));
			// The commission amount is shown with a "Rs. " prefix, unlike the two price fields.
			holder.commssnAmt.setText("Rs. " + Utils.DoubleFormatted(item.commssnAmt));
        } catch (Exception e) {
        	// The failure is rethrown when there is no holder to clear, for example when it came
        	// before setTag on a freshly inflated row.
        	if (convertView == null || !(convertView.getTag() instanceof ViewHolderMedOrder))
        		throw new RuntimeException(e);
        	ViewHolderMedOrder holder = (ViewHolderMedOrder) convertView.getTag();
        	// The order ID is kept whenever the item was fetched before the failure.
        	holder.orderID.setText(item == null ? "" : String.valueOf(item.orderID));
        	holder.orderDate.setText("");
        	holder.quotedprice.setText("");
        	holder.finalprice.setText("");
        	holder.commssnAmt.setText("");
        }
    	
        return convertView;
    }
}
