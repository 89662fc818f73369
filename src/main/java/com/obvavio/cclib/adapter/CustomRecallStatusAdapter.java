/*
 * Lists recall results per member, each row showing the member name, a timestamp and an icon for
 * success, failure or unknown. The adapter works on the caller's list directly. setDataSource,
 * clear and sort modify it in place without refreshing, so notifyDataSetChanged must follow them.
 * getView binds each row from rowItems through a ViewHolder stored in the row's tag.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.cclib.R;
import com.obvavio.cclib.RecallStatusRowItem;
import com.obvavio.cclib.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomRecallStatusAdapter extends BaseAdapter {
	private Context context;
	
	private List<RecallStatusRowItem> rowItems;
	
	private class ViewHolder {
        TextView member_name;
        TextView time;
        ImageView status;
    }
	
	public CustomRecallStatusAdapter(Context context, List<RecallStatusRowItem> rowItems) {
		this.context = context;
		this.rowItems = rowItems;
	}

	@Override
	public int getCount() {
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
	
	public List<RecallStatusRowItem> getDataSource() {
		return rowItems;
	}
	
	public void clear() {
		rowItems.clear();
	}
    
	public void setDataSource(List<RecallStatusRowItem> rowItems) {
		this.rowItems.clear();
		this.rowItems.addAll(rowItems);
	}
	
	/**
	 * Orders rows ascending by member name using its compareTo; Collections.sort is stable, so
	 * members with equal names keep their relative order.
	 */
	public void sort() {
		Collections.sort(rowItems, new Comparator<RecallStatusRowItem>() {
			public int compare(RecallStatusRowItem o1, RecallStatusRowItem o2) {
				return o1.getMember_name().compareTo(o2.getMember_name());
			}
		});
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recall_status_list_item, null);
            holder = new ViewHolder();
            holder.member_name = (TextView) convertView.findViewById(R.id.rsmembername);
            holder.time = (TextView) convertView.findViewById(R.id.rstime);
            holder.status = (ImageView) convertView.findViewById(R.id.rsicon);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecallStatusRowItem item = rowItems.get(position);
        holder.member_name.setText(item.getMember_name());
        
        // Set Status Icon based on recall status (0 = success, 1 = failure)
        if (item.getStatus() == RecallStatusRowItem.STATUS_SUCCESS) {
        	holder.status.setImageResource(R.drawable.tick_mark_blue_circle);
        } else if (item.getStatus() == RecallStatusRowItem.STATUS_FAILED) {
        	holder.status.setImageResource(R.drawable.cross_with_red_circle_v1);
        }
        
        // Set Date/Time against the member
        if (item.getTime() != null) {
	        // Formats as two-digit day, abbreviated month, two-digit year and 24-hour hours and
	        // minutes.
	        holder.time.setText(Utils.DateTimeToString(item.getTime(), "dd-MMM-yy HH:mm"));
        } else { // no Date/Time exists for this member
        	// Clearing the text matters for recycled rows, which would otherwise keep an earlier
        	// member's time.
        	holder.time.setText("");
        	// This runs after the status branch, so a missing time replaces a success or failure
        	// icon with the question mark.
        	holder.status.setImageResource(R.drawable.question_mark_with_circle);
        }
        
        return convertView;
    }
}
