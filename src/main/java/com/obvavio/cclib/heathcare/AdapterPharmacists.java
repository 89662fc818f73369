/*
 * Spinner adapter that shows each Pharmacist's name and rating, drawing the closed spinner and its
 * drop-down rows with one layout.
 */
package com.obvavio.cclib.heathcare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;

import java.util.List;

public class AdapterPharmacists extends ArrayAdapter<String> {

	private Context context;
	private List<Pharmacist> rowItems;

	/**
	 * objects is a raw List that must hold Pharmacist items. ArrayAdapter uses it for the count,
	 * and it is kept as rowItems for binding.
	 */
	public AdapterPharmacists(Context context, int txtViewResourceId, List objects) {
		super(context, txtViewResourceId, objects);

		this.context = context;
		this.rowItems = objects;
	}

	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getCustomView(position, cnvtView, prnt);
	}

	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getCustomView(pos, cnvtView, prnt);
	}

	/**
	 * Each call inflates a new row, passing parent only for layout parameters without attaching to
	 * it, so nothing carries over from convertView. The rating block is hidden for one fixed user
	 * name, matched ignoring case, and is filled only when ratingValue is non-null.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mySpinner = inflater.inflate(R.layout.spinner_pharmacists, parent, false);

		TextView txtPharmaName = (TextView) mySpinner.findViewById(R.id.txtPharmaName);

		Pharmacist item = rowItems.get(position);
		txtPharmaName.setText(item.name);

		LinearLayout ratingLayout = (LinearLayout) mySpinner .findViewById(R.id.lytRating);

		// the service's own account shows no rating
		if (item.userName.equalsIgnoreCase("5550100123"))
			ratingLayout.setVisibility(View.GONE);
		else if (item.ratingValue != null)
			Utils.setRating(ratingLayout, item.ratingValue, String .valueOf(item.ratingCount), true);

		return mySpinner;
	}
}
