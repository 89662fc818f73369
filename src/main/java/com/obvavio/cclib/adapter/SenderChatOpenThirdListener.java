package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener to handle click on the name of a user before the message from the participant is shown. On clicking, the
 * user is taken to the conversation screen corresponding to that user.
 */
class SenderChatOpenThirdListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenThirdListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    // Handle click
    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        ReplyToMsgAttributes replyToMsgAttributes;

        // A bad tag or an out-of-range row is swallowed silently.
        try {
            // The plain tag holds the row position, as an Integer or as numeric text.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // A row with no poster opens nothing. The poster is used as both reply target and
            // sender.
            if (rowItem.msgPostedBy != null) {
                replyToMsgAttributes = new ReplyToMsgAttributes();
                replyToMsgAttributes.sendReplyTo = rowItem.msgPostedBy;
                replyToMsgAttributes.userWhoSentMsg = rowItem.msgPostedBy;
                Utils.openConversationScreen(replyToMsgAttributes);
            }

        } catch (Exception excp) {
            ;
        }
    }
}
