package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

/**
 * A group (or chat) that has polls. The picture is kept as raw bytes and converted on every
 * getProfilePicDrawable call.
 */
public class PollGroupRowItem {
	private String userName;
	private String groupName;
	private byte[] profilePic;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public byte[] getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(byte[] profilePic) {
		this.profilePic = profilePic;
	}

	public Drawable getProfilePicDrawable() {
		return ImageHelper.byteToDrawable(profilePic);
	}
}
