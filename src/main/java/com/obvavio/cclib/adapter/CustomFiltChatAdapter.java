/*
 * Adapts filtered chat profiles for an Android list view, showing picture, name and a lock marker
 * per row. Taps on a row's contact area are forwarded by position to the host, which must be the
 * Context passed in and must implement EventsListener. The list given to the constructor is held
 * directly, and add, remove, setDataSource and sortByName all change that same list in place. Rows
 * are recycled through a ViewHolder kept in the view's tag.
 */
package com.obvavio.cclib.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obvavio.cclib.FilteredChatProfile;
import com.obvavio.cclib.R;
import com.obvavio.cclib.XMPPConnHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomFiltChatAdapter extends BaseAdapter {

	public interface EventsListener{
		public void onClickProfile(int position);
	}

	private EventsListener mEventsListener;
	private List<FilteredChatProfile> rowItems;
	private boolean isDarkBackground = false;
	private Context context;

	public CustomFiltChatAdapter(Context context, List<FilteredChatProfile> rowItems) {
		this.context = context;
		// The cast fails with ClassCastException when the Context does not implement
		// EventsListener.
		this.mEventsListener = (EventsListener) context;
		this.rowItems = rowItems;
		// The background check runs once here, so a later preference change is not seen by this
		// adapter.
		this.isDarkBackground = isDarkBackground();
	}

	/*private view holder class*/
	private class ViewHolder {
		ImageView profile_pic;
		TextView  member_name;
		View lytContact;
		ImageView gdLock;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, although getItem and the list-changing methods still need a
		// non-null list.
		return rowItems == null ? 0 : rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return rowItems.indexOf(getItem(position));
	}

	public List<FilteredChatProfile> getDataSource() {
	    return this.rowItems;
	}
	
	public void setDataSource(List<FilteredChatProfile> rowItems) {
	    // Clears and refills the existing list rather than swapping the reference, so a caller
	    // holding the original list sees the new contents.
	    this.rowItems.clear();
	    this.rowItems.addAll(rowItems);
	}

	public void add(FilteredChatProfile item) {
		rowItems.add(item);
	}

	public void remove(FilteredChatProfile item) {
		rowItems.remove(item);
	}

	public void sortByName() {
		Collections.sort(rowItems,new Comparator<FilteredChatProfile>() {
			public int compare(FilteredChatProfile fP1, FilteredChatProfile fP2) {
					// Sorts ascending by member name using its natural compareTo order.
					return fP1.getMember_name().compareTo(fP2.getMember_name());
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
	    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Any exception during binding is caught and convertView is returned as it stands, which
		// is null when the failure happens before a new view is inflated.
		try	{
			FilteredChatProfile item = rowItems.get(position);

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.filt_chat_list_item, null);
				holder = new ViewHolder();
				holder.member_name = (TextView) convertView.findViewById(R.id.member_name);
				holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
				holder.gdLock = (ImageView)convertView.findViewById(R.id.gdLock);
				holder.lytContact = convertView.findViewById(R.id.lytContact);
				holder.lytContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the tag set on each bind, so recycled rows
						// report their current position.
						int iPos = (Integer) v.getTag();
						mEventsListener.onClickProfile(iPos);
					}
				});
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.lytContact.setTag(position);

			if( item.getProfilePictureDrawable() != null )
			{
				Drawable profilePic = item.getProfilePictureDrawable();

				if( profilePic != null )
				{
					holder.profile_pic.setImageDrawable(profilePic);
					holder.profile_pic.setScaleType(ScaleType.CENTER_CROP);
				}
			} else {
				holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
				holder.profile_pic.setScaleType(ScaleType.CENTER_INSIDE);
			}

			if(item.getMember_name() != null)
				holder.member_name.setText(item.getMember_name());
			else
				holder.member_name.setText("");

			if(item.isLocked)
				holder.gdLock.setVisibility(View.VISIBLE);
			else
				holder.gdLock.setVisibility(View.INVISIBLE);

		} catch(Exception e) {
		}

		return convertView;
	}

	private boolean isDarkBackground(){
	       // Reads the main-screen background key from the app context's default preferences, with
	       // "none" when unset.
	       String strBgValue = PreferenceManager.getDefaultSharedPreferences(XMPPConnHelper.getXmppConnInstance().appContext).getString("mainscreenbgimagepref", "none");
	       // Only these three background names count as dark, ignoring case; every other value,
	       // including "none", gives false.
	       if ("bluebokeh".equalsIgnoreCase(strBgValue)
	    		   || "dropletsleaf".equalsIgnoreCase(strBgValue)
	    		   || "feather".equalsIgnoreCase(strBgValue))
	           return true;
	       else
	           return false;
	   }
}
