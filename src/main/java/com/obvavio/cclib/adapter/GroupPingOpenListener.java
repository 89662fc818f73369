package com.obvavio.cclib.adapter;

import android.view.View;

import com.obvavio.cclib.ConvRowItem;
import com.obvavio.cclib.ReplyToMsgAttributes;
import com.obvavio.cclib.Utils;

/**
 * Listener to handle user clicks on the group ping section. On clicking, the messaging screen corresponding to the
 * user who sent the ping message will be opened.
 */
class GroupPingOpenListener implements View.OnClickListener {
    CustomConvAdapter adapter;
    ConvRowItem rowItem;

    // Constructor
    GroupPingOpenListener(CustomConvAdapter adptr, ConvRowItem currItem) {
        adapter = adptr;
        // The row item is fixed when the listener is built, so the view's tag is never read on
        // click.
        rowItem = currItem;
    }

    // Handle user click
    @Override
    public void onClick(View view) {
        ReplyToMsgAttributes replyToMsgAttributes;

        // Any failure is swallowed and the click has no effect.
        try {
            replyToMsgAttributes = new ReplyToMsgAttributes();
            // The ping sender becomes both the reply target and the sender of the opened
            // conversation.
            replyToMsgAttributes.sendReplyTo = rowItem.grpPingSenderUserName;
            replyToMsgAttributes.userWhoSentMsg = rowItem.grpPingSenderUserName;
            Utils.openConversationScreen(replyToMsgAttributes);

        } catch (Exception excp) {
        }
    }
}
