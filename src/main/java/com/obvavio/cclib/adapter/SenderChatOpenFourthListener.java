package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener to handle click on the name of a user before the message from the participant is shown. On clicking, the
 * user is taken to the conversation screen corresponding to that user.
 */
class SenderChatOpenFourthListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenFourthListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        ReplyToMsgAttributes replyToMsgAttributes;
        ConvRowItem rowItem;
        Integer i;

        // A bad tag or an out-of-range row is swallowed silently.
        try {
            // The plain tag holds the row position, as an Integer or as numeric text.
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // A row without a poster opens nothing. The poster is both the reply target and the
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
