package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Listener to handle click event related to conference invite. This listener wil call the onClick method of the events
 * handler.
 */
class ConfInviteClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    ConfInviteClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }
    // Handle click on the view
    @Override
    public void onClick(View view) {
        Integer i;

        // Reads the row position stored under the layout id as tag key. The key must match the one
        // used when the tag is set.
        i = (Integer) view.getTag(R.layout.listitem_conf_invite);
        adapter.mEventsListener.onClick(i);
    }
}
