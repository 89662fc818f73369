/*
 * Listener contract for message removal. REMOVE_MSG is the key under which IEventsHandlerRecall
 * looks up RemoveMsg listeners.
 */
package com.obvavio.cclib;

public interface IEventsRecall 
{
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";
	
	String REMOVE_MSG = "RemoveMsg";
	void RemoveMsg(long msgId, String targetScreen);
	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
}
