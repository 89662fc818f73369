/*
 * Plain holder for one UPI payment: payment id, remarks, payment and approval reference ids, date,
 * amount and status.
 */
package com.obvavio.cclib.model;

import java.util.Date;

public class UpiTransaction {
	public String upiId;
	public String remarks;
	public String pymtTransID;
	public String approvalRefID;
	public Date transDate;
	public Double transAmount;
	public String status;

	public UpiTransaction() {
		return;
	}
	
	/**
	 * The amount arrives as a primitive double and is boxed into the Double field, so this
	 * constructor never leaves it null.
	 */
	public UpiTransaction (String upiId, String remarks, String pymtTransID, String approvalRefID, Date transDate,
			double transAmount, String status) {
		this.upiId = upiId;
		this.remarks = remarks;
		this.pymtTransID = pymtTransID;
		this.approvalRefID = approvalRefID;
		this.transDate = transDate;
		this.transAmount = transAmount;
		this.status = status;
	}

}
