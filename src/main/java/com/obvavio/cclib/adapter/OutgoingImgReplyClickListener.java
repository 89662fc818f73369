package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on the 'Reply' link of an outgoing image
 */
class OutgoingImgReplyClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingImgReplyClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing_img_reply);
        adapter.mEventsListener.onClick(i);
    }
}
