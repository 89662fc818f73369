/*
 * Listener contract for the three progress notifications. It pairs each callback with the
 * event-name constant that IEventsHandlerProgressInd uses as its registry key, and declares the
 * TARGET_SCR_ strings alongside.
 */
package com.obvavio.cclib;

public interface IEventsProgressInd 
{
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";

	String SHOW_TOAST = "ShowToast";
	void ShowToast(String displayString);

	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
	String PROGRESSBAR_SHOW = "ProgressBarShow";
	void ProgressBarShow();
	String PROGRESSBAR_HIDE = "ProgressBarHide";
	void ProgressBarHide();
}
