package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle user click to open the 'Medical orders' page
 */
class MedOrdersClickAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    MedOrdersClickAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.listitem_med_orders);
        adapter.mEventsListener.onClick(i);
    }
}
