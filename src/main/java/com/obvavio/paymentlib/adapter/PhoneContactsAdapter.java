/*
 * Shows PhoneContact items in a ListView, with the display name, the contact photo or a
 * blank-profile placeholder, and the phone number. The list passed in is kept by reference,
 * returned by getDataSource and reordered in place by sort.
 */
package com.obvavio.paymentlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvavio.paymentlib.R;
import com.obvavio.paymentlib.model.PhoneContact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneContactsAdapter extends BaseAdapter {
    private Context context;
    private List<PhoneContact> rowItems;

    public PhoneContactsAdapter(Context context, List<PhoneContact> items) {
        this.context = context;
        this.rowItems = items;
    }

    public int getCount() {
        return rowItems.size();
    }

    public Object getItem(int position) {
        return rowItems.get(position);
    }

    /**
     * indexOf returns the first equal element, so the id matches the position unless an earlier
     * element is equal to this one.
     */
    public long getItemId(int position) {
        return rowItems.indexOf(getItem(position));
    }

    public List<PhoneContact> getDataSource(){
        return rowItems;
    }

    /**
     * Sorts the shared list in place by displayName using String.compareTo, which is
     * case-sensitive; for example "Zoe" comes before "adam" because uppercase letters sort first.
     */
    public void sort() {
        Collections.sort(rowItems, new Comparator<PhoneContact>() {
            @Override
            public int compare(PhoneContact c1, PhoneContact c2) {
                return c1.displayName.compareTo(c2.displayName);
            }
        });
    }

    /* private view holder class */
    private class ViewHolder {
        TextView displayname;
        ImageView profile_pic;
        TextView phoneNumber;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The inflater is fetched on each call but only used when no view is being recycled.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, null);
            holder = new ViewHolder();

            holder.displayname = (TextView) convertView.findViewById(R.id.member_name);
            holder.profile_pic = (ImageView) convertView.findViewById(R.id.profile_pic);
            holder.phoneNumber = (TextView) convertView.findViewById(R.id.phonenumber);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        final PhoneContact contact = rowItems.get(position);
        holder.displayname.setText(contact.displayName);
        // Both branches set an image and a scale type, so a recycled row never keeps the previous
        // contact's photo; the real photo is centered unscaled, while the placeholder is fitted.
        if (contact.profilePic != null) {
            holder.profile_pic.setImageDrawable(contact.profilePic);
            holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER);
        }
        else {
            holder.profile_pic.setImageResource(R.drawable.blankprofile_v3);
            holder.profile_pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Setting null clears the text, so a recycled row does not show the previous contact's
        // number.
        if (contact.phoneNumber != null) {
            holder.phoneNumber.setText(contact.phoneNumber);
        }
        else{
            holder.phoneNumber.setText(null);
        }
        return convertView;
    }
}
