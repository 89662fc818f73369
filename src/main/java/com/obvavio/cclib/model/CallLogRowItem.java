/*
 * One call-log row holding caller names, a call type code, call time, duration and a profile
 * picture kept as raw bytes.
 */
package com.obvavio.cclib.model;

import android.graphics.drawable.Drawable;

import com.obvavio.cclib.ImageHelper;

import java.util.Date;

public class CallLogRowItem {
	public String userName;
	public String member_name;
	public int callType;
	private byte[] profile_pic;
	public Date callTime;
	public Long callDuration;

	public static final int DISCONNECTED_TYPE = -1;
	public static final int INCOMING_TYPE = 1;
	public static final int OUTGOING_TYPE = 2;
	public static final int MISSED_TYPE = 3;
	public static final int INCALL_TYPE = 11;
	
	public CallLogRowItem() {
		return;
	}
	public CallLogRowItem(String userName, String member_name) {
		this.userName = userName;
		// A null member name falls back to the user name, so this constructor never leaves
		// member_name null.
		if (member_name == null) {
			member_name = userName;
		}
		this.member_name = member_name;
	}

	public Drawable getProfilePictureDrawable() {
		// The stored bytes are converted through ImageHelper on every call; no Drawable is kept in
		// this object.
		return ImageHelper.byteToDrawable(profile_pic);
	}
	public void setProfilePicture(byte[] profile_pic) {
		this.profile_pic = profile_pic;
	}
}
