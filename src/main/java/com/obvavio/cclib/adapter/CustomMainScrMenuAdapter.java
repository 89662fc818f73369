/*
 * Supplies the rows of the main screen menu, each with a text and an icon, from a list that
 * callers can read, replace or shrink. The list object given to the constructor stays the backing
 * list: setDataSource refills it and remove deletes from it. Neither method redraws the list by
 * itself.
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

import com.obvavio.cclib.MainScrMenuRowItem;
import com.obvavio.cclib.R;

import java.util.List;

public class CustomMainScrMenuAdapter extends BaseAdapter {

	private Context context;
	private List<MainScrMenuRowItem> menuRowItems;

    public CustomMainScrMenuAdapter(Context context, List<MainScrMenuRowItem> menuRowItems) {
        this.context = context;
        this.menuRowItems = menuRowItems;
    }

	@Override
    public int getCount() {
        return menuRowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuRowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return menuRowItems.indexOf(getItem(position));
    }
    
    /**
     * Returns the live backing list, not a copy, so changes made to it show up in the adapter.
     */
    public List<MainScrMenuRowItem> getDataSource() {
    	return menuRowItems;
    }
    
    /**
     * Clears the backing list and copies the given items into it, keeping the same list object.
     * The argument must not be that same list, since clearing it first would leave the menu empty.
     */
    public void setDataSource(List<MainScrMenuRowItem> menuRowItems) {
    	this.menuRowItems.clear();
    	this.menuRowItems.addAll(menuRowItems);
    }
    
    /**
     * Removes the first item equal to the argument; an item not in the list leaves the list
     * unchanged.
     */
    public void remove(MainScrMenuRowItem rowItemToRemove) {
    	this.menuRowItems.remove(rowItemToRemove);
    }
    
    private class ViewHolder {
        TextView mnuText;
        ImageView mnuIcon;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MainScrMenuRowItem rowItem = (MainScrMenuRowItem) getItem(position);
 
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.main_chat_screen_menu_list_item, null);
            holder = new ViewHolder();
            holder.mnuText = (TextView) convertView.findViewById(R.id.mainScrMnuText);
            holder.mnuIcon = (ImageView) convertView.findViewById(R.id.mainScrMnuIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mnuText.setText(rowItem.getMenuText());
        Drawable obj_drawable = rowItem.getMenuIcon(); 
        // A row without an icon gets the blank profile image, which also replaces any icon left
        // over from the row this view showed before.
        if (obj_drawable != null) {
        	holder.mnuIcon.setImageDrawable(obj_drawable);
        } else {
            holder.mnuIcon.setImageResource(R.drawable.blankprofile_v6_48px);
        }
        return convertView;
    }
}
