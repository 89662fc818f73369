/*
 * Opens a conversation with the sender of a row's message when their name is clicked, taking the
 * row from the view's position tag.
 */
package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Handle click on the name of a user to open a chat with the user
 */
class SenderChatOpenFifthListener implements View.OnClickListener {
    CustomConvAdapter adapter;

    // Constructor
    SenderChatOpenFifthListener(CustomConvAdapter adptr) {
        adapter = adptr;
    }

    @Override
    public void onClick(View view) {
        Integer i;
        ConvRowItem rowItem;
        ReplyToMsgAttributes replyToMsgAttributes;

        try {
            i = Integer.valueOf(view.getTag().toString());
            rowItem = adapter.convRowItems.get(i);
            // Both the reply target and the sender are set to msgPostedBy. A row with no poster
            // does nothing, and a bad tag or index is swallowed.
            if (rowItem.msgPostedBy != null) {
                replyToMsgAttributes = new ReplyToMsgAttributes();
                replyToMsgAttributes.sendReplyTo = rowItem.msgPostedBy;
                replyToMsgAttributes.userWhoSentMsg = rowItem.msgPostedBy;
                Utils.openConversationScreen(replyToMsgAttributes);
            }

        } catch (Exception excp) {
        }
    }
}
