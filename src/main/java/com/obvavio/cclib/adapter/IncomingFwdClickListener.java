package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on the 'Forward' link of an incoming message
 */
class IncomingFwdClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    IncomingFwdClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position sits under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_incoming_fwd);
        adapter.mEventsListener.onClick(i);
    }
}
