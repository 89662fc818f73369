package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle click event on the 'Reply' link that follows an outgoing message. Notify the events listener of the adapter
 * of the user click to let it handle this event.
 */
class OutgoingReplyClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingReplyClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position sits under this layout id as tag key and is handed to the events
        // listener.
        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing_reply);
        adapter.mEventsListener.onClick(i);
    }
}
