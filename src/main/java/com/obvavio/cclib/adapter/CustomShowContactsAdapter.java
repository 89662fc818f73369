/*
 * Shows contacts in a list, each row with a bold name, a phone number and a profile picture, while
 * the designation text and call icon stay hidden. The adapter keeps the caller's list and changes
 * it in place through clear, setDataSource and sort, so whoever else holds that list sees the
 * changes. None of these methods calls notifyDataSetChanged, so the caller must refresh the list
 * afterwards.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obvavio.cclib.ContactRowItem;
import com.obvavio.cclib.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomShowContactsAdapter extends BaseAdapter {
	private Context context;
    private List<ContactRowItem> rowItems;
 
    public CustomShowContactsAdapter(Context context, List<ContactRowItem> items) {
        this.context = context;
        this.rowItems = items;
    }
 
    @Override
    public int getCount() {
        return rowItems.size();
    }
 
    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }
 
    /**
     * This means the essence of a particular item in an array. Since every
     * array in Java starts with 0, this will mean that first item will have ID
     * as 0, seconds ID will be 1 and so on.
     */
    @Override
    public long getItemId(int position) {
        // indexOf uses equals, so an earlier equal item makes this return that earlier index
        // instead of position.
        return rowItems.indexOf(getItem(position));
    }
    
    public List<ContactRowItem> getDataSource() {
    	return rowItems;
    }

    public void clear()
    {
    	rowItems.clear();
    }
    
    public void setDataSource(List<ContactRowItem> dataSource) {
    	// Passing the adapter's own list empties it, because it is cleared before the copy.
    	rowItems.clear();
    	rowItems.addAll(dataSource);
    }
    
    public void sort(){
    	Collections.sort(rowItems, new Comparator<ContactRowItem>() {    		
			@Override
			public int compare(ContactRowItem lhs, ContactRowItem rhs) {
				// Case-sensitive ordering by member_name; a null name on either side throws
				// NullPointerException.
				return lhs.member_name.compareTo(rhs.member_name);
			}
		});
    }
 
    /*private view holder class*/
    private class ViewHolder {
        TextView member_name;
        TextView designation;
        TextView phoneNumber;
        ImageView profile_pic;
        ImageView callIcon;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // View look-ups are cached in the holder once; the bold font and the hidden call icon are
        // set only here, since no bind step changes them.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, null);
            holder = new ViewHolder();
 
            holder.member_name = (TextView) convertView.findViewById(R.id.member_name);
            holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
            holder.designation = (TextView) convertView.findViewById(R.id.designation);
            holder.phoneNumber = (TextView) convertView.findViewById(R.id.phonenumber);
            holder.callIcon    = (ImageView) convertView.findViewById(R.id.call_icon_contact_screen);
            
            holder.member_name.setTypeface(null, Typeface.BOLD); //set to bold font   
            holder.callIcon.setVisibility(View.INVISIBLE); //hide the call icon
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Both views get the current position as a tag on each bind, because a recycled row may
        // now show another contact.
        holder.profile_pic.setTag(position);
        holder.callIcon.setTag(position);
        
        ContactRowItem row_pos = rowItems.get(position);
 
        holder.member_name.setText(row_pos.member_name);
        // Setting null clears any number left by a recycled row when this contact has none.
        if(row_pos.phoneNumber != null)
        	holder.phoneNumber.setText(row_pos.phoneNumber);
        else
        	holder.phoneNumber.setText(null);
        // INVISIBLE hides the designation but keeps its space in the row, unlike GONE.
        holder.designation.setVisibility(View.INVISIBLE);
        // The scale type is set together with the image: a real photo fills and crops, the
        // placeholder is fitted inside, and a recycled row would otherwise keep the previous
        // scale.
        if(row_pos.profile_pic != null) {
        	holder.profile_pic.setImageDrawable(row_pos.profile_pic);
        	holder.profile_pic.setScaleType(ScaleType.CENTER_CROP);
        } else {
        	holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
        	holder.profile_pic.setScaleType(ScaleType.CENTER_INSIDE);
        }
        
        return convertView;
    }
}
