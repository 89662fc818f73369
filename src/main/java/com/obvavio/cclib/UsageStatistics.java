package com.obvavio.cclib;

/**
 * One usage count between two users. usageType 1 is the number of messages exchanged, which
 * usageInfo then holds as text.
 */
public class UsageStatistics {
	private String senderUserName;
	private String receiverUserName;
	private int usageType;
	private String usageInfo;

	public String getSenderUserName() {
		return senderUserName;
	}

	public void setSenderUserName(String senderUserName) {
		this.senderUserName = senderUserName;
	}

	public String getReceiverUserName() {
		return receiverUserName;
	}

	public void setReceiverUserName(String receiverUserName) {
		this.receiverUserName = receiverUserName;
	}

	public int getUsageType() {
		return usageType;
	}

	public void setUsageType(int usageType) {
		this.usageType = usageType;
	}

	public String getUsageInfo() {
		return usageInfo;
	}

	public void setUsageInfo(String usageInfo) {
		this.usageInfo = usageInfo;
	}
}
