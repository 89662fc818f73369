package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.cclib.aggservices.UpiBank;
import com.obvavio.cclib.model.CallLogRowItem;
import com.obvavio.cclib.model.City;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes contact, group, message, call log, payment and preference tables. Contacts and
 * groups share mycontacts and are matched by username.
 */
public class DbHelper extends SQLiteOpenHelper 
{

	/**
	 * Gets a writable database instance and updates the IsPhoneContact status for a given contact
	 * @param userName The user name of the contact
	 * @param isPhoneContact The new status
	 * @return The count of number of rows updated in the contacts table
	 */
	public int updateIsPhoneContactStatus(String userName, boolean isPhoneContact)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Booleans are stored as 1 or 0.
		values.put("isphonecontact", isPhoneContact?1:0);
		int count = db.update("mycontacts", values, "username=?", new String[]{userName});
		return count;
	}
	/**
	 * Updates the last message received time from a contact 
	 * @param userName The user name identifying the contact
	 * @param dt The last message received time
	 * @return The number of records affected
	 */
	private int updateContactLastMsgReceived(String userName, Date dt)
	{
		// Stays 0 if the update throws, so callers cannot tell a failure from no matching contact.
		int count = 0;
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Year-first text with fixed-width fields, so these values sort as strings in date
			// order.
			values.put("lastmsgrecd", Utils.DateTimeToString(dt, "yyyy-MM-dd HH-mm-ss"));
			count = db.update("mycontacts", values, "username=?", new String[]{userName});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return count;	
	}
		
	/** Updates the Data Guard lock status of a contact */
	public int updateContactDgLock(String userName, boolean locked)
	{
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		// Stored as 1 for locked and 0 for unlocked.
		values.put("locked", locked?1:0);
		int count = db.update("mycontacts", values, "username=?", new String[]{userName});		
		return count;		
	}
	
	public boolean deleteContact(String userName) {
        int count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String whereClause = "username=?";
            String[] whereArgs = new String[]{userName};
            // The dependent tables are cleared before mycontacts. Each delete overwrites the
            // count, and there is no transaction. A failure after an earlier delete leaves that
            // delete in place, and the result reflects the last delete that completed.
            count = db.delete("ctsplatt", whereClause, whereArgs);
            count = db.delete("myblockedcontacts", whereClause, whereArgs);
            count = db.delete("mycontacts", whereClause, whereArgs);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // On a normal run this is true only when the mycontacts row itself was removed.
        return count > 0;
    }
	
	public int updateContactProfile(MyContact contact)
	{		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("membername", contact.displayName);
		values.put("displaynamepublic", contact.displayNamePublic);
		values.put("contacttype", contact.contactType);
		// Groups share this column through updateGroupStatus.
		values.put("isactive", contact.isActive);		
		values.put("profilepic", contact.getProfilePic());
		values.put("profilepicid", contact.profilePicID);
		values.put("emailid", contact.email);
		values.put("phonenumber", contact.phone);
		values.put("vehicleregnnumber", contact.vehicleRegnNumber);
		
		String whereClause = "username=?";
		String[] whereArgs = new String[] {contact.userName};
		int count = db.update("mycontacts", values, whereClause, whereArgs);
		return count;
	}
	
	/**  Updates the name of a group
	 * @param groupID The user name of the group
	 * @param groupName The new name of the group
	 * @return Count of number of rows affected 
	 */
	public int updateGroupName(String groupID, String groupName)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String whereClause = "username=?";		
		// Group names share the membername column with contact display names.
		values.put("membername", groupName);
		int count = db.update("mycontacts", values, whereClause, new String[]{groupID});
		return count;
	}

	/**  Updates the active status of a group
	 * @param groupID The user name of the group
	 * @param isActive 1: Active 0: De Active
	 * @return Count of number of rows affected 
	 */
	public int updateGroupStatus(String groupID, int isActive)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String whereClause = "username=?";
		// The value is stored as given, with no check that it is 0 or 1.
		values.put("isactive", isActive);
		int count = db.update("mycontacts", values, whereClause, new String[]{groupID});
		return count;
	}
	/**
	 * Updates the rating value and rating count of a contact
	 * @return Count of number of rows affected
	 */
	public int updateUserRating(String ratingValue, String ratingCount, String contactId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String whereClause = "username=?";
		// Rating value and count are stored as the given strings.
		values.put("ratingvalue", ratingValue);
		values.put("ratingcount", ratingCount);
		int count = db.update("mycontacts", values, whereClause, new String[]{contactId});
		return count;
	}
	
	/**
	 * Each call inserts a new row rather than changing an existing one. It returns the new row ID,
	 * or -1 if the insert fails.
	 */
	public long updateGrpMsgRecallStatus(long messageID, int status, String userName, String grpMsgPingFrom) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("messageID", messageID);
        values.put("username", userName);
        values.put("grpPingSenderUserName", grpMsgPingFrom);
        // 41 stores recallstatus 0 and 43 stores 1. Any other status leaves the column out of the
        // insert.
        if(status == 41) {
            values.put("recallstatus", 0);
        }
        else if(status == 43) {
            values.put("recallstatus", 1);
        }
        Date dt = Utils.getCurrentDateTime();
        // This text format does not sort chronologically, unlike the "yyyy-MM-dd HH-mm-ss" format
        // used for lastmsgrecd.
        values.put("recallstatusdatetime", Utils.DateTimeToString(dt, "dd-MMM-yy HH:mm"));
        return db.insert("grp_msg_recall_sts", null, values);
    }
	
	/**
	 * Updates the message status in the Messages table 
	 * @param messageID The ID of the message
	 * @param resposeMsgForMsgRecallReject For status 40, may carry the origin message ID after ":#:"
	 * @param status The new message status
	 * @param msgIDType 1: messageID is the local message ID, otherwise the origin message ID
	 * @param userName The user name of the contact
	 * @param isAdminUser Whether the messages are removed by an admin
	 * @param sentTime The time stored along with the status 27 or 34
	 * @return The number of rows affected
	 */
	public int updateUserMessageStatus(long messageID, String resposeMsgForMsgRecallReject, int status, int msgIDType, String userName, boolean isAdminUser, long sentTime)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int count = 0;
		ContentValues values = new ContentValues();
		// Statuses not listed below change nothing and return 0.
		switch(status)
		{

		case 28:
		case 30:
		case 35:
		case 39:
		case 41:
		case 45:
		{
 			try
			{
                String[] whereArgs = new String[]{String.valueOf(messageID), userName};
                values.put("status", status);

                String whereClause = "msgIdFromOrigin=? AND username=?";

                count = db.update("user_messages", values, whereClause, whereArgs);
                // If the update throws, control falls through to the break and 0 is returned.
                return count;
			}
			catch (Exception ex)
			{
				// the count stays 0
			}
		}
		break;
		case 23:
		case 27:
		case 34:
		{
			try
			{				
			String whereColumn = "messageID=?";
			if (msgIDType != 1)
				whereColumn = "msgIdFromOrigin=?";

			String[] whereArgs = new String[]{String.valueOf(messageID), String.valueOf(status), userName};
			values.put("status", status);
			try
			{									
				// The status only moves forward. A row already at an equal or higher status is
				// left alone, so a row at 27 is never set back to 23.
				count = db.update("user_messages", values, whereColumn + " AND status<? AND username=?", whereArgs);
			}
			catch (Exception ex)
			{
				// the count stays 0
			}
			// Delivery times are recorded only for local message IDs. The row is inserted even
			// when the update above matched nothing.
			if(msgIDType == 1) {
                if(status == 27 || status == 34) {
                    values.clear();
                    values.put("messageID", messageID);
                    values.put("username", userName);
                    values.put("msgstatus", status);
                    values.put("senttime", sentTime);
                    try {
                        db.insert("msgs_dlvry_time", null, values);
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
			}
			catch (Exception ex)
			{
				// the count already updated is returned
			}		
		}
		break;
		case 40: {
		    try {
                String originMsgID = String.valueOf(messageID);
                if (resposeMsgForMsgRecallReject != null && resposeMsgForMsgRecallReject.contains(":#:")) {
                    // For "abc:#:123" the origin ID becomes "123". A value ending in ":#:" splits
                    // into one element, so index 1 throws and the outer catch returns 0.
                    originMsgID = resposeMsgForMsgRecallReject.split(":#:")[1];
                }
                String[] whereArgs = new String[]{originMsgID, userName};
                if (isAdminUser)
                    count = removeUserMsgsByAdmin(userName, originMsgID);
                else {
                    //delete only incoming messages whose status is below 34
                    count = db.delete("user_messages", "msgIdFromOrigin = ? AND username = ? AND msgdirection = 0 AND  status < 34", whereArgs);
                }
                //if nothing was deleted and no such message exists locally, the message counts as removed
                if (count < 1) {
                    // A row that survived the delete (outgoing, or at status 34 or above) keeps
                    // the count at 0.
                    String queryRecalledMSg = "SELECT 1 FROM user_messages WHERE username = ? AND  msgIdFromOrigin = " + messageID;
                    Cursor cursor = this.getReadableDatabase().rawQuery(queryRecalledMSg, new String[]{String.valueOf(userName)});
                    boolean isSelfMessage = false;
                    if (cursor.moveToNext()) {
                        if (cursor.getString(0) != null) {
                            isSelfMessage = true;
                        }
                    }
                    cursor.close();
                    if (!isSelfMessage) {
                        count = 1;
                    }
                }
            } catch (Exception ex) {
		        // the count reached so far is returned
            }
        }
		break;
		case 43: {
				try {
					MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
					// Only a missing contact or contact type 1 gets status 34. The row is matched
					// by local messageID, not by origin ID.
					if (contact == null || contact.contactType == 1) {
						String[] whereArgs = new String[]{String.valueOf(messageID), userName};
						values.put("status", 34);
						count = db.update("user_messages", values, "messageID=? AND username=?", whereArgs);
					}
				} catch (Exception ex) {
					// the count stays 0
				}
			}
			break;
		// Sets only the isImportant flag; the stored status is not touched.
		case 101:
		    try {
                values.put("isImportant", 1);
                String[] queryArgs  = new String[]{String.valueOf(messageID), userName};
                count = db.update("user_messages", values, "messageID=? AND username=?", queryArgs);
            } catch (Exception ex) {
		        // the count stays 0
            }
            break;
		default:
			break;
		}
		return count;
	}

    public Date getMsgDeliveredTime(Long messageID, String userName) {
		Date msgDeliveredTime = null;
		try {
            Cursor cur = null;
            // Ordering by msgstatus makes a 27 row win over a 34 row. senttime is read as epoch
            // milliseconds.
            String query = "SELECT senttime FROM msgs_dlvry_time WHERE messageID = " + messageID + " AND username = ? AND msgstatus IN (27,34) ORDER BY msgstatus";
            cur = getDbHelperInstance().getReadableDatabase().rawQuery(query, new String[]{String.valueOf(userName)});
            if(cur != null) {
                if(cur.moveToFirst()) {
                    long time = cur.getLong(0);
                    msgDeliveredTime = new Date(time);
                }
                if (!cur.isClosed())
                    cur.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msgDeliveredTime;
    }

	public int updateAttachmentUploadStatus(long msgIDFromOrigin, String oldFileName, int status)
	{
		int count = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		try
		{
			String[] whereArgs = new String[]{String.valueOf(msgIDFromOrigin), String.valueOf(status)};
			values.put("message",oldFileName);
			values.put("status",status);
			// The same status may be written again to refresh the file name. There is no username
			// filter, so rows for every user with this origin ID are matched.
			count = db.update("user_messages", values, "msgIdFromOrigin=? AND status<=?", whereArgs);
		}
		catch (SQLException sqlex)
		{
			sqlex.printStackTrace();
		}
		catch (Exception ex)
		{
			// the count stays 0
		}				
		return count;
	}	

	public int updateDownloadedAttachmentFilePath(long msgID, String oldFileName)
	{
		// This only serialises against other code locking this same instance.
		synchronized(this)
		{
			int count = 0;
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			try
			{
				String[] whereArgs = new String[]{String.valueOf(msgID)};
				values.put("message",oldFileName);
				count = db.update("user_messages", values, "messageID=?", whereArgs);
			}
			catch (Exception ex)
			{
				// the count stays 0
			}				
			return count;
		}
	}


    public boolean makeCallLogEntry(CallLogRowItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", item.userName);
        // Stored as epoch milliseconds; getCallLogs reads it back with new Date(long).
        values.put("time", item.callTime.getTime());
        values.put("duration", item.callDuration);
        values.put("type", item.callType);
        long id = db.insert("calllogs", null, values);
        //delete the oldest log once there are more than 100
        db.execSQL("DELETE FROM " + "calllogs" + " WHERE " + "100" + " < (SELECT COUNT(username) FROM " + "calllogs" + ") AND time IN (SELECT MIN(time) FROM " + "calllogs" + ")");
        // insert returns -1 on failure, so a positive ID means the row was written.
        return id > 0;
    }
    public List<CallLogRowItem> getCallLogs() {
        List<CallLogRowItem> logRowItems = new ArrayList<CallLogRowItem>();
        // The inner join drops logs whose username has no mycontacts row. With no ORDER BY, row
        // order is not defined.
        String query = "SELECT A.username, B.membername, A.time, A.duration, A.type FROM calllogs A INNER JOIN mycontacts B ON A.username = B.username";
        Cursor cur = this.getReadableDatabase().rawQuery(query, null);
        while (cur.moveToNext()) {
            CallLogRowItem row = new CallLogRowItem(cur.getString(0), cur.getString(1));
            row.callTime = new Date(cur.getLong(2));
            row.callDuration = cur.getLong(3);
            row.callType = cur.getInt(4);
            logRowItems.add(row);
        }
        cur.close();
        return logRowItems;
    }

    public boolean updatePollChoices(long msgIDFromOrigin, String userName, String pollChoiceRsp) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String msg = null;
        String query = "SELECT message  FROM user_messages WHERE msgIdFromOrigin = " + msgIDFromOrigin + " AND username = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName)});
        // Only the first matching row is read, but the update below rewrites every row with this
        // origin ID and user.
        if (cursor.moveToNext())
            msg = cursor.getString(0);
        if (!cursor.isClosed())
            cursor.close();
        if (msg != null) {
            // The message is stored as ":::"-separated fields, and field 2 is replaced.
            // "a:::b:::c" becomes "a:::b:::X". Fewer than three fields, including "a:::b:::" whose
            // trailing empty field split drops, means no update and false.
            String msgs[] = msg.split(":::");
            if (msgs.length > 2) {
                try {
                    msgs[2] = pollChoiceRsp;
                    msg = TextUtils.join(":::", msgs);
                    SQLiteDatabase _db = this.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    String[] whereArgs = new String[]{String.valueOf(msgIDFromOrigin), userName};
                    values.put("message", msg);
                    int status = _db.update("user_messages", values, "msgIdFromOrigin=? AND username=?", whereArgs);
                    if (status > 0)
                        isUpdated = true;
                    else
                        isUpdated = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
            return isUpdated;
    }


    public boolean updatePollMsg(String userName, long msgIDFromOrigin, String msg) {
	    boolean isUpdated = false;
        try {
            SQLiteDatabase _db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            String[] whereArgs = new String[]{String.valueOf(msgIDFromOrigin), userName};
            values.put("message", msg);
            int status = _db.update("user_messages", values, "msgIdFromOrigin=? AND username=?", whereArgs);
            if (status > 0)
                isUpdated = true;
            else
                isUpdated = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isUpdated;
    }

    public List<PaymentOption> getPaymentOptions() {
        List<PaymentOption> paymentOptions = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = null;
        String query = "SELECT id, desc, feetype, fees FROM pymt_options_master;";
        try {
            cur = db.rawQuery(query, null);
            while (cur.moveToNext()) {
                PaymentOption paymentOption = new PaymentOption();
                paymentOption.id = cur.getInt(0);
                paymentOption.desc = cur.getString(1);
                paymentOption.feeType = cur.getInt(2);
                paymentOption.fees = cur.getFloat(3);
                // Runs one slab query per option while this cursor is still open.
                paymentOption.paymentFeeSlabs = getPaymentFeeSlabs(paymentOption.id);
                paymentOptions.add(paymentOption);
            }
            try {
                if (!cur.isClosed())
                    cur.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return paymentOptions;
    }
    public List<PaymentFeeSlab> getPaymentFeeSlabs(int paymentOptionID) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<PaymentFeeSlab> paymentFeeSlabs = new ArrayList<>();
        Cursor cur = null;
        // Slabs come back in ascending slabstart order.
        String query = "SELECT slabstart, slabend, minfee, maxfee  FROM pymt_fee_slabs WHERE id = " + paymentOptionID + " ORDER BY slabstart;";
        cur = db.rawQuery(query, null);
        try {
            while (cur.moveToNext()) {
                PaymentFeeSlab paymentFeeSlab = new PaymentFeeSlab();
                paymentFeeSlab.slabStart = cur.getInt(0);
                paymentFeeSlab.slabEnd = cur.getInt(1);
                paymentFeeSlab.minFee = cur.getFloat(2);
                paymentFeeSlab.maxFee = cur.getFloat(3);
                paymentFeeSlabs.add(paymentFeeSlab);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!cur.isClosed())
                cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paymentFeeSlabs;
    }

    public List<UpiBank> getUpiBanksList(){
	    List<UpiBank> upiBanks = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = null;
        String query = "SELECT id, bank_name FROM upi_banks;";
        cur = db.rawQuery(query, null);
        try {
            while (cur.moveToNext()) {
                UpiBank bank = new UpiBank();
                bank.id = cur.getInt(0);
                bank.name = cur.getString(1);
                upiBanks.add(bank);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!cur.isClosed())
                cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return upiBanks;
    }

    public List<IMyEnqListRowItem> getCitiesList(boolean activeOnly, boolean getCitiesPref) {
        List<IMyEnqListRowItem> rowItems = new ArrayList<IMyEnqListRowItem>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, city_name, sel, active FROM citiespref");


        // Without activeOnly, inactive cities are returned as well, flagged through setActive.
        if (activeOnly)
            query.append(" WHERE active = 1");

        query.append(" ORDER BY city_name;");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery(query.toString(), null);
        try {
            while (cursor.moveToNext()) {
                City rowItem = new City();
                rowItem.setID(String.valueOf(cursor.getInt(0)));
                rowItem.setDesc(cursor.getString(1));
                // With getCitiesPref false every row comes back unselected, whatever sel holds.
                rowItem.setSelected(cursor.getInt(2) == 1 && getCitiesPref);
                rowItem.setActive(cursor.getInt(3) == 1);
                rowItems.add(rowItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowItems;
    }
    public List<IMyEnqListRowItem> getServicesList(boolean activeOnly, boolean getServicesPref) {
        List<IMyEnqListRowItem> rowItems = new ArrayList<IMyEnqListRowItem>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, svc_desc, sel, active FROM svcpref");


        if (activeOnly)
            query.append(" WHERE active = 1");

        query.append(" ORDER BY svc_desc;");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.rawQuery(query.toString(), null);
        try {
            while (cursor.moveToNext()) {
                Service rowItem = new Service();
                rowItem.setID(String.valueOf(cursor.getInt(0)));
                rowItem.setDesc(cursor.getString(1));
                // With getServicesPref false every row comes back unselected, whatever sel holds.
                rowItem.setSelected(cursor.getInt(2) == 1 && getServicesPref);
                rowItem.setActive(cursor.getInt(3) == 1);
                rowItems.add(rowItem);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (!cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowItems;
    }

    public boolean isInMyPref(int opt, String ids) {
        boolean isInMyPref = true;
        String query = "SELECT id FROM %s WHERE id IN (%s) AND active = 1 AND sel = 1;";

        Cursor cur = null;
        try {
            // Ids are comma separated and trimmed, with one placeholder each. "3, 7" gives "?,?"
            // with args ["3","7"].
            String[] idArgs = ids.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = idArgs[i].trim();
                if (i > 0)
                    placeholders.append(",");
                placeholders.append("?");
            }
            // opt 0 selects svcpref, and any other value selects citiespref.
            query = String.format(query, opt == 0 ? "svcpref" : "citiespref", placeholders.toString());
            cur = this.getReadableDatabase().rawQuery(query, idArgs);
            // True if at least one of the ids is active and selected, not all of them. A null ids
            // throws and returns false.
            isInMyPref = cur.moveToNext() && cur.getString(0) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        try {
            if (!cur.isClosed())
                cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInMyPref;
    }
}
