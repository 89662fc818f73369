/*
 * Binds a list of contacts to grid tiles that show a picture, name and phone, and reports taps
 * back to the screen as list positions. It keeps the list it is given rather than a copy, so the
 * owning screen changes what is shown by refilling that list and calling notify, and sortByName
 * reorders it for both.
 */
package com.obvavio.cclib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneContactsGridViewAdapter extends RecyclerView.Adapter<PhoneContactsGridViewAdapter.MyviewHolder> {

    private List<MyContact> data = null;
    private ISelected contactSelectedListener;

    public interface ISelected {

        public void contactSelected(int position);
    }

    /**
     * Sorts the shared list in place by displayName with String.compareTo. The order is therefore
     * case-sensitive (uppercase before lowercase), and every displayName must be non-null.
     */
    public void sortByName(){

        Collections.sort(data, new Comparator<MyContact>() {

            public int compare(MyContact obj1, MyContact obj2) {

                return obj1.displayName.compareTo(obj2.displayName);
            }
        });
    }

    public class MyviewHolder extends RecyclerView.ViewHolder {

        LinearLayout dataLayout;
        LinearLayout clickableLayout;
        LinearLayout overLayout;
        ImageView profile_pic;
        TextView member_name;
        TextView phoneNumber;

        public MyviewHolder(View itemView) {
            super(itemView);

            dataLayout = itemView.findViewById(R.id.dataLayout);
            clickableLayout = itemView.findViewById(R.id.clickable);
            overLayout = itemView.findViewById(R.id.overlayLayout);

            profile_pic = itemView.findViewById(R.id.profile_pic);
            member_name = itemView.findViewById(R.id.member_name);
            phoneNumber = itemView.findViewById(R.id.phoneNumber);
        }
    }

    /**
     * The screen also serves as the tap listener.
     */
    public PhoneContactsGridViewAdapter(PhoneContactsGridView context, List<MyContact> itemsData) {

        contactSelectedListener = context;
        data = itemsData;
    }

    @Override
    public MyviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_contact_rowitem_gv, parent, false);
        return new MyviewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyviewHolder holder, final int position) {

        try {
            final MyContact row = data.get(position);
            // The overlay is hidden on every bind, so a recycled tile does not carry over a shown
            // overlay.
            holder.overLayout.setVisibility(View.GONE);

            holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Refreshes the whole grid, then reports the position captured when this tile
                    // was bound.
                    notifyDataSetChanged();
                    contactSelectedListener.contactSelected(position);
                }
            });

            // Tiles with a picture crop it to fill; the others show the blank profile icon centred
            // without cropping.
            if(row.getProfilePic() != null) {

                holder.profile_pic.setImageDrawable(row.profile_pic);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else {

                holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            holder.member_name.setText(row.displayName);
            holder.phoneNumber.setText(row.phone);
        }
        catch (Exception e) {
            // A failed bind is printed, and the tile keeps whatever a recycled holder last showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {

        // There is a single view type, so every holder can be reused for any row.
        return 0;
    }

    @Override
    public int getItemCount() { return data.size(); }
}
