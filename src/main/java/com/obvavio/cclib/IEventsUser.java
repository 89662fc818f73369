/*
 * Declares the callbacks a listener implements for user events, the event-type keys for those
 * events, and the target-screen codes that say which screen an event is for. The screen codes have
 * the same values as those in the transaction-event interface.
 */
package com.obvavio.cclib;

public interface IEventsUser {
    // event types applicable to user actions
    String USER_ACTION = "useraction";
    String USERBLOCKSTATUS_CHANGED = "BlockStatusChanged";
    String USER_ONLINE_STATUS_RECD = "UserOnlineStatusRecd";

    // target scope - to differentiate which screen it applies to
    String TARGET_SCR_ALL = "ALL";

    String TARGET_SCR_MAIN = "MAIN";
    String TARGET_SCR_CONV = "CONV";
    String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";

    String TARGET_SCR_PROFILE = "PROF";
    String TARGET_SCR_IPCALL = "IPCALL";
    String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";

    void UserOnlineStatusReceived(String onlineStatus);

    void UserAction(String userName, String originatorUserName, String originatorPublicName, int msgType);
    void BlockStatusChanged(String username, boolean isBlockedByMe, String targetScreen);
}
