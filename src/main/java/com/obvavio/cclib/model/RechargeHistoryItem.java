/*
 * Record of one mobile recharge: who made it, the number and operator, the operator's transaction
 * id, date, amount and status. Values come from the full constructor, and status is the only field
 * with a setter. The no-argument constructor leaves strings and date null and numbers zero.
 */
package com.obvavio.cclib.model;

import java.util.Date;

public class RechargeHistoryItem {
	private String userName;
	private String memberName;
	private String mobileNumber;
	private String operatorCode;
	private int operatorType;
	private String operatorTransID;
	private Date transDate;
	/**
	 * A primitive double, so a missing amount reads as 0.0 rather than null.
	 */
	private double transAmount;
	private String status;
	
	public RechargeHistoryItem () {
		return;
	}
	
	public RechargeHistoryItem (String userName, String memberName, String mobileNumber, String operatorCode, int operatorType, String operatorTransID, Date transDate,
			double transAmount, String status) {
		this.userName = userName;
		this.memberName = memberName;
		this.mobileNumber = mobileNumber;
		this.operatorCode = operatorCode;
		this.operatorType = operatorType;
		this.operatorTransID = operatorTransID;
		this.transDate = transDate;
		this.transAmount = transAmount;
		this.status = status;
	}

	public String getMemberName() {
		return memberName;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public String getOperatorCode() {
		return operatorCode;
	}
	public int getOperatorType() {
		return operatorType;
	}
	public String getOperatorTransID() {
		return operatorTransID;
	}
	public Date getTransDate() {
		return transDate;
	}
	public double getTransAmount() {
		return transAmount;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
