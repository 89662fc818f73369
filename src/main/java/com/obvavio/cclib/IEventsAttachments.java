/*
 * Callbacks for attachment events: an incoming file message, a cancelled download and a finished
 * download with its path and size. The string constants name the target screens and event keys.
 */
package com.obvavio.cclib;

public interface IEventsAttachments {
	String TARGET_SCR_MAIN = "MAIN";
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_CONV = "CONV";
	String TARGET_SCR_PROFILE = "PROF";
	String TARGET_SCR_RECHARGE_HIST = "RECHARGEHIST";
	String TARGET_SCR_IPCALL = "IPCALL";
	String TARGET_SCR_IPCALL_OVER_EXISTING = "NEWCALLOE";
	String FileIncoming = "FileIncoming";
	String ATTACHMENT_DOWNLOADED = "AttachmentDownloaded";
	String DOWNLOAD_CANCELLED = "DownloadCancelled";

	void FileReceived(MyMessage message, String userName);
	void DownloadCancelled(String userName, long msgId);
	void AttachmentDownloaded(String userName, long msgId, String filePath, String fileSize);
}
