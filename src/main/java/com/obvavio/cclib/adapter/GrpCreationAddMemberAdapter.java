/*
 * Lists the contacts picked while creating a group, each row showing a display name and a remove
 * icon. Contacts are appended with add, and tapping a row's icon removes the entry at that row's
 * position and refreshes the list. The adapter owns its list and takes the inflater from the
 * connection helper's context rather than from a constructor argument.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.cclib.MyContact;
import com.obvavio.cclib.R;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.ArrayList;

public class GrpCreationAddMemberAdapter extends BaseAdapter {
	private ArrayList<MyContact> searchContactsList = new ArrayList<MyContact>();
	
	@Override
	public int getCount() {
		return searchContactsList.size();
	}

	@Override
	public Object getItem(int position) {
		return searchContactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf uses equals, so the same contact added twice reports the earlier index for both
		// rows.
		return searchContactsList.indexOf(searchContactsList.get(position));
	}
	
	public void add(MyContact contact) {
        // No refresh happens here; the caller must call notifyDataSetChanged before the new
        // contact shows.
        searchContactsList.add(contact);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) XMPPConnHelper.getXmppConnInstance().appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
		// A view is reused only if it was built for this same position. Otherwise a new one is
		// inflated, so the remove tag set below always matches the row; the name is set on
		// every bind, as a reused row may now hold another contact.
		if (convertView != null && ((ViewHolder) convertView.getTag()).position == position) {
			holder = (ViewHolder) convertView.getTag();
        } else {
            // Inflating with the parent and false applies the row XML's layout parameters without
            // attaching the view.
            convertView = mInflater.inflate(R.layout.grp_creation_search_item, parent, false);
            holder = new ViewHolder();
            holder.searchItem = (TextView) convertView.findViewById(R.id.txtMemberName);
            holder.position   = position;
            convertView.setTag(holder);
            
            ImageView imgRemove = (ImageView) convertView.findViewById(R.id.imgRemove);
            imgRemove.setTag(position);
            imgRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer posInList = Integer.valueOf(v.getTag().toString());
					// intValue() selects remove(int), which removes by index, whereas the boxed
					// Integer would select remove(Object). Removing index 1 of three shifts the
					// third contact to index 1, and that row then gets a fresh view with a
					// matching tag.
					searchContactsList.remove(posInList.intValue());
					GrpCreationAddMemberAdapter.this.notifyDataSetChanged();
				}
			});
        }
        // add accepts null, and a null entry leaves the name text unset.
        if(searchContactsList.get(position) != null) {
            holder.searchItem.setText(searchContactsList.get(position).displayName);
        }
		
		return convertView;
	}
	
	private class ViewHolder {
        TextView searchItem;
        int position;
    }
}
