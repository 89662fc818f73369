/*
 * Plain holder for one file attachment: owner and poster, posting time, file path, numeric type
 * and a save-a-copy flag, plus three string constants used as key names for path, type and flag.
 */
package com.obvavio.cclib.model;

public class Attachment {
	public static final String FILEPATH = "filepath";
	public static final String FILETYPE = "filetype";
	public static final String SAVEACOPY = "saveacopy";

	public String userName;
	public String filePath;
	public int fileType;
	public String postedBy, postedAt;
	public boolean saveACopy;

	public Attachment() {
		return;
	}

	public Attachment(String userName, String filePath, int fileType, String postedBy, String postedOn, boolean saveACopy) {
		this.userName = userName;
		this.filePath = filePath;
		this.fileType = fileType;
		this.postedBy = postedBy;
		// The postedOn argument is stored in the postedAt field.
		this.postedAt = postedOn;
		this.saveACopy = saveACopy;
	}
}
