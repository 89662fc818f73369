package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on the 'Reply' link for an incoming image
 */
class IncomingImgReplyClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    IncomingImgReplyClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_incoming_img_reply);
        adapter.mEventsListener.onClick(i);
    }
}
