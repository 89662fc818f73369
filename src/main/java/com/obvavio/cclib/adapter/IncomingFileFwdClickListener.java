package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on the 'Reply' link of an incoming file attachment
 */
class IncomingFileFwdClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    IncomingFileFwdClickListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The position is read under the file reply layout id, which must match the key used when
        // the tag is set.
        i = (Integer) view.getTag(R.layout.conv_list_item_incoming_file_reply);
        adapter.mEventsListener.onClick(i);
    }
}
