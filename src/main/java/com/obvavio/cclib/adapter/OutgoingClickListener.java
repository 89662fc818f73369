package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Listener to handle user clicks on an outgoing message
 */
class OutgoingClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle user click event
    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing);
        adapter.mEventsListener.onClick(i);
    }
}
