/*
 * Holds one message row as public fields: ids, text, type, sender and reply details, direction,
 * timestamp, status, selection flags and an image. The long constructor assigns every field it
 * takes, and the short one sets only user name, message id, date and first-of-day flag, leaving
 * the rest at their declared defaults. getImage turns the stored drawable into bytes through
 * ImageHelper.
 */
package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

import java.util.Date;

public class ConvRowItem {

	public long messageid;
	public String message = null;
	public int msgtype = -1;
	public String user_name;
	/**
	 * Filled from the constructor's grpmemberusername and grpmembername parameters.
	 */
	public String grpPingSenderUserName = null, grpPingSenderName = null;
	public String msgPostedBy = null;
	public String replyToMsgOf = null;
	public String msgRepliedBy = null;
	/**
	 * Neither constructor sets msgPostedByName, replyToMsgOf, replyByName, replyToName or
	 * imgExists, so they keep these defaults until assigned directly.
	 */
	public String msgPostedByName = null;

	public int msgTypeOfMsgRepliedTo = -1;
	public String replyByName = null;
	public String replyToName = null;
	public Date msgPostedAt;
	public long msgIdFromOrigin;
	public long msgIdOfOrigPost;
	public Date msgRepliedAt;
	public String msgRepliedTo;
	public int msgdirection;
	public Date msgDateTime;
	public int pingStatus;
	public boolean isImportant = false;
	public boolean imgExists;
	public int profilePicID;
	public Drawable image;
	/**
	 * Boxed Booleans, so a null passed to a constructor is stored as null instead of the false
	 * default.
	 */
	public Boolean isFirstMsgOfDay = false;
	public Boolean isSelected = false;


	/**
	 * Parameter names map onto fields with different casing or names. For example, msgidoforigpost
	 * sets msgIdOfOrigPost and grpmembername sets grpPingSenderName.
	 */
	public ConvRowItem(long messageid, String user_name, String message, int profilePicID,
			Drawable image, int msgtype, String grpmemberusername, String grpmembername, String msgpostedby,
			Date msgpostedat, long msgidfromorigin, long msgidoforigpost, String msgrepliedby, Date msgrepliedat,
			int msgtypeofmsgrepliedto, String msgrepliedto, int msgdirection, Date msgdatetime, boolean isimportant,
			int pingstatus, Boolean isFirstMsgOfDay, Boolean isselected) {
		this.messageid = messageid;
		this.user_name = user_name;
		this.message = message;
		this.profilePicID = profilePicID;
		this.image = image;
		this.msgtype = msgtype;
		this.grpPingSenderUserName = grpmemberusername;
		this.grpPingSenderName = grpmembername;
		this.msgPostedBy = msgpostedby;
		this.msgPostedAt = msgpostedat;
		this.msgIdFromOrigin = msgidfromorigin;
		this.msgIdOfOrigPost = msgidoforigpost;
		this.msgRepliedBy = msgrepliedby;
		this.msgRepliedAt = msgrepliedat;
		this.msgTypeOfMsgRepliedTo = msgtypeofmsgrepliedto;
		this.msgRepliedTo = msgrepliedto;
		this.msgdirection = msgdirection;
		this.msgDateTime = msgdatetime;
		this.isImportant = isimportant;
		this.pingStatus = pingstatus;
		this.isFirstMsgOfDay = isFirstMsgOfDay;
		this.isSelected = isselected;
	}
	/**
	 * messageId is a Long that is unboxed into the long field, so passing null throws a
	 * NullPointerException. msgtype stays -1.
	 */
	public ConvRowItem(String user_name, Long messageId, Date msgDateTime, Boolean isFirstMsgOfDay) {
		this.user_name = user_name;
		messageid = messageId;
		this.msgDateTime = msgDateTime;
		this.isFirstMsgOfDay = isFirstMsgOfDay;
	}


	/**
	 * Converts the drawable again on each call instead of caching the bytes.
	 */
	public byte[] getImage() {
		return ImageHelper.drawableToByteArray(image);
	}

}
