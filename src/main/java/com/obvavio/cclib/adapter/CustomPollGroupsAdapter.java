/*
 * Shows poll groups as rows of a name plus a profile picture. It reads from the list the caller
 * passed in and keeps that list by reference. setDataSource and remove change that same list in
 * place without refreshing, so notifyDataSetChanged must follow them. getView reuses recycled rows
 * through a ViewHolder and falls back to a blank profile icon when no picture is available.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.cclib.PollGroupRowItem;
import com.obvavio.cclib.R;

import java.util.List;

public class CustomPollGroupsAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<PollGroupRowItem> pollGroupRowItems;
	
	private class ViewHolder {
		TextView grpName;
		ImageView grpProfilePic;
    }
	
	public CustomPollGroupsAdapter(Context context, List<PollGroupRowItem> rowItems) {
		this.context = context;
		this.pollGroupRowItems = rowItems;
	}

	@Override
	public int getCount() {
		return pollGroupRowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return pollGroupRowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf maps the item back to the index of its first equal occurrence.
		return pollGroupRowItems.indexOf(getItem(position));
	}
	
	public List<PollGroupRowItem> getDataSource() {
		return pollGroupRowItems;
	}
	
	/**
	 * Clears and refills the held list, so the list object the caller originally passed changes
	 * too.
	 */
	public void setDataSource(List<PollGroupRowItem> rowItems) {
		pollGroupRowItems.clear();
		pollGroupRowItems.addAll(rowItems);
	}
	
	/**
	 * Removes the first element equal to groupItem, as List.remove(Object) does; nothing changes
	 * if it is absent.
	 */
	public void remove(PollGroupRowItem groupItem) {
		pollGroupRowItems.remove(groupItem);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PollGroupRowItem groupItem = (PollGroupRowItem) getItem(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.poll_groups_list_item, null);
            holder = new ViewHolder();
            holder.grpName = (TextView) convertView.findViewById(R.id.grpName);
            holder.grpProfilePic = (ImageView) convertView.findViewById(R.id.grpProfilePic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.grpName.setText(groupItem.getGroupName());
        
        // Every branch sets both the image and the scale type, so a recycled row never keeps the
        // previous group's picture. A picture is shown only when getProfilePic is non-null and
        // yields a drawable; otherwise the blank placeholder is used, scaled with CENTER_INSIDE
        // instead of CENTER.
        if (groupItem.getProfilePic() != null) {
        	Drawable drawable = groupItem.getProfilePicDrawable();
        	if (drawable != null) {
        		holder.grpProfilePic.setImageDrawable(drawable);
        		holder.grpProfilePic.setScaleType(ImageView.ScaleType.CENTER);
        	} else {
        		holder.grpProfilePic.setImageResource(R.drawable.ic_blank_profile_white);
        		holder.grpProfilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	}
        } else {
        	holder.grpProfilePic.setImageResource(R.drawable.ic_blank_profile_white);
        	holder.grpProfilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        return convertView;
    }
}
