package com.obvavio.cclib;

import java.util.Date;

/**
 * Typed reply fields typeofMsgRepliedTo and idOfMsgRepliedTo start at -1 until assigned.
 */
public class ReplyToMsgAttributes {

    public String userWhoSentMsg = null;
    public String sendReplyTo = null;
    //if this is a sent reply msg
    public String userSendingResponse = null;
    //date the reply was sent
    public Date replyTextAt = null;

    //we will also need the text and type of msg that was replied to
    public String txtOfMsgRepliedTo = null;
    public int typeofMsgRepliedTo = -1;
    public int msgDirection;

    //we will also need the id of the msg that was replied to
    public Long idOfMsgRepliedTo = -1L;
}
