/*
 * One group participant row: user and member names, full id, role, admin and removal flags, and a
 * profile picture. The picture is kept as a Drawable; the constructor takes one directly, while
 * setProfilePicture converts raw bytes through ImageHelper when it is called. The loaded flag is
 * separate state that no method here changes on its own.
 */
package com.obvavio.cclib.model;

import android.graphics.drawable.Drawable;

import com.obvavio.cclib.ImageHelper;

public class GroupPListRowItem {
	private String user_name;
	private String member_name;
	private String full_id;
	private Drawable profile_pic;
	private int profilePicID;
	/**
	 * Starts false and changes only through setIsProfilePicLoaded; setting the picture does not
	 * update it.
	 */
	private boolean isProfilePicLoaded = false;
	private String role;
	private boolean isMarkedForRemoval;
	/**
	 * Public and not set by either constructor, so it starts false.
	 */
	public boolean isAdmin;
	
	public GroupPListRowItem() {
		return;
	}
	public GroupPListRowItem(String user_name, String member_name, String full_id, Drawable profile_pic, int profilePicID, String role) {
		this.user_name = user_name;
		this.member_name = member_name;
		this.full_id = full_id;
		this.profile_pic = profile_pic;
		this.profilePicID = profilePicID;
		this.role = role;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getMember_name() {
		return member_name;
	}

	public void setMember_name(String member_name) {
		this.member_name = member_name;
	}

	public String getFullID() {
		return full_id;
	}

	public void setFullID(String full_id) {
		this.full_id = full_id;
	}

	public void setProfilePicture(byte[] profile_pic) {
		this.profile_pic = ImageHelper.byteToDrawable(profile_pic);
	}

	public Drawable getProfilePictureDrawable() {
		return profile_pic;
	}
	
	public int getProfilePicID() {
		return this.profilePicID;
	}
	
	public void setProfilePicID(int profilePicID) {
		this.profilePicID = profilePicID;
	}
	
	public boolean IsProfilePicLoaded() {
		return isProfilePicLoaded;
	}
	
	public void setIsProfilePicLoaded(boolean IsProfilePicLoaded) {
		isProfilePicLoaded = IsProfilePicLoaded;
	}
	
	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public boolean isMarkedForRemoval() {
		return isMarkedForRemoval;
	}
	
	public void setMarkedForRemoval(boolean isMarkedForRemoval) {
		this.isMarkedForRemoval = isMarkedForRemoval;
	}
}
