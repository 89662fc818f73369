/*
 * Holds a contact record as the server sends it, with the profile picture as a Base64 string, and
 * turns it into the app's client-side MyContact through ConvertToClientVer. Most fields are public
 * and can be set directly or through the getters and setters. adminUserName and lastMsgDate are
 * private and reachable only through their accessors. distCovered, commission and isActive have no
 * accessors and are set directly.
 */
package com.obvavio.cclib;

import android.util.Base64;

import java.util.Date;

public class MyContactServerVer
{
	/**
	 * Values for contactType. Nothing in this class checks contactType against them.
	 */
	public final static int CONTACT_INDIVIDUAL = 1;
	public final static int CONTACT_GROUP = 2;
	
	public String userName;
	public String displayName;
	public String jFullID;
	public int contactType;
	public int profilePicID;
	/**
	 * Base64 text of the picture. ConvertToClientVer decodes it into bytes for the client object.
	 */
	public String profile_pic;
	private String adminUserName;
	public int markAsCCContact;
    private Date lastMsgDate; // Date of last message received from this user
    public String email;
    public String phone;
    public Date creationDate;
    public UserProperties properties;
	
	public String vehicleRegnNumber;
	
	public int distCovered;
	public float commission;
	public int isActive;
	
	// Whether this contact is also a contact in the device phone book
	public boolean amPhoneContact;
	
	/**
	 * isActive starts at 1 here and amPhoneContact at false. Every other field keeps its Java
	 * default until it is set.
	 */
	public MyContactServerVer()
	{
		amPhoneContact = false;
		isActive = 1;
	}
	
	/**
	 * isActive is not assigned here, so it keeps the int default of 0, unlike in the no-arg
	 * constructor. adminUserName, creationDate, properties, distCovered and commission also stay
	 * at their defaults.
	 */
	public MyContactServerVer(String userName, String displayName, String jFullID, int contactType, int profilePicID, String profilePic, Date lastMessageDate, String email, String phone, String vehReg)
	{
		this.userName = userName;
		this.displayName = displayName;
		this.jFullID = jFullID;
		this.contactType = contactType;
		this.profilePicID = profilePicID;
		this.profile_pic = profilePic;
        this.lastMsgDate = lastMessageDate;
        this.email = email;
        this.phone = phone;
        this.vehicleRegnNumber = vehReg;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getDisplayName()
	{
		return this.displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public String getJFullID()
	{
		return jFullID;
	}
	
	public void setJFullID(String jFullID)
	{
		this.jFullID = jFullID;
	}
	
	public int getContactType()
	{
		return contactType;
	}
	
	public void setContactType(int contactType)
	{
		this.contactType = contactType;
	}
	
	public String getAdminUserName()
	{
		return adminUserName;
	}
	
	public void setAdminUserName(String adminUserName)
	{
		this.adminUserName = adminUserName;
	}
	
	public int getMarkAsCCContact()
	{
		return this.markAsCCContact;
	}
	
	public void setMarkAsCCContact(int markAsCCContact)
	{
		this.markAsCCContact = markAsCCContact;
	}
	
	public boolean getAmPhoneContact()
	{
		return this.amPhoneContact;
	}
	
	public void setAmPhoneContact(boolean amPhoneContact)
	{
		this.amPhoneContact = amPhoneContact;
	}
	
	public void setProfilePicID(int profilePicID)
	{
		this.profilePicID = profilePicID;
	}

	public int getProfilePicID()
	{
		return this.profilePicID;
	}
	
	public String getProfilePic()
	{
		return this.profile_pic;
	}

	public void setProfilePic(String profilePic)
	{
		this.profile_pic = profilePic;
	}
	
	public Date getLastMsgDate()
	{
		return this.lastMsgDate;
	}
	
	public void setLastMsgDate(Date lastMsgDate)
	{
		this.lastMsgDate = lastMsgDate;
	}
	
	public String getEmail()
	{
		return this.email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getPhone()
	{
		return this.phone;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public String getVehicleRegnNumber()
	{
		return this.vehicleRegnNumber;
	}
	
	public void setVehicleRegnNumber(String vehicleRegnNumber)
	{
		this.vehicleRegnNumber = vehicleRegnNumber;
	}
	
	public Date getCreationDate()
	{
		return this.creationDate;
	}
	
	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}
	
	public UserProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(UserProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Builds a new MyContact by copying fields one by one, so later changes to this object do not
	 * show in the result. displayName fills both displayName and displayNamePublic, and the
	 * picture is decoded from Base64.
	 */
	public MyContact ConvertToClientVer()
	{
		MyContact myContact = new MyContact();
		
		myContact.userName = userName;
		myContact.displayName = displayName;
		myContact.displayNamePublic = displayName;
		myContact.jFullID = this.jFullID;
		myContact.contactType = this.contactType;
		myContact.adminUserName = this.adminUserName;
		myContact.markAsCCContact = this.markAsCCContact;
		myContact.amPhoneContact = this.amPhoneContact;
		myContact.isActive = this.isActive;
		myContact.profilePicID = this.profilePicID;
		
		// With no picture string, setProfilePic is not called and the client keeps its own
		// default. Text that is not valid Base64 makes Base64.decode throw
		// IllegalArgumentException, which leaves this method.
		if(this.profile_pic != null)
			myContact.setProfilePic(Base64.decode(this.profile_pic, Base64.DEFAULT));
		
		myContact.email = this.email;
		myContact.phone = this.phone;
		myContact.vehicleRegnNumber = this.vehicleRegnNumber;
		myContact.creationDate = this.creationDate;
		myContact.distCovered = this.distCovered;
		myContact.commission = this.commission;
		
		// A non-null properties object is shared by reference rather than copied, so edits through
		// either contact affect both. A null one is replaced by a fresh UserProperties, so the
		// client never gets null here.
		if(this.properties != null)
			myContact.properties = this.properties;
		else
			myContact.properties = new UserProperties();
		
		return myContact;
	}
}
