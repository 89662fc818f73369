/*
 * Holds one row of a contact or chat list. It keeps who the row is for, the profile picture, the
 * last message with its date, id, direction and delivery status, the unread count and several
 * display flags. Some fields are public and set directly, while others go through getters and
 * setters. The picture can be given as a Drawable or as image bytes converted through ImageHelper.
 * The full constructor fills only the identity, the picture, the last message and the ping status;
 * every other field keeps its Java default of null, 0 or false until it is set.
 */
package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

import java.util.Date;

public class RowItem {
    public String user_name;
    public String member_name;
    private String full_id;
    private int profile_pic_id;
    public Drawable profile_pic;
    public String lastMsg;
    public Date lastMsgDate;
    private long messageID;
    private int unreadMsgCount;
    private int msgDirection;
    private int pingStatus;
    public String phoneNumber;
    public boolean isCheck;
    private boolean isBlocked;
    private boolean isBoldDisplay;
    public boolean isMuted;
    public boolean isImportant;
    public boolean isLocked;


    /**
     * Leaves every field at its default, for callers that fill the row one field at a time.
     */
    public RowItem() {
    }

    public RowItem(String user_name, String member_name, String full_id, int profile_pic_id, Drawable profile_pic, String lastMsg, Date lastMsgDate, int pingStatus) {

        this.user_name = user_name;
        this.member_name = member_name;
        this.full_id = full_id;
        this.profile_pic_id = profile_pic_id;
        this.profile_pic = profile_pic;
        this.lastMsg = lastMsg;
        this.lastMsgDate = lastMsgDate;
        this.pingStatus = pingStatus;
    }

    public String getFullID() {
        return full_id;
    }

    public void setFullID(String full_id) {
        this.full_id = full_id;
    }

    public int getProfile_pic_id() {
        return profile_pic_id;
    }

    public void setProfile_pic_id(int profile_pic_id) {
        this.profile_pic_id = profile_pic_id;
    }

    /**
     * Replaces profile_pic with the result of ImageHelper.byteToDrawable, which
     * getProfilePictureDrawable then returns; profile_pic_id is left as it was.
     */
    public void setProfilePicture(byte[] imgByteArray) {
        this.profile_pic = ImageHelper.byteToDrawable(imgByteArray);
    }

    public Drawable getProfilePictureDrawable() {
        return this.profile_pic;
    }

    public long getMessageID() {
        return this.messageID;
    }

    public void setMessageID(long messageID) {
        this.messageID = messageID;
    }

    public String getLastMsg() {
        return this.lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public Date getLastMsgDate() {
        return this.lastMsgDate;
    }

    public void setLastMsgDate(Date lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    /**
     * unreadMsgCount starts at 0 and changes only through this setter; nothing in this class
     * increments it.
     */
    public int getUnreadMsgCount() {
        return this.unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public int getMsgDirection() {
        return this.msgDirection;
    }

    public void setMsgDirection(int msgDirection) {
        this.msgDirection = msgDirection;
    }

    public int getPingStatus() {
        return this.pingStatus;
    }

    public void setPingStatus(int pingStatus) {
        this.pingStatus = pingStatus;
    }

    public boolean isBlocked() {
        return this.isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isBoldDisplay() {
        return this.isBoldDisplay;
    }

    public void setBoldDisplay(boolean isBoldDisplay) {
        this.isBoldDisplay = isBoldDisplay;
    }

}
