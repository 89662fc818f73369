/*
 * Holds one group member's group name, user name and full id, plus a status of EXISTING or NEW
 * that starts as EXISTING, and the XML node and tag names for member properties.
 */
package com.obvavio.cclib;

public class GroupMember 
{
	
	public static final int EXISTING = 1;
	public static final int NEW = 2;
	
	public int status = EXISTING;
	
	private String groupName;
		
	private String userName;
	
	private String jFullID;
	
	public static final String GRP_MEMBER_XML_NODE_NAME = "property";
	public static final String GRP_MEMBER_XML_KEY_TAG = "key";
	public static final String GRP_MEMBER_XML_VALUE_TAG = "value";
	
	public String getGroupName() 
	{
		return groupName;
	}
	public void setGroupName(String groupName) 
	{
		this.groupName = groupName;
	}
	
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getjFullID() {
		return jFullID;
	}
	/**
	 * Also overwrites userName with the text before the first "@", e.g. "member1@host" gives
	 * "member1"; an id without "@" becomes the user name whole.
	 */
	public void setjFullID(String jFullID) {
		this.jFullID = jFullID;
		
		if(jFullID != null)
		{
			String [] strArray = jFullID.split("@");
			
			if(strArray != null)
			{
				userName = strArray[0];
			}
		}
	}
}
