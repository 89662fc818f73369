/*
 * Listener contract for location events, with the keys IEventsHandlerLocation looks up:
 * CURR_LOCATION_RECD for CurrLocationReceived and LOCATION_SHARE_CANCELLED for
 * LocationShareCancelled.
 */
package com.obvavio.cclib;

public interface IEventsLocation 
{
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";
	
	String CURR_LOCATION_RECD = "CurrLocationRecd";
	void CurrLocationReceived(String provider, String locationData);

	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
	String LOCATION_SHARE_CANCELLED = "LocShrCncl";
	void LocationShareCancelled();

}
