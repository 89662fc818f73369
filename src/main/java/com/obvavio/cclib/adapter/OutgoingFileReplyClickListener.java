package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on the 'Reply' link for an outgoing file attachment
 */
class OutgoingFileReplyClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    OutgoingFileReplyClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.conv_list_item_outgoing_file_reply);
        adapter.mEventsListener.onClick(i);
    }
}
