/*
 * A single callback for a changed enquiry response count, with the shared target screen names and
 * the key enqrespcount.
 */
package com.obvavio.cclib;

public interface IEventsEnqResp {
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";

	String ENQ_RESP_COUNT = "enqrespcount";

	void EnqRespCountChanged(int count);
}
