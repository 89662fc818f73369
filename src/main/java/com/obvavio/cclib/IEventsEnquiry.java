/*
 * Callbacks for a sent enquiry with its success flag and for per-friend question and response
 * counts passed as strings, with the matching event keys.
 */
package com.obvavio.cclib;

public interface IEventsEnquiry {
	String TARGET_SCR_ALL = "ALL";
	String TARGET_SCR_CONV = "CONV";

	String ENQ_SENT = "enqsent";
	String QUESCOUNT_UPDATED = "quescountupdated";
	String RESPCOUNT_UPDATED = "respcountupdated";

	void EnquirySent(String enquiryId, boolean success);
	void QuestionCountUpdated(String jidOfFriend, String count);
	void ResponseCountUpdated(String jidOfFriend, String count);
}
