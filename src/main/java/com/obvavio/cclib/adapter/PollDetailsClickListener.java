/*
 * Passes a click on a poll details message to the adapter's events listener, with the row position
 * stored under the poll_details layout key.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handle click event on a poll details message
 */
class PollDetailsClickListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    PollDetailsClickListener(CustomConvAdapter adptr) {
        this.adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        i = (Integer) view.getTag(R.layout.poll_details);
        this.adapter.mEventsListener.onClick(i);
    }
}
