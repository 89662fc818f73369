/*
 * Lists medicines in one of two modes chosen at construction: master list rows with a checkbox, or
 * selected list rows with a remove button. The hosting context must implement IEventsListener,
 * because the constructor casts it, and checkbox and remove taps are passed to it with the row
 * position taken from the view's tag. Checked state is kept in a set of Medicine objects rather
 * than in the views, so a recycled checkbox shows the state of whichever item it is bound to.
 */
package com.obvavio.cclib.heathcare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.cclib.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterMedsToChoose extends BaseAdapter {

	public enum ListSrc {
		SELECTEDLIST, MASTERLIST
	}

	private List<Medicine> rowItems;
	private ListSrc src;
	private Context context;
	private IEventsListener eventsListener;
	/**
	 * Membership depends on Medicine's equals and hashCode.
	 */
	private Set<Medicine> checkedItems = new HashSet<Medicine>();

	public interface IEventsListener {
		public void setSelection(int position);

		public void removeSelection(int position);
	}

	AdapterMedsToChoose(Context context, ListSrc dataSrc, List<Medicine> rowdata) {

		this.context = context;
		// Throws ClassCastException if the context does not implement IEventsListener.
		eventsListener = (IEventsListener) context;
		src = dataSrc;

		rowItems = rowdata;
	}

	@Override
	public int getCount() {
		return rowItems.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}

	// returns the item's index in the list
	@Override
	public long getItemId(int position) {

		// indexOf gives the first equal element, so duplicates share the index of the earliest
		// one.
		return rowItems.indexOf(getItem(position));
	}

	public List<Medicine> getDataSource() {
		return rowItems;
	}

	/**
	 * Replaces the contents in place, so the list given to the constructor changes too; passing
	 * that same list empties it, since it is cleared before the copy.
	 */
	public void setDataSource(List<Medicine> newDataSrc) {
		rowItems.clear();
		rowItems.addAll(newDataSrc);
	}

	public void remove(Medicine itm) {

		rowItems.remove(itm);
	}

	/* private view holder class */
	private class ViewHolder {

		TextView medName;
		CheckBox chkMed;
		ImageView removeSel;

		EditText quantity;
		TextView medCompany;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Medicine cur_obj = rowItems.get(position);

		if (convertView == null) {

			// master list items have a checkbox, selected list items a remove button
			if (src == ListSrc.MASTERLIST)
				convertView = mInflater.inflate(R.layout.pharma_choose_list_item, null);
			else
				convertView = mInflater.inflate(R.layout.pharma_list_item, null);

			holder = new ViewHolder();
			holder.medName = (TextView) convertView.findViewById(R.id.medName);
			holder.medCompany = (TextView) convertView.findViewById(R.id.medCompany);

			if (src == ListSrc.SELECTEDLIST) {
				holder.quantity = (EditText) convertView.findViewById(R.id.quantity);
				holder.removeSel = (ImageView) convertView.findViewById(R.id.remMed);
				holder.removeSel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Integer pos = (Integer) v.getTag();
						eventsListener.removeSelection(pos);
					}
				});
			} else {
				holder.chkMed = (CheckBox) convertView.findViewById(R.id.chkMed);
				holder.chkMed.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Integer pos = (Integer) v.getTag();
						// By the time the click listener runs, the checkbox has already toggled,
						// so isChecked gives the new state.
						if (((CheckBox) v).isChecked())
							checkedItems.add(rowItems.get(pos));
						else
							checkedItems.remove(rowItems.get(pos));
						eventsListener.setSelection(pos);
					}
				});
			}

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Tags and checked state are reset on every bind, because recycled views still carry the
		// values of their previous item.
		if (src == ListSrc.MASTERLIST) {
			holder.chkMed.setTag(position);
			holder.chkMed.setChecked(checkedItems.contains(cur_obj));
		} else
			holder.removeSel.setTag(position);

		holder.medName.setText(cur_obj.name);
		holder.medCompany.setText(cur_obj.company);

		return convertView;
	}
}
