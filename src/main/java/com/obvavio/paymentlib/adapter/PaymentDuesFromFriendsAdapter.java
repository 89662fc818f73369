/*
 * Shows dues as a two-level expandable list: each group is a PaymentDueFromFriends with the
 * friend's name, phone and total due, and each child is one of its PaymentLedgerEntry rows with
 * receiver, event, date and an editable due amount. Editing a child's amount parses the text into
 * that entry's transAmt and sets isChanged. The first bind of an entry copies transAmt into
 * origDueAmt, so the amount from before any edit is kept. Child rows are recycled through a
 * ViewHolder tag, and each one owns a single DuesTextWatcher that is pointed at the entry the row
 * currently shows.
 */
package com.obvavio.paymentlib.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.obvavio.paymentlib.R;
import com.obvavio.paymentlib.model.PaymentDueFromFriends;
import com.obvavio.paymentlib.model.PaymentLedgerEntry;
import com.obvavio.paymentlib.utils.DataUtils;

import java.util.List;

public class PaymentDuesFromFriendsAdapter extends BaseExpandableListAdapter {
    /**
     * The only watcher type, selecting the due-amount branch in DuesTextWatcher.
     */
    private static final int TYPE_DUE_AMOUNT = 0;
    private Context context;
    private List<PaymentDueFromFriends> headerList;
    private LayoutInflater mInflater = null;

    public PaymentDuesFromFriendsAdapter(Context context, List<PaymentDueFromFriends> headerList) {
        this.context = context;
        this.headerList = headerList;

        // The inflater is looked up once here and reused for all group and child views.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children come from the group's duesDetailsList, so group and child indexes must both be
        // in range.
        return this.headerList.get(groupPosition).duesDetailsList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is just its index within the group; hasStableIds returns false, so these
        // ids are not kept across data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PaymentLedgerEntry childItem = (PaymentLedgerEntry) getChild(groupPosition, childPosition);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.payment_dues_item_child, null);
            holder = new ViewHolder();
            holder.pymtReceiver = (TextView) convertView.findViewById(R.id.tv_pymt_receiver);
            holder.pymtEvent = (TextView) convertView.findViewById(R.id.tv_pymt_refevent);
            holder.transDt = (TextView) convertView.findViewById(R.id.tv_trans_date);

            // One watcher is made per inflated child view and reused on recycling; its positions
            // are set on every bind below.
            holder.duesWatcher = new DuesTextWatcher(TYPE_DUE_AMOUNT);
            holder.dueAmt = (EditText) convertView.findViewById(R.id.edt_amt_due);
            // This first attach is balanced by the remove/add pair below, so the view always
            // carries exactly one listener.
            holder.dueAmt.addTextChangedListener(holder.duesWatcher);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.pymtReceiver.setText(childItem.pymtReceiver);
        holder.pymtEvent.setText(childItem.transRefEvent);
        holder.transDt.setText(DataUtils.DateTimeToString(childItem.transDate, "dd-MMM-yy"));

        // This re-points the watcher so later user edits go to the entry this row now shows.
        holder.duesWatcher.setPositions(groupPosition, childPosition);
        // The watcher is detached while the text is set, so binding does not change transAmt or
        // set isChanged.
        holder.dueAmt.removeTextChangedListener(holder.duesWatcher);
        holder.dueAmt.setText(DataUtils.DoubleFormatted(childItem.transAmt));
        holder.dueAmt.addTextChangedListener(holder.duesWatcher);

        // for tracking changes in due
        if (childItem.origDueAmt==null)
            childItem.origDueAmt = childItem.transAmt;

        // By this point origDueAmt holds the amount shown the first time this entry was bound, and
        // later binds leave it unchanged.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The number of ledger entries in this friend's dues.
        return this.headerList.get(groupPosition).duesDetailsList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.headerList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.headerList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        PaymentDueFromFriends dueFromFriend = (PaymentDueFromFriends) getGroup(groupPosition);
        if (convertView == null) {
            // Group views are recycled but have no holder, so the three TextViews are looked up
            // again on each bind.
            convertView = mInflater.inflate(R.layout.payment_dues_item_hdr, null);
        }

        TextView tv = (TextView)convertView.findViewById(R.id.tv_friend_name);
        tv.setText(dueFromFriend.payeeName);

        tv = (TextView)convertView.findViewById(R.id.tv_friend_num);
        tv.setText(dueFromFriend.phoneNumber);

        tv = (TextView)convertView.findViewById(R.id.tv_friend_dueamt);
        // The header shows the total with a "Due (Rs) " prefix, formatted by
        // DataUtils.DoubleFormatted.
        tv.setText("Due (Rs) " + DataUtils.DoubleFormatted(dueFromFriend.totalDueAmt));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All child rows accept selection, which the edit field in each row relies on.
        return true;
    }

    /**
     * Caches one child row's views and its watcher, stored as the view's tag.
     */
    private class ViewHolder {
        TextView pymtReceiver;
        TextView pymtEvent;
        TextView transDt;
        EditText dueAmt;
        DuesTextWatcher duesWatcher;
    }

    /**
     * Writes a child's edited amount into the ledger entry at the positions set last.
     */
    public class DuesTextWatcher implements TextWatcher {
        private int type;
        private int groupPosition;
        private int childPosition;

        public DuesTextWatcher(int type) {
            this.type = type;
        }

        /**
         * Must be called on each bind; until then both positions are 0, which points at the first
         * child of the first group.
         */
        public void setPositions(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Double amountDouble;
            // The entry is looked up again on each change, so it follows the positions set most
            // recently.
            PaymentLedgerEntry dueLedgerEntry = headerList.get(groupPosition).duesDetailsList.get(childPosition);
            switch (type) {
                case TYPE_DUE_AMOUNT:
                    try {
                        // Unparsable text stores 0.0; for example "150" stores 150.0, while "" or
                        // "-" stores 0.0.
                        amountDouble = 0.0;
                        try {
                            amountDouble = Double.valueOf(charSequence.toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        dueLedgerEntry.transAmt = amountDouble;
                        // isChanged is set on any user edit, even one that leaves the same value.
                        dueLedgerEntry.isChanged = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }

        /**
         * Only onTextChanged is used, so both remaining callbacks are empty.
         */
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

}
