/*
 * Holds one enquiry shown as a group header in MyEnquiries. Its messageID also keys that enquiry's
 * responder rows there.
 */
package com.obvavio.cclib;

import java.util.Date;

public class MyEnqReqHdrItem
{
	public long messageID;
	public String myEnquiry;
	public Date reqDate;
	public int status;
	public int unreadCount;
	
	public MyEnqReqHdrItem(long messageID, String myEnquiry, Date reqDate, int status, int unreadCount)
	{
		this.messageID = messageID;
		this.myEnquiry = myEnquiry;
		this.reqDate = reqDate;
		this.status = status;
		this.unreadCount = unreadCount;
	}
}
