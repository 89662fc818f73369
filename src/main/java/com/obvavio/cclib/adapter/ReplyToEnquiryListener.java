package com.obvavio.cclib.adapter;

import android.view.View;

/**
 * Handle user click on the 'Reply' link on an incoming enquiry message
 */
class ReplyToEnquiryListener implements View.OnClickListener {

    CustomConvAdapter adapter;

    // Constructor
    ReplyToEnquiryListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The plain tag holds the row position, as a number or numeric text.
        i = Integer.valueOf(view.getTag().toString());
        adapter.mEventsListener.replyToEnquiry(i);
    }
}
