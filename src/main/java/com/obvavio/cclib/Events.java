/*
 * Declares string constants for event names and screen tags, plus callbacks that an implementing
 * class receives for network, message, status, data, profile-picture, profile and refresh events.
 * Several of the callbacks carry a targetScreen string, and implementing the interface makes the
 * constants available by their simple names.
 */
package com.obvavio.cclib;

public interface Events {
    String NETWORK_STATUS_CHANGED = "NetworkStatusChanged";
    String TextMessageIncoming = "TextMessageIncoming";
    String CLEAR_BADGE_COUNT = "ClearBadgeCount";
    String ChatRowChanged = "ChatRowChanged";
    String STATUS_CHANGED = "StatusChanged";
    String REFRESH_VIEW = "RefreshView";
    String DATA_CHANGED = "DataChanged";

    String PROFILEPIC_CHANGED = "ProfilePicChanged";
    String PROFILE_CHANGED = "ProfileChanged";
    String TARGET_SCR_MAIN = "MAIN";
    String TARGET_SCR_CONV = "CONV";
    String TARGET_SCR_PROFILE = "PROF";
    String TARGET_SCR_IPCALL = "IPCALL";
    String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";
    String TARGET_SCR_NEW_QRY = "NEWQRY";
    String TARGET_SCR_ALL = "ALL";
    String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";


    /**
     * The meaning of the int state code is set by the callers, not by this interface.
     */
    void NetworkStatusChanged(int state);
    void TextMessageReceived(MyMessage message, String userName);
    void ClearBadgeCount(String targetScreen);
    void ChatRowChanged(MyMessage message, String targetScreen);
    void StatusChanged(String userName, long msgId, int msgDirection, int pingStatus, String targetScreen);
    void DataChanged(String userName, long msgId, String data, int msgDirection, int pingStatus, String targetScreen);
    void ProfilePicChanged(byte[] pic, int currProfilePictureId, String jid);
    void ProfileChanged(MyContact contact);
    void RefreshView(String targetScreen);
}
