/*
 * Sets an alarm fifteen minutes before a meeting. The reminder text is built from the conference
 * name and code lines in the message of the item given at construction. The alarm request code
 * comes from the row found through the view's position tag. The meeting time is read from a Long
 * tag on the view, and every outcome except a null row is reported in a toast.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.IEventsHandlerProgressInd;
import com.obvavio.cclib.MessagesHelper;
import com.obvavio.cclib.R;
import com.obvavio.cclib.Utils;

/**
 * Handle user clicks on the 'Set reminder' button associated with a meeting notification.
 */
class MeetingReminderSetListener implements View.OnClickListener {

    // Class members
    CustomConvAdapter adapter;
    ConvRowItem item;

    // Constructor
    MeetingReminderSetListener(CustomConvAdapter adapter, ConvRowItem item) {
        this.adapter = adapter;
        this.item = item;
    }


    // Handle user click
    @Override
    public void onClick(View view) {
        Integer i, reminderReqCode;
        ConvRowItem rowItem;
        Long timeSetReminder;
        String[] lines;
        String confName, confCode, confCodePrefix, confNamePrefix;
        StringBuilder sb;

        try {

            // Extract info about the row item
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            if (rowItem != null) {

                // Message to show as part of the reminder
                sb = new StringBuilder();
                sb.append("15 mins to your meeting");
                confNamePrefix = adapter.context.getString(R.string.confinvite_confnameprefix);
                confCodePrefix = adapter.context.getString(R.string.confinvite_confcodeprefix);
                // Lines may end in '\n' or '\r\n'; the split drops the optional '\r'.
                lines = item.message.split("\\r?\\n");

                // Extract conference name and conference code
                confCode = confName = null;
                for (String line : lines) {
                    i = line.indexOf(confNamePrefix);
                    if (i > -1) {
                        // One character after the prefix is skipped: with a prefix 'Name:' the
                        // line 'Name: Weekly' gives 'Weekly'. A later name line overwrites an
                        // earlier one.
                        confName = line.substring(i + confNamePrefix.length() + 1);
                    } else {
                        i = line.indexOf(confCodePrefix);
                        if (i >= 0) {
                            confCode = line.substring(i + confCodePrefix.length() + 1);
                            // The loop stops at the first code line, so name lines after it are
                            // not read.
                            break;
                        }
                    }

                }

                sb.append("\n\n");
                if (confName != null) {
                    sb.append(confName).append("\n");
                }

                if (confCode != null) {
                    sb.append(confCodePrefix).append(" ").append(confCode).append("\n");
                }



                timeSetReminder = null;
                if (view.getTag(R.id.btnSetReminder) != null) {
                    timeSetReminder = (Long) view.getTag(R.id.btnSetReminder);
                }
                reminderReqCode = MessagesHelper.getMessageInstance().getReminderReqCode(rowItem.msgIdFromOrigin);
                // The tag holds the meeting time in the same milliseconds as
                // System.currentTimeMillis, and 15*60*1000 is 900,000 ms. A meeting 3,600,000 ms
                // away gets an alarm 2,700,000 ms from now; one exactly 900,000 ms away falls to
                // the last branch.
                if (timeSetReminder == null) {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Reminder could not be set");
                } else if ((timeSetReminder - System.currentTimeMillis()) > 15*60*1000L) {
                    timeSetReminder -= 15*60*1000L;
                    Utils.setupReminderAlarm(reminderReqCode, sb.toString(), timeSetReminder);
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Reminder is set");
                } else {
                    IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Your meeting is less than 15mins away.");
                }
            }
        } catch (Exception excp) {
            // A non-numeric position tag, a wrong tag type or a parse failure ends here with the
            // same toast as a missing time.
            IEventsHandlerProgressInd.getEventHandlerInstance().showToast("Reminder could not be set");
        }
    }
}
