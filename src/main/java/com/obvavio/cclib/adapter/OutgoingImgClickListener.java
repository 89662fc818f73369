package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle user click on an outgoing message that consists of an image. The events listener of the adapter will be
 * notified of the user's click.
 */
class OutgoingImgClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingImgClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle user click
    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing_img);
        adapter.mEventsListener.onClick(i);
    }
}
