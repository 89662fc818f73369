package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.MessagesHelper;

/**
 * Handle user click on the 'Cancel reminder' button corresponding to a reminder message
 */
class ReminderCancelAltListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    ReminderCancelAltListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click event on the 'Cancel reminder' button
    @Override
    public void onClick(View view) {
        Integer i;
        int reminderReqCode;
        ConvRowItem rowItem;

        // Extract the row item details corresponding to the message
        try {
            // The plain tag holds the row position. A bad tag or row ends the click silently.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            if (rowItem != null) {

                // Cancel the reminder
                reminderReqCode = MessagesHelper.getMessageInstance().getReminderReqCode(rowItem.msgIdFromOrigin);
                MessagesHelper.getMessageInstance().cancelReminder(reminderReqCode,
                        adapter.mActivity, view, rowItem.msgIdFromOrigin, rowItem.user_name, true);

            }
        } catch (Exception excp) {
            ;
        }
    }
}
