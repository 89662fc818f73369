/*
 * Binds a list of UpiTransaction records to RecyclerView rows showing UPI id, date, amount and a
 * success or failure icon. Which row layout is used depends on the simple class name of the event
 * handler passed in, read once in the constructor. Tapping a row passes that transaction to the
 * handler's itemClicked.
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
import com.obvavio.cclib.Utils;
import com.obvavio.cclib.model.UpiTransaction;

import java.util.ArrayList;

public class UpiPaymentsListAdapter extends RecyclerView.Adapter<UpiPaymentsListAdapter.MyviewHolder>
{
    /**
     * Receives row taps. It is also the object whose class name chooses the row layout.
     */
    private IItemEvents itemEventsListener = null;
    private ArrayList<UpiTransaction> data = null;
    /**
     * Simple class name of the event handler. An anonymous handler class has an empty simple name,
     * so it gets the non-history layout.
     */
    private String callerName = null;

    public interface IItemEvents
    {
        void itemClicked(final UpiTransaction transaction);
        void actionClicked(int position, final UpiTransaction transaction);
    }

    /**
     * The list reference is stored as given, so later changes to it show once the adapter is
     * notified.
     */
    public UpiPaymentsListAdapter(final IItemEvents eventHandler, final ArrayList<UpiTransaction> upipayments)
    {
        this.callerName = eventHandler.getClass().getSimpleName(); // the history screen uses its own row layout
        this.itemEventsListener = eventHandler;
        this.data = upipayments;
    }

    public class MyviewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout lytUpiTrans; TextView upiId; TextView transDate; TextView transAmount; ImageView transStatus;

        public MyviewHolder(View view) {
            super(view);
            lytUpiTrans = view.findViewById(R.id.lytUpiTrans);
            upiId = view.findViewById(R.id.upiId);
            transDate = view.findViewById(R.id.transDate);
            transAmount = view.findViewById(R.id.transAmount);
            transStatus = view.findViewById(R.id.transStatus);
        }
    }

    @Override
    public UpiPaymentsListAdapter.MyviewHolder onCreateViewHolder(ViewGroup parent, int viewtype)
    {
        View listItem;
        // The match ignores case, so a handler class named UpiPaymentsHistory, in any
        // capitalisation, gets the history layout.
        if(callerName == null || callerName.equalsIgnoreCase("UpiPaymentsHistory"))
        {
            listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_upi_pymt_hist, parent, false);
        }
        else
        {
            listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_upi_pymt, parent, false);
        }
        return new UpiPaymentsListAdapter.MyviewHolder(listItem);
    }

    @Override
    public int getItemViewType(int pos)
    {
        // There is a single view type, so every row shares one holder pool.
        return 0;
    }

    @Override
    public void onBindViewHolder(UpiPaymentsListAdapter.MyviewHolder holder, final int position)
    {
        try
        {
            // Clears the icon and click listener before reading data, so a recycled row keeps no
            // stale icon or handler if binding throws partway.
            holder.transStatus.setImageDrawable(null);
            holder.lytUpiTrans.setOnClickListener(null);
            final UpiTransaction model = data.get(position);
            holder.upiId.setText(model.upiId);
            // Two-digit year pattern, shorter than the one used for contact rows.
            holder.transDate.setText(Utils.DateTimeToString(model.transDate, "dd-MMM-yy"));
            // The formatted amount gets a plain " Rs" suffix.
            holder.transAmount.setText(Utils.DoubleFormatted(model.transAmount) + " Rs");
            // Any status other than SUCCESS, in any case, shows the cross. A null status also
            // shows the cross.
            if("SUCCESS".equalsIgnoreCase(model.status))
            {
                holder.transStatus.setImageResource(R.drawable.tick_mark_blue_circle);
            }
            else
            {
                holder.transStatus.setImageResource(R.drawable.cross_with_red_circle_v1);
            }

            // The transaction is fetched by the bound position at tap time, not taken from the
            // captured model.
            holder.lytUpiTrans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    UpiTransaction upiTransaction = data.get(position);
                    itemEventsListener.itemClicked(upiTransaction);
                }
            });
        }
        catch (Exception e){  }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
