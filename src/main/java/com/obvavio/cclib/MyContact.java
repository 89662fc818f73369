package com.obvavio.cclib;

import android.graphics.drawable.Drawable;

import java.util.Date;
import java.util.List;

/**
 * Client form of a contact or group. The fields that MyContactServerVer.ConvertToClientVer writes
 * keep the server names; the rest are kept on the device only. The picture is held as a Drawable
 * and is transient so that Gson leaves it out.
 */
public class MyContact
{
	public String userName;
	public String displayName;
	public String displayNamePublic;
	public String jFullID;
	public int contactType;
	public String adminUserName;
	public int markAsCCContact;
	public boolean amPhoneContact;
	public boolean isMyPhoneContact;
	/**
	 * Groups use 0 for inactive. New contacts start active.
	 */
	public int isActive = 1;
	public int profilePicID;
	public transient Drawable profile_pic;
	public String email;
	public String phone;
	public String vehicleRegnNumber;
	public Date creationDate;
	public Date lastMsgRecd;
	public int distCovered;
	public float commission;
	public UserProperties properties;

	public long privacyLastChanged;
	public long lastAmOnlineRecd;
	public long lastMsgSent;
	public long findMeOrigTime;
	public String lastSeenTime;

	public boolean isBlocked;
	public boolean gdLockActive;
	public boolean fcmEnabled;
	public boolean isMuted;
	public String notifToneNormal;
	public String notifToneImp;
	public String fbToken;
	// Body of the last location message received from this contact
	public String myLocation;

	public boolean amAServiceProvider;
	public boolean amAPharmacist;

	public List<GroupMember> groupMember;

	public MyContact()
	{
	}

	public MyContact(String userName, String displayName, String jFullID, int contactType, int profilePicID, Drawable profilePic, String adminUserName, String email, String phone, String vehicleRegnNumber)
	{
		this.userName = userName;
		this.displayName = displayName;
		this.jFullID = jFullID;
		this.contactType = contactType;
		this.profilePicID = profilePicID;
		this.profile_pic = profilePic;
		this.adminUserName = adminUserName;
		this.email = email;
		this.phone = phone;
		this.vehicleRegnNumber = vehicleRegnNumber;
	}

	/**
	 * The picture is kept as a Drawable and re-encoded to bytes on every call. Null when there is
	 * no picture.
	 */
	public byte[] getProfilePic()
	{
		return ImageHelper.drawableToByteArray(this.profile_pic);
	}

	public void setProfilePic(byte[] profilePic)
	{
		this.profile_pic = ImageHelper.byteToDrawable(profilePic);
	}
}
