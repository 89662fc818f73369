package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.R;

/**
 * Handler for a click event on a reminder message
 */
class ReminderClickAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    ReminderClickAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;

        // The row position is stored under this layout id as tag key.
        i = (Integer) view.getTag(R.layout.listitem_reminder);
        adapter.mEventsListener.onClick(i);
    }
}
