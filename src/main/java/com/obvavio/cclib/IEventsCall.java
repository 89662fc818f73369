/*
 * Callbacks for answering, rejecting and changing the state of an IP call, each given a target
 * screen string. The constants hold the target screen names and the matching event keys.
 */
package com.obvavio.cclib;

public interface IEventsCall {
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";
	String IP_CALL_ANSWER = "ipcallans";
	String IP_CALL_REJECT = "ipcallrej";
	String IP_CALL_STATE_CHANGED = "ipcallstatechanged";

	void IpCallAnswer(String targetScreen);
	void IpCallReject(String targetScreen);
	void IpCallStateChanged(String peer, int state, String targetScreen);
}
