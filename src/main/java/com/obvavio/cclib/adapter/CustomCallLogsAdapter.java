/*
 * Adapts a list of call-log rows for an Android list view, newest call first once sort() has run.
 * getView recycles row views through a ViewHolder kept in the view's tag and re-binds name,
 * picture, time, duration and call-type icon on each call. Each row's call button starts an IP
 * call to the user shown in that row. The adapter holds the caller's list itself, so sorting
 * reorders that same list.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.model.CallLogRowItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomCallLogsAdapter extends BaseAdapter {
	
	private Context context;
	private List<CallLogRowItem> rowItems;
	
	public CustomCallLogsAdapter(Context context, List<CallLogRowItem> rowItems)  {
		this.context = context;
		this.rowItems = rowItems;
	}
	
	public void sort() {
		// Reversing the comparator puts the largest callTime first, so the most recent call is at
		// position 0.
		Collections.sort(rowItems,Collections.reverseOrder(new Comparator<CallLogRowItem>() {
		     public int compare(CallLogRowItem o1, CallLogRowItem o2) {
		    	 return o1.callTime.compareTo(o2.callTime); 
		     }
		}));
	}
	
	/*private view holder class*/
	private class ViewHolder {
		ImageView profile_pic;
		TextView member_name;
		TextView callTime;
		TextView callDuration;
		ImageView callStateIcon;
		ImageView callIcon;
	}
	
	public int getCount() {
	    return rowItems.size();
	}

	public Object getItem(int position) {
	    return rowItems.get(position);
	}

	public long getItemId(int position) {
		// indexOf returns the first equal element, so two equal items share the lower index as
		// their id; positions past the end give -1.
		if( position < rowItems.size() ) {
			return rowItems.indexOf(getItem(position));
		} else {
			return -1;
		}	
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
	    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (convertView == null) 
	    {
	        // Inflation and view lookups happen only for new rows; recycled rows take their holder
	        // from the tag set below.
	        convertView = mInflater.inflate(R.layout.call_log_list_item, null);
	        holder = new ViewHolder();
	        holder.member_name = (TextView) convertView.findViewById(R.id.member_name);
	        holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
	        holder.callTime = (TextView) convertView.findViewById(R.id.calltime);
	        holder.callDuration = (TextView) convertView.findViewById(R.id.callduration);
	        
	        holder.callIcon = (ImageView) convertView.findViewById(R.id.call_from_call_log);
	        // The listener is attached once per inflated view, so it cannot capture a position; it
	        // reads the position from the button's tag instead.
	        holder.callIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					// The tag holds the Integer stored at bind time, so after recycling a click
					// dials the row the view currently shows.
					int iPos = Integer.valueOf(clickedView.getTag().toString());
					CallLogRowItem callLog = rowItems.get(iPos);
					MessagesHelper.getMessageInstance().MakeIpCall(callLog.userName, true);
				}
			});
	        
	        holder.callStateIcon = (ImageView) convertView.findViewById(R.id.call_state_call_log);
	        convertView.setTag(holder);
	    } 
	    else
	        holder = (ViewHolder) convertView.getTag();
	   
	    // Tags are reset on every bind, including for recycled views, so they always match the
	    // current position.
	    holder.profile_pic.setTag(position);
	    holder.callIcon.setTag(position);
	    
	    CallLogRowItem callLog = rowItems.get(position);
	    holder.member_name.setText(callLog.member_name);
	    
	    if( callLog.getProfilePictureDrawable() != null ) {
	        holder.profile_pic.setImageDrawable(callLog.getProfilePictureDrawable());
	        holder.profile_pic.setScaleType(ScaleType.CENTER_CROP);
	    } else {
	        // Without a drawable, the blank placeholder is centred inside the frame rather than
	        // cropped like a real photo.
	        holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
	        holder.profile_pic.setScaleType(ScaleType.CENTER_INSIDE);
	    }
	    
	    // Null fields are set to empty text explicitly, so a recycled view never keeps the
	    // previous row's value.
	    if(callLog.callTime != null)
	    	holder.callTime.setText(Utils.DateTimeToString(callLog.callTime, "dd-MMM-yy HH:mm"));
	    else
	    	holder.callTime.setText("");
	    
	    if(callLog.callDuration != null) {
		    // callDuration is treated as seconds, so 3725 is passed to the formatter as 1 h 2 min
		    // 5 s.
		    String duration = Utils.secondsToHMSFormat(callLog.callDuration.longValue());
			holder.callDuration.setText(duration);
	    } else {
	    	holder.callDuration.setText("");
	    }
	    
	    switch (callLog.callType) {
	    case CallLogRowItem.INCOMING_TYPE:
			holder.callStateIcon.setImageResource(R.drawable.ip_phone_call_incoming);
	        break;
	    case CallLogRowItem.OUTGOING_TYPE:
			holder.callStateIcon.setImageResource(R.drawable.ip_phone_call_outgoing);
	    	break;
	    case CallLogRowItem.MISSED_TYPE:
			holder.callStateIcon.setImageResource(R.drawable.ip_phone_call_missed);
	    	break;
	    default:
	    	// Any type other than the three known constants falls back to a neutral phone icon.
	    	holder.callStateIcon.setImageResource(R.drawable.ip_phone_call_dark);
	    	break;
	    }
	    
	    return convertView;
	}
}
