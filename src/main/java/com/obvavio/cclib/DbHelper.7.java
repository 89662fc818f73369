package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import com.obvavio.cclib.model.UpiTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dates are stored as text in the pattern "yyyy-MM-dd HH-mm-ss" throughout. Most readers catch
 * exceptions and return null, 0, "" or the list built so far. insertPaymentRecord,
 * getAllPendingMessages and the database open in getFiltChatConv let them reach the caller.
 */
public class DbHelper extends SQLiteOpenHelper {

    /***********************************************************************************
     * Table: user_messages
     * Gets the last message record of a user from table user_messages,
     * based on the passed in parameter: userName
     * To construct the last message field, non-text message types are
     * replaced by a short label in the query
     ***********************************************************************************/

	public RowItem getLastMsg(String userName) {
		RowItem rowItem = null;
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			// The user name is bound twice: once for the outer filter and once for the
			// MAX(messageID) subquery that picks the newest row. Column 3 is the CASE result: a
			// label for the listed message types, else the message text.
			String qry = "SELECT messageID, username, msgtype, CASE msgtype "
                    + " WHEN 1 THEN 'Image' "
                    + " WHEN 2 THEN 'Video' "
                    + " WHEN 3 THEN 'File' "
                    + " WHEN 4 THEN '<Location>' "
                    + " WHEN 122 THEN 'Stopped sharing location' "
                    + " WHEN 71 THEN '<Poll>' "
                    + " WHEN 80 THEN '<Reminder>' "
                    + " ELSE message END, "
					+ " msgdatetime, msgdirection, status FROM user_messages WHERE "
					+ "username = ? AND "
					+ " messageID IN ( SELECT MAX(messageID) FROM user_messages WHERE username = ?);";
			cursor = readDb.rawQuery(qry, new String[] { userName, userName });
			// If there is no row or the query fails, null is returned.
			if(cursor.moveToFirst()) { // if data available, set the recordset to first object
				rowItem = new RowItem();
			} else {
                return rowItem;
			}
		} catch (Exception e) {
			return rowItem;
		}

		// If reading a field throws, the partly filled item is still returned.
		try {
            rowItem.user_name = cursor.getString(1);
			int msgType = (cursor.getInt(2));
			int msgDirection = (cursor.getInt(5));
			rowItem.setMsgDirection(msgDirection);
			rowItem.setLastMsg(MessagesHelper.getMessageInstance().getLastMsgText(msgType, cursor.getString(3), msgDirection));
			rowItem.setLastMsgDate(Utils.StringToDateTime(cursor.getString(4),
					"yyyy-MM-dd HH-mm-ss"));
			rowItem.setPingStatus(cursor.getInt(6));
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
			// in case of null values returned by db
		}
		return rowItem;
	}

	/*************************************************************************************************************
	 * Table: user_messages
	 * Gets one date which is the last date of any given message record of a passed-in user from user_messages
	 * OR returns the last date of any message of all users from user_messages if userName is passed as null
	 *************************************************************************************************************/
	
	public Date getLastMsgDateTime(String userName){
		Date lastDateTime = null;
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			String qry = null;
			String[] args = null;
			// A null userName searches across all users and binds no arguments.
			if(userName == null){
				// msgdatetime is text in "yyyy-MM-dd HH-mm-ss". Because its fields are fixed width
				// and most significant first, MAX on the string gives the latest time.
				qry = "SELECT MAX(msgdatetime)  FROM user_messages;";
			} else {
				qry = "SELECT MAX(msgdatetime)  FROM user_messages WHERE username = ?;";
				args = new String[] { userName };
			}
			cursor = readDb.rawQuery(qry, args);
			if (cursor.moveToFirst()) {
				// On an empty table or with no match, MAX still returns one row holding NULL, so
				// the method returns null.
				if(cursor.getString(0) != null)
				lastDateTime = Utils.StringToDateTime(cursor.getString(0), "yyyy-MM-dd HH-mm-ss");
				if(!cursor.isClosed()) cursor.close();
			}
		} catch (Exception e) {
		} 
		return lastDateTime;
	}
	
	/***********************************************************************************
	 * Table: user_messages
	 * Gets unread message count from table user_messages, using the passed in parameter: userName  
	 ***********************************************************************************/

	private int getUnreadMsgCount(String userName) {
		// returns how many incoming messages of the passed-in user are unread
		int totalMsgs = 0;
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			// COUNT always returns one row, so an unknown user gives 0.
			String qry = "Select COUNT(messageID) FROM user_messages Where username = ?"
					+ " AND  msgdirection = 0 AND  status < 34";
			cursor = readDb.rawQuery(qry, new String[] { userName });
			if (cursor.moveToNext()) {
				totalMsgs = cursor.getInt(0);
			}
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
		}
		return totalMsgs;
	}

	/***********************************************************************************
	 * Table: user_messages
	 * Gets the latest incoming sticker message of a contact from table user_messages
	 ***********************************************************************************/
	
    public String getSticker(MyContact myContact) {
		StringBuilder selectedSticker = new StringBuilder();
		if(myContact == null) return selectedSticker.toString();
		String userName = myContact.userName;
		// returns the latest sticker received from the contact, as "<msgIdFromOrigin>:::<message>"
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Descending msgIdFromOrigin puts the latest sticker first, and only that row is read.
			// Rows with status 48 are left out. The result is "" for a null contact, when none is
			// found, or on error.
			String qry = "Select msgIdFromOrigin, message FROM user_messages Where "
					+ "username = ? AND "
					+ " msgdirection = 0 AND " 
					+ " msgtype = 93 AND " 
					+ " status <> 48 ORDER BY msgIdFromOrigin DESC";
			Cursor dbCursor = db.rawQuery(qry, new String[] { userName });
			if (dbCursor.moveToNext()) {
				selectedSticker.append(dbCursor.getLong(0) + ":::" + dbCursor.getString(1));
			}
			if(!dbCursor.isClosed()) dbCursor.close();
		} catch (Exception e) {
        }
		return selectedSticker.toString();
	}	
	
	public String getSticker(String userName) {
		StringBuilder selectedSticker = new StringBuilder();
		// returns the latest sticker received from a user, as "<msgIdFromOrigin>:::<message>"
		try {
			SQLiteDatabase db = getReadableDatabase();
			// This is the same query as the MyContact overload, keyed by user name directly.
			String qry = "Select msgIdFromOrigin, message FROM user_messages"
					+ " Where username = ? AND "
					+ " msgdirection = 0 AND " 
					+ " msgtype = 93 AND " 
					+ " status <> 48 ORDER BY msgIdFromOrigin DESC";
			Cursor dbCursor = db.rawQuery(qry, new String[] { userName });
			if (dbCursor.moveToNext()) {
				selectedSticker.append(dbCursor.getLong(0) + ":::" + dbCursor.getString(1));
			}
			if(!dbCursor.isClosed()) dbCursor.close();
		} catch (Exception e) {
		}
		return selectedSticker.toString();
	}	
	
	/***********************************************************************************
	 * Table: pymthist 
	 * Gets transaction records of the logged-in user from table pymthist.
	 * A maximum of 200 rows, latest first, is returned
	 ***********************************************************************************/
	
	public ArrayList<UpiTransaction> getUpiPayments() {
		ArrayList<UpiTransaction> upiResult = new ArrayList<UpiTransaction>();
		try {
			SQLiteDatabase db = getReadableDatabase();
			String qry = "Select transid, approvalrefid, upiid, transamt, transdate, status, remarks"
					+ " FROM pymthist ORDER BY transdate DESC LIMIT 200";
			Cursor dbCursor = db.rawQuery(qry, null);
			while (dbCursor.moveToNext()) {
				UpiTransaction upiRowItem = new UpiTransaction();
				upiRowItem.pymtTransID = dbCursor.getString(0);
				upiRowItem.approvalRefID = dbCursor.getString(1);
				upiRowItem.upiId = dbCursor.getString(2);
				upiRowItem.transAmount = dbCursor.getDouble(3);
				upiRowItem.transDate = Utils.StringToDateTime(
						dbCursor.getString(4), "yyyy-MM-dd HH-mm-ss");
				upiRowItem.remarks = dbCursor.getString(6);
				upiRowItem.status = dbCursor.getString(5);
				upiResult.add(upiRowItem);
			}
			if(!dbCursor.isClosed()) dbCursor.close();
		} catch (Exception e) {
		}
		return upiResult;
	}
	
	/**************************************************************************************************
	 * Table: pymthist
	 * Inserts new transaction records of the logged-in user to the local db table pymthist  
	 **************************************************************************************************/
	
	public boolean insertPaymentRecord(UpiTransaction upiRowItem) {
		// Nothing here is caught, so a failure to open the database reaches the caller.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("transid", upiRowItem.pymtTransID);
		cv.put("approvalrefid", upiRowItem.approvalRefID);
		cv.put("upiid", upiRowItem.upiId);
		cv.put("transamt", upiRowItem.transAmount);
		// The date is stored in the same pattern the readers parse.
		cv.put("transdate",
				Utils.DateTimeToString(upiRowItem.transDate,
						"yyyy-MM-dd HH-mm-ss"));
		cv.put("remarks", upiRowItem.remarks);
		cv.put("status", upiRowItem.status);
		// insert returns the new row id, or -1 on error, so any positive id counts as success.
		if ((db.insert("pymthist", null, cv)) > 0L) {
			return true;
		} else {
			return false;
		}
	}
	
	/**************************************************************************************
	 * Table: mycontacts, user_messages
	 * Gets filtered profiles (user records) of different contacts of the logged-in user
	 * from table mycontacts, using table user_messages as sub-query
	 * Filtered data is fetched, based on the passed in parameter: filterType
	 * filterType 1 = contacts with important messages, otherwise contacts with unread incoming messages
	 **************************************************************************************/
	
	public ArrayList<FilteredChatProfile> getFiltChatProfiles(int filterType) {
		ArrayList<FilteredChatProfile> chatProfs = new ArrayList<FilteredChatProfile>();
		String qry = "SELECT username, membername, full_ID, profilepicid, profilepic, locked"
	            + " FROM mycontacts"
				+ " WHERE username IN (SELECT username FROM user_messages";
		if(filterType == 1){
			// Important messages are flagged with isImportant = 0, matching the read in
			// getFiltChatConv.
			qry += " WHERE isImportant = 0);";
		} else {
			// Unread incoming means direction 0 with status below 34, the same test used by the
			// counts in this class.
			qry += " WHERE status < 34 AND msgdirection = 0);";
		}
		
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getDbHelperInstance().getReadableDatabase();
			cursor = readDb.rawQuery(qry, null);
			String userName, memberName, fullID;
			int profilePicId;
			Drawable profilePic = null;
			boolean isLocked;
			while (cursor.moveToNext()) {
				userName = cursor.getString(0);
				memberName = cursor.getString(1);
				fullID = cursor.getString(2);
				profilePicId =  cursor.getInt(3);
				profilePic = ImageHelper.byteToDrawable(cursor.getBlob(4));
				isLocked = (cursor.getInt(5) == 1);
				chatProfs.add(new FilteredChatProfile(userName, memberName, fullID, profilePicId, profilePic, isLocked));
			}
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
		}
		return chatProfs;
	}
	
	/**************************************************************************************
	 * Table: user_messages 
	 * Gets filtered conversations (msg records) including date separator rows of a
	 * contact of the logged-in user, based on the passed in parameter: filterType
	 * filterType 1 = important messages, otherwise unread incoming messages
	 **************************************************************************************/

	public ArrayList<ConvRowItem> getFiltChatConv(String userName, int filterType) {
		ArrayList<ConvRowItem> chatConv = new ArrayList<ConvRowItem>();
		
		SQLiteDatabase readDb = null;
		// The database is opened outside the try, so an open failure reaches the caller. Query
		// errors return the rows built so far.
		readDb = getReadableDatabase();
		Cursor cursor = null;
		Date lastMsgDate = null;
		String qry = "Select A.messageID, A.username, A.message, A.msgtype, A.image, A.grpPingSenderUserName,"
				+ " A.grpPingSenderName, A.msgIdFromOrigin, A.msgdatetime, A.msgdirection, A.isImportant, A.status"
				+ " FROM user_messages A " 
				+ " WHERE A.username = ? AND ";
		if(filterType == 1){
			qry += " A.isImportant = 0";
		} else {
			qry += " A.status < 34 AND A.msgdirection = 0";
		}
		qry += " ORDER BY A.messageID ASC";
		try {
			cursor = readDb.rawQuery(qry, new String[] { userName });
			if(cursor.moveToFirst()) {
			do {
					MyMessage message = new MyMessage();
					message.setMessageID((cursor.getLong(0)));
					message.messageUserName = cursor.getString(1);
					message.messageBody = cursor.getString(2);
					message.setMsgType((cursor.getInt(3)));
					message.setImage(cursor.getBlob(4));
					message.setGrpPingSenderUserName(cursor.getString(5));
					message.setGrpPingSenderName(cursor.getString(6));
					message.setMsgIdFromOrigin(cursor.getLong(7));
					message.messageDateTime = Utils.StringToDateTime(cursor.getString(8), "yyyy-MM-dd HH-mm-ss");
					message.setMsgDirection(cursor.getInt(9));
					// A stored isImportant of 0 means important.
					message.setIsImportant((cursor.getInt(10) == 0)? true : false);
					message.setPingStatus(cursor.getInt(11));

					if(lastMsgDate == null){
					    message.isFirstMsgOfDay = Boolean.TRUE;
					    lastMsgDate = message.getMessageDateTime();
					} else {
				    	// A negative result from Utils.CompareDates is taken as the current
				    	// message falling on a later day than the previous one, which starts a new
				    	// day.
				    	int diff = Utils.CompareDates(lastMsgDate, message.getMessageDateTime());
				    	lastMsgDate = message.getMessageDateTime();
				    	if(diff < 0) {
				    		message.setIsFirstMsgOfDay(Boolean.TRUE);
				    	}			    	
					}
					
					ConvRowItem rowItem = Utils.MessageToConvRowItem(message);
					// A separator row with messageID -1 goes ahead of the first message of each
					// day.
					if(rowItem.isFirstMsgOfDay) {
						// date separator row
						ConvRowItem conDateItem =  new ConvRowItem(rowItem.user_name, Long.valueOf(-1L), rowItem.msgDateTime, Boolean.valueOf(true));
						chatConv.add(conDateItem);
					}
					chatConv.add(rowItem);
			} while (cursor.moveToNext());
				if(!cursor.isClosed()) cursor.close();
			}
		} catch (Exception e) {
		}
		return chatConv;
	}

	/**************************************************************************************
	 * Table: user_messages
	 * Gets my enquiries (from table user_messages) with their unread response counts
	 **************************************************************************************/

	public List<MyEnqReqHdrItem> getMyEnquiries() {
		List<MyEnqReqHdrItem> myEnquries = new ArrayList<>();
		Cursor dbCursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Responses (type 83) point back to the enquiry (type 81, outgoing) through
			// msgIdOrigPost. The subquery counts the responses still unread.
			String qry = "SELECT A.messageID, A.message, A.msgdatetime, A.status,"
					+ " (SELECT COUNT(msgIdOrigPost) FROM user_messages WHERE msgIdOrigPost = A.messageID AND "
					+ " msgtype = 83 AND "
					+ " msgdirection = 0 AND "
					+ " status < 34"
					+ ") AS unreadcount "
					+ " FROM user_messages A "
					+ " WHERE A.msgtype = 81 AND  A.msgdirection = 1"
					+ " ORDER BY A.msgdatetime DESC;";

			dbCursor = db.rawQuery(qry, null);
			while (dbCursor.moveToNext()) {
                long msgID = (dbCursor.getLong(0));
                String message = dbCursor.getString(1);
                // Enquiries with null text or a null date are left out.
                if(message != null){
					int msgStatus = dbCursor.getInt(3);
					if(dbCursor.getString(2) != null){
						Date msgDateTime = Utils.StringToDateTime(
								dbCursor.getString(2), "yyyy-MM-dd HH-mm-ss");
						int unreadCount = dbCursor.getInt(4);
						myEnquries.add(new MyEnqReqHdrItem(msgID, message, msgDateTime, msgStatus, unreadCount));
					}
				}
			}
			if(!dbCursor.isClosed()) dbCursor.close();
		} catch (Exception e) {
		}
		return myEnquries;
	}
	/**************************************************************************************
	 * Table: user_messages
	 * Returns total number of unread enquiry responses of the logged-in user
	 **************************************************************************************/
	
	public int getEnqRespCount() {
		Cursor cursor = null;
		int unreadCount = 0;
		// This is the same unread-response test as the per-enquiry count in getMyEnquiries, summed
		// over all enquiries.
		String qry = "Select COUNT(messageID) FROM user_messages Where msgdirection = 0 AND "
				+ " msgtype = 83 AND " 
				+ " status < 34"; 
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			cursor = readDb.rawQuery(qry, null);
			if (cursor.moveToNext()) {
				unreadCount = cursor.getInt(0);
			}
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unreadCount;
	}
	
	/**************************************************************************************
	 * Table: mycontacts, user_messages
	 * Identifies and returns the responders, i.e., the contacts of a user who have responded 
	 * to his/her enquiry/enquiries by inner-joining table mycontacts with table user_messages
	 * with latest enquiry response at the top
	 **************************************************************************************/
	
	public List<RowItem> getMyEnqResponders() {
		List<RowItem> myEnqResponders = new ArrayList<>();

		// The subquery keeps only the latest response (highest messageID) for each user and each
		// enquiry, so a responder appears once per enquiry answered.
		String qry = "SELECT B.msgIdOrigPost, A.username, A.membername, A.full_ID, A.profilepicid, A.profilepic,"
					+ " B.message, B.msgtype, B.msgdatetime, B.status, B.msgdirection, A.contacttype,"
					+ " A.ratingvalue, A.ratingcount FROM mycontacts A INNER JOIN user_messages B ON A.username"
					+ " = B.username AND B.msgtype = 83"
					+ " AND B.messageID IN (SELECT MAX(C.messageID) FROM "
					+ "user_messages C  WHERE C.username = B.username  AND C.msgtype"
					+ " = 83 GROUP BY C.msgIdOrigPost )"
					+ "  ORDER BY B.msgdatetime DESC;";

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(qry, null);
			while (cursor.moveToNext()) {
                StringBuilder buffer = new StringBuilder();
				String userName = cursor.getString(1);
				Drawable profilePic = ImageHelper.byteToDrawable(cursor.getBlob(5));
				// A null or non-numeric profilepicid throws here. The catch below then ends the
				// loop, and the rows added so far are returned.
				int profilePicId = Integer.valueOf(cursor.getString(4));
				long messageID = (cursor.getLong(0));
				// Only rows tied to an enquiry (msgIdOrigPost above zero) become responder items.
				if (messageID > 0L) {
					cursor.getInt(7);
					String ratingValue = cursor.getString(12);
					String ratingCount = cursor.getString(13);
					buffer.append(cursor.getString(6));
					// Ratings are appended as "message:::value:::count" only when both are
					// present. Otherwise the text is the bare message.
					if ((ratingValue != null) && (ratingCount != null)) {
						buffer.append(":::" + ratingValue + ":::" + ratingCount);
					}

					Date msgDateTime = null;
					if(cursor.getString(8) != null){
						msgDateTime = Utils.StringToDateTime(cursor.getString(8), "yyyy-MM-dd HH-mm-ss");
					}
		
					int status = cursor.getInt(9);
					RowItem rowItem = new RowItem(userName,
							cursor.getString(2), // displayName
							cursor.getString(3), // fullID
							profilePicId,
							profilePic,
							buffer.toString(),
							msgDateTime, status);
					rowItem.setMessageID(messageID);
					// This runs one more query per responder row.
					rowItem.setUnreadMsgCount(getUnreadMsgCount(userName));
					int msgDirection = cursor.getInt(10);
					rowItem.setMsgDirection(msgDirection);
					// Incoming rows still below status 34 are unread and shown in bold.
					if(msgDirection == 0 && status < 34) rowItem.setBoldDisplay(true);
					else rowItem.setBoldDisplay(false);
					myEnqResponders.add(rowItem);
				}
			}
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myEnqResponders;
	}
	/**************************************************************************************
	 * Table: user_messages
	 * Returns up to 10 latest unread incoming messages (enquiry responses excluded),
	 * one line each, for the notification text
	 **************************************************************************************/
	
	public String getUnreadMsgsForNotification() {
		StringBuilder buffer = new StringBuilder();
		String qry = "Select A.username, B.membername, C.membername"
				+ ", A.message, A.msgtype, A.grpPingSenderUserName, B.locked FROM user_messages A "
				+ " LEFT JOIN mycontacts B "
				+ " ON A.username = B.username"
				+ "  LEFT JOIN mycontacts C "
				+ " ON A.grpPingSenderUserName = C.username"
				+ "  WHERE A.msgdirection = 0 AND A.status < 34 AND A.msgtype <> 83"
				+ " ORDER BY A.msgIdFromOrigin DESC LIMIT 10";
		Cursor cursor = null;
		String txtToAppend = "";
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(qry, null);
			int length = 0;
			while (cursor.moveToNext()) {
				// The locked flag comes from the conversation's contact (B) and hides both the
				// name and the message text.
				boolean locked = (cursor.getInt(6) == 1);
                if(cursor.getString(5) == null){
                    // The LEFT JOIN keeps messages from users missing in mycontacts. For those,
                    // B.membername is null and the raw user name is shown.
                    if (cursor.getString(1) != null) {
                        txtToAppend = locked ? "A User" : cursor.getString(1);
                    } else {
                        txtToAppend = locked ? "A User" : cursor.getString(0);
                    }
                } else { // if group => ping message
					// For a group ping, prefer the sender's member name from mycontacts C, else
					// the sender's user name.
					txtToAppend = (cursor.getString(2) != null) ? (locked ? "A User" : cursor.getString(2)) : (locked ? "A User" : cursor.getString(5));
                }
                txtToAppend += " : " + (locked ? "Sent you a message" : MessagesHelper.getMessageInstance().getMsgText(cursor.getInt(4), cursor.getString(3), 0));
				length = txtToAppend.length();
				// Lines up to 34 characters are kept whole. Longer ones become their first 33
				// characters plus "..", so a 50-character line shows as 35.
				if(length < 35){
					buffer.append(txtToAppend).append("\n");
				} else {
					buffer.append(txtToAppend.substring(0, 33)).append("..").append("\n");
				}
			}
			if(!cursor.isClosed()) cursor.close();
		} catch (Exception e) {
		}
		return buffer.toString();
	}

	/****************************************************************************************
	 * Table: user_messages
	 * Returns all pending messages of the user, keyed by messageID + user name
	 ****************************************************************************************/

	public ConcurrentHashMap<String, PendingMessage> getAllPendingMessages() {
		ConcurrentHashMap<String, PendingMessage> pendingMessages = new ConcurrentHashMap<>();
		// The self join on C yields one row per message of the same user at status 27 or above, so
		// a pending message can come back several times. Keying the map by messageID plus user
		// name collapses those copies into one entry.
		String qry = "Select A.messageID, A.username, A.message, A.image, A.msgtype, A.msgIdFromOrigin,"
				+ " A.msgdatetime, A.isImportant, A.status, B.contacttype, A.msgdirection,"
				+ " A.msgpostedby, A.msgpostedat, A.repliedby, A.replytomsgat,"
				+ " A.typeofmsgrepliedto, A.replytocontent, A.replyto, C.username "
				+ " FROM user_messages A "
				+ "LEFT JOIN mycontacts B  ON A.username = B.username "
				+ " LEFT JOIN user_messages C  ON A.username = C.username AND"
				+ " C.status >= 27"
				+ " WHERE (B.contacttype = 1 AND "
				+ " A.status < 27) OR "
				+ " (B.contacttype = 2 AND "
				+ " A.status < 23)"
				+ " ORDER BY A.messageID ASC";
		// There is no try block here, so a failure to open the database, or a non-numeric
		// messageID or isImportant, reaches the caller.
		SQLiteDatabase db = getReadableDatabase();
		Date lastMsgDate = null;
		Cursor cursor = db.rawQuery(qry, null);
		if(cursor.moveToFirst()){
			do {
				int contactType = cursor.getInt(9);
				int status = cursor.getInt(8);
				int msgDirection = cursor.getInt(10);
				MyMessage message = new MyMessage();
				message.setMessageID(Long.parseLong(cursor.getString(0)));
				message.messageUserName = cursor.getString(1);
				message.setMsgIdFromOrigin((cursor.getLong(5)));
				message.setPingStatus(status);
				message.setMsgDirection(msgDirection);
				message.setMsgPostedBy(cursor.getString(11));
				if(cursor.getString(12) != null){
					message.setMsgPostedAt(Utils.StringToDateTime(cursor.getString(12), "yyyy-MM-dd HH-mm-ss"));
				}
				message.setMsgRepliedBy(cursor.getString(13));
				if(cursor.getString(14) != null){
					message.setMsgRepliedAt(Utils.StringToDateTime(cursor.getString(14), "yyyy-MM-dd HH-mm-ss"));
				}
				message.setMsgTypeOfMsgRepliedTo(cursor.getInt(15));
				message.setMsgRepliedTo(cursor.getString(16));
				message.setReplyToMsgOf(cursor.getString(17));
				// Only outgoing rows get body, image, type, date and the first-of-day flag.
				// Incoming pending rows carry just status, posting and reply fields.
				if(msgDirection == 1){ // for outgoing message,
					message.messageBody = cursor.getString(2);
					message.setImage(cursor.getBlob(3));
					message.setMsgType(cursor.getInt(4));
					message.messageDateTime = Utils.StringToDateTime(cursor.getString(6), "yyyy-MM-dd HH-mm-ss");
					message.setIsImportant((Integer.parseInt(cursor.getString(7)) == 0)? true : false);
					// Rows arrive in messageID order across all contacts, so the first-of-day flag
					// is worked out over that combined sequence, not per contact.
					if(lastMsgDate == null){
					    message.isFirstMsgOfDay = Boolean.TRUE;
					    lastMsgDate = message.getMessageDateTime();
					} else {
				    	int diff = Utils.CompareDates(lastMsgDate, message.getMessageDateTime());
				    	lastMsgDate = message.getMessageDateTime();
				    	if(diff < 0) {
				    		message.setIsFirstMsgOfDay(Boolean.TRUE);
				    	}
					}
				}
				PendingMessage myPendingMsg = new PendingMessage();
				myPendingMsg.setMessage(message);
				myPendingMsg.setContactType(contactType);
				myPendingMsg.setPingStatus(message.getPingStatus());
				boolean isFirstMessageToContact = false;
				// C.username is null only when the LEFT JOIN found no message to this user at
				// status 27 or above, and that is what marks this as the first message to the
				// contact.
				if(cursor.getString(18) == null) isFirstMessageToContact = true;
				myPendingMsg.isFirstMessageToContact = isFirstMessageToContact;
				String tempString = String.valueOf(message.messageID);
				// key combines messageID and the contact's user name
				tempString = tempString + message.messageUserName;
				pendingMessages.put(tempString, myPendingMsg);

			} while(cursor.moveToNext());
			if(!cursor.isClosed()) cursor.close();
		}
		return pendingMessages;
	}
}
