/*
 * Listener contract for sync status callbacks and their registry key constants.
 */
package com.obvavio.cclib;

public interface IEventsSync 
{
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_MAIN = "MAIN";
	
	String SYNC_UPDATE = "syncupdate";
	void OnSyncUpdate(int status);

	String SYNC_COMPLETED = "synccomplete";
	void OnSyncComplete(int status);
}
