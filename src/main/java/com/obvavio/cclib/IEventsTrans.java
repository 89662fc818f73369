package com.obvavio.cclib;

/**
 * Event and target strings shared by the transaction, user and call screens; any string check must
 * use these exact values.
 */
public interface IEventsTrans {
    // event types applicable to transactions
    String TRANS_COMPLETED = "transcompleted";

    // target scope - to differentiate which screen it applies to
    String TARGET_SCR_ALL = "ALL";
    String TARGET_SCR_MAIN = "MAIN";
    String TARGET_SCR_PROFILE = "PROF";
    String TARGET_SCR_CONV = "CONV";
    String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
    String TARGET_SCR_IPCALL = "IPCALL";
    /**
     * This is the same string the call-over-existing screen matches in its target filter.
     */
    String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";

    void TransactionCompleted(String result, int status);
}
