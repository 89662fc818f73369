package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle click events on the 'Reply' link associated with an incoming message. The events listener of the adapter will
 * be notified of the user click.
 */
class IncomingReplyClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    IncomingReplyClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key and handed to the events
        // listener.
        i = (Integer) view.getTag(R.layout.conv_list_item_incoming_reply);
        adapter.mEventsListener.onClick(i);
    }
}
