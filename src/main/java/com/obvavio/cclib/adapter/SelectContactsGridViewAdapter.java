/*
 * Shows contacts from a RowItem list as selectable RecyclerView rows, each with a check indicator,
 * profile picture, name, phone number, last message and when it was sent. Selection is kept in two
 * places: each RowItem's isCheck flag, which drives the view type and the indicator icon, and
 * hmSelItems, keyed by user_name. A tap on a row toggles both, clears every other selection in
 * single-select mode, redraws the whole list and passes the map to the listener. sortByName
 * reorders the shared list in place and posts no change notification, so callers must refresh the
 * view themselves afterwards.
 */
package com.obvavio.cclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvavio.cclib.R;
import com.obvavio.cclib.RowItem;
import com.obvavio.cclib.SelectContactsGridView;
import com.obvavio.cclib.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class SelectContactsGridViewAdapter extends RecyclerView.Adapter<SelectContactsGridViewAdapter.MyviewHolder>
{
    /**
     * Gets the selection map after every row tap, once the list has been told to redraw.
     */
    private ISelectionChanged contactSelChangedListener = null;
    /**
     * The caller's list reference is kept, not copied, so sorting and isCheck changes are seen by
     * whoever else holds it.
     */
    private ArrayList<RowItem> data = null;
    private boolean inMultiSelectMode = false;
    /**
     * Holds user_name to true for selected rows. Deselected entries are removed rather than set to
     * false, so the key set alone is the selection.
     */
    private HashMap<String,Boolean> hmSelItems = null;

    /**
     * View type ids returned by getItemViewType. Both types inflate the same layout; only the
     * indicator icon set in onBindViewHolder differs.
     */
    private int viewTypeNormal = 0;
    private int viewTypeChecked = 1;

    public interface ISelectionChanged
    {
        void selectionChanged(HashMap<String, Boolean> hashMap);
    }

    /**
     * The view passed in is stored as the ISelectionChanged listener. The map starts empty even if
     * some rows already have isCheck set.
     */
    public SelectContactsGridViewAdapter(final SelectContactsGridView selectionChangedListener,
                                         final ArrayList<RowItem> res, final boolean isMultiSelectMode)
    {
        this.contactSelChangedListener = selectionChangedListener;
        this.data = res;
        inMultiSelectMode = isMultiSelectMode;
        hmSelItems = new HashMap<>();
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so "Zed" sorts before "bob" because
     * uppercase letters have lower code points. A row with a null member_name throws a
     * NullPointerException.
     */
    public void sortByName()
    {
        Collections.sort(data, new Comparator<RowItem>() {
            public int compare(RowItem obj1, RowItem obj2) {
                return (obj1.member_name).compareTo(obj2.member_name);
            }
        });
    }

    /**
     * Resets only the row flags; hmSelItems must be cleared separately, as the click handler does.
     */
    private void clearAllSelections()
    {
        for(int i = 0, sz = data.size(); i < sz; i++)
        {
            RowItem rowItem = data.get(i);
            rowItem.isCheck = false;
        }
    }

    public class MyviewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout clickableLayout; ImageView imgSelInd; ImageView profile_pic; TextView member_name; TextView phoneNumber;
        TextView lastMsg; TextView lastMsgAt; TextView lblLastMsgAt;

        public MyviewHolder(View view) {
            super(view);
            clickableLayout = view.findViewById(R.id.clickable);
            imgSelInd = view.findViewById(R.id.imgSelInd);
            profile_pic = view.findViewById(R.id.profile_pic);
            member_name = view.findViewById(R.id.member_name);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            lastMsg = view.findViewById(R.id.txtLastMsg);
            lblLastMsgAt = view.findViewById(R.id.lblLastMsgAt);
            lastMsgAt = view.findViewById(R.id.txtLastMsgAt);
        }
    }

    @Override
    public SelectContactsGridViewAdapter.MyviewHolder onCreateViewHolder(ViewGroup parent, int viewtype)
    {
        View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_contact_gridview, parent, false);
        return new SelectContactsGridViewAdapter.MyviewHolder(listItem);
    }

    @Override
    public int getItemViewType(int pos)
    {
        // The row's isCheck flag picks the type, so a checked row binds with the checked icon.
        RowItem currObj = data.get(pos);
        if(currObj.isCheck)
            return viewTypeChecked;
        else
            return viewTypeNormal;
    }

    @Override
    public void onBindViewHolder(SelectContactsGridViewAdapter.MyviewHolder holder, final int position)
    {
        try
        {
            final RowItem model = data.get(position);
            if(getItemViewType(position) == viewTypeChecked)
                holder.imgSelInd.setImageResource(R.drawable.ic_checked);
            else
                holder.imgSelInd.setImageResource(R.drawable.ic_white_circle);

            // The listener captures the position it was bound with and looks the row up again when
            // tapped.
            holder.clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RowItem currObj = data.get(position);
                    // The flag is flipped before branching, so the branch sees the new state.
                    currObj.isCheck = !currObj.isCheck;
                    if(currObj.isCheck)
                    {
                        if(!inMultiSelectMode)
                        {
                            // Clear all other selections since only one selection is allowed
                            hmSelItems.clear();
                            // This also resets the tapped row, which is why it is set back to true
                            // straight afterwards.
                            clearAllSelections();

                            // Select the current one and put it into hash
                            currObj.isCheck = true;
                        }
                        // In multi-select mode, tapping A then B gives {A, B}, and tapping A again
                        // gives {B}. Rows that share a user_name share one entry.
                        hmSelItems.put(currObj.user_name, true);
                    }
                    else
                    {
                        hmSelItems.remove(currObj.user_name);
                    }
                    // this is to inflate view by its state
                    notifyDataSetChanged();

                    // notify the listener of the new selection
                    contactSelChangedListener.selectionChanged(hmSelItems);
                }
            });

            // A real picture fills the view with CENTER_CROP; the placeholder is shown unscaled
            // and centred.
            if(model.profile_pic != null)
            {
                holder.profile_pic.setImageDrawable(model.profile_pic);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else
            {
                holder.profile_pic.setImageResource(R.drawable.ic_blank_profile_white);
                holder.profile_pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            holder.member_name.setText(model.member_name);
            holder.phoneNumber.setText(model.phoneNumber);
            holder.lastMsg.setText(model.lastMsg);
            // A message from today shows only its AM/PM time; an older one shows day-month-year.
            // INVISIBLE rather than GONE keeps the row layout the same when there is no date.
            if(model.lastMsgDate != null)
            {
                if (Utils.CompareDates(model.lastMsgDate, new Date()) == 0)
                {
                    holder.lastMsgAt.setText(Utils.DateTimeToAMPMString(model.lastMsgDate));
                }
                else
                {
                    holder.lastMsgAt.setText(Utils.DateTimeToString(model.lastMsgDate, "dd-MMM-yyyy"));
                }
                holder.lblLastMsgAt.setVisibility(View.VISIBLE);
                holder.lastMsgAt.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.lblLastMsgAt.setVisibility(View.INVISIBLE);
                holder.lastMsgAt.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) { e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
