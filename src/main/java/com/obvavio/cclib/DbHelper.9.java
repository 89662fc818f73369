package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.Pharmacist;
import com.obvavio.cclib.heathcare.Prescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Delete the given members of a group
	 * @return false if the delete failed
	 */
	public boolean deleteGroupMembers (String groupName, List<String> membersFullID)
	{
		boolean result = true;
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			
			// One placeholder per member, so three members give "?,?,?". The group name's "?"
			// comes first in the SQL, so it must stay first in args, ahead of the member IDs.
			String nameList = TextUtils.join(",", Collections.nCopies(membersFullID.size(), "?"));
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(groupName));
			for (String memberID : membersFullID)
				args.add(String.valueOf(memberID));
			String sql = String.format("DELETE FROM mygroupsmembers WHERE groupname = ?" +
					" AND  full_ID IN (%s);", nameList);
			db.execSQL(sql, args.toArray());
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			result = false;
		}
		
	    return result;
	}
	
	public ArrayList<String> getGroupPhoneNumbers (String groupName)
	{
		ArrayList<String> phoneNumbs = new ArrayList<String>();
		
		DbHelper dbHelper = DbHelper.getDbHelperInstance();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
				
		String sql = "Select A.phonenumber phone "
			+ " FROM mycontacts A "
			+ " WHERE "
			+ "A.phonenumber IS NOT NULL "
			+ "AND username IN ("
			+ " SELECT username FROM mygroupsmembers B "
			+ " WHERE B.groupname = ?)"
			+ " ORDER BY phone ASC";
				
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(groupName) });
		
		while (cur.moveToNext()) 
		{
			String number = cur.getString(0);
			phoneNumbs.add(number);
		}
		
		cur.close();
		
		return phoneNumbs;
	}

	/**
	 * @return the number of pending received requests found, or 9999 on error
	 */
	public int deleteChatConversation (String userName)
	{
		// The count covers only received rows with msgtype 93 and a status other than 48. It is
		// what the method returns, and it decides which delete runs below.
		int delCount = 0;
		
		try
		{
			//Check if there is some message coming from the user receiver
			SQLiteDatabase dbRead = this.getReadableDatabase();
			
			String query = "SELECT COUNT(messageID) " +
					" FROM user_messages" + 
					" WHERE " +
					"username = ?" +
					" AND msgtype = 93" + 
					" AND msgdirection = 0" +
					" AND status <> 48";
			
			Cursor cur = dbRead.rawQuery(query, new String[] { String.valueOf(userName) });
			
			if (cur.moveToNext())
			{
				delCount = cur.getInt(0);				
				if (!cur.isClosed())
					cur.close();				
			}
			
			SQLiteDatabase dbWrite = this.getWritableDatabase();
			
			//If yes, then there are received messages from a user, keep the requests that were not declined
			if (delCount > 0)
			{				
				// This keeps every msgtype 93 row whose status is not 48, whatever its direction,
				// and deletes all other rows of this user.
				dbWrite.delete("user_messages",
						"username = ? AND " +
						"(msgtype <> ? OR (" +
						"msgtype = ? AND " + 
						"status = ?))",
				new String[] { userName, String.valueOf(93), 
						String.valueOf(93),
						String.valueOf(48) } );				
			}
			else
			{
				//Delete all messages from the user sent/received
				dbWrite.delete("user_messages", 
						"username = ?",
						new String[] 
							{ userName } );
			}
		}
		catch (Exception excp)
		{
			// 9999 marks an error, so callers must not treat it as a real count.
			delCount = 9999;
		}
				
		return delCount;		
	}	
	
	/**
	 * @return the origin id of the matching find-me message, or 0 if there is none
	 */
	public long getFindMeOrigTime (String userName,
			long findMeOrigTime)
	{
		// The WHERE clause matches msgIdFromOrigin to findMeOrigTime. So a hit returns that same
		// value, and no hit returns 0.
		long origTime = 0;
		
		SQLiteDatabase dbRead = getReadableDatabase();
		
		String query = "SELECT msgIdFromOrigin" +
				" FROM user_messages" + 
				" WHERE username" +
				" = ? AND " + 
				" msgIdFromOrigin" +
				" = " + findMeOrigTime + " AND " +
				" msgtype" +
				" = 4";		
		
		Cursor cur = dbRead.rawQuery(query, new String[] { String.valueOf(userName) });
		
		if (cur.moveToNext())
		{
			origTime = cur.getLong(0);
			if (!cur.isClosed())
				cur.close();
		}		
		return origTime;
	}
	
	/**
	 * @return id, message and date of each reminder that is not yet due
	 */
	public List<String[]> getAllActiveReminders()
	{		
		List<String[]> reminders = new ArrayList<String[]>();
		
		try
		{
			SQLiteDatabase dbRead = this.getReadableDatabase();
			
			String query = "SELECT msgIdFromOrigin, message" +
				" FROM user_messages" +
				" WHERE msgtype" +
				" = 80 AND " +
				" ((msgdirection" +
				" = 0 AND status" +
				" <> 45)" +
				" OR " +
				" username = ?)";				
			
			Cursor cur = dbRead.rawQuery(query, new String[] {
					String.valueOf(MessagesHelper.getMessageInstance().getMyUserName()) });					
			
			while (cur.moveToNext()) 
			{
				String reminder = cur.getString(1);
				//Reminder text and date are stored as "<message>###<date>"
				String[] splitRemnder = reminder.split("###");
				String dtString = splitRemnder[1];
				
                // This pattern is day-first with dashes in the time, unlike the "yyyy-MM-dd
                // HH-mm-ss" used for the order tables.
                Date remindDate = Utils.StringToDateTime(dtString, "dd-MM-yyyy HH-mm-ss");
				
				// A reminder due exactly now is still kept. Only those already past are left out.
				if (System.currentTimeMillis() <= remindDate.getTime() )
				{
					reminders.add ( new String[] { 
					    String.valueOf(cur.getLong(0)), splitRemnder[0],
						splitRemnder[1] });
				}
			}
			
			if (!cur.isClosed())
				cur.close();
			
		}
		catch (Exception excp)
		{
			
		}
		
		return reminders;		
	}
	
	/**
	 * @param lastSendTime only messages from this time on are counted
	 * @return the message count per user
	 */
	public List<UsageStatistics> getMsgExchangeCount (Long lastSendTime)
	{
		List<UsageStatistics> statDataList = new ArrayList<UsageStatistics>();
		
		SQLiteDatabase dbRead = this.getReadableDatabase();
		
		// msgdatetime is compared as text. The year-first, zero-padded "yyyy-MM-dd HH-mm-ss" form
		// sorts in time order, so ">=" selects the later messages. Another pattern would break
		// that comparison.
		String query = "SELECT username, " +
				"COUNT(username) " + 
				" FROM user_messages" +
				" WHERE msgdatetime" + 
				" >= '" + Utils.DateTimeToString(new Date (lastSendTime), "yyyy-MM-dd HH-mm-ss") + "' AND " +
				" ((msgdirection" +
				" = 1 AND " +				
				" status" +
				" >= 27) OR " +
				" (msgdirection" +
				" = 0))" +
				" GROUP BY username;";
		
		Cursor cur = dbRead.rawQuery(query, null);	
		
		while (cur.moveToNext()) 
		{
			UsageStatistics tupleMsgCount = new UsageStatistics();
			tupleMsgCount.setSenderUserName(
					MessagesHelper.getMessageInstance().getMyUserName());
			tupleMsgCount.setReceiverUserName(cur.getString(0));
			tupleMsgCount.setUsageType(1);
			tupleMsgCount.setUsageInfo(String.valueOf(cur.getInt(1)));
			
			statDataList.add(tupleMsgCount);
		}
		
		if (!cur.isClosed())
			cur.close();
		
		return statDataList;
	}
	
	/**
	 * @return true if every entry was updated or inserted
	 */
	public boolean insertMsgExchangeCount (List<UsageStatistics> statsList)
	{
		SQLiteDatabase db = getReadableDatabase();	
		db = getWritableDatabase();
		long id; 
		int success;
		ContentValues values = new ContentValues();
		
		int successInsOrUpd = 0;
		
		for (UsageStatistics stats : statsList) 
		{			
			// The clear is needed because the key columns added by the previous insert would
			// otherwise go into the next update as well.
			values.clear();
			
			values.put("usageinfo", 
					stats.getUsageInfo());
			values.put("processed", 0);
			
			// Update first and insert only when no row matched. values already holds usageinfo and
			// processed, so the inserted row gets those plus the key columns.
			success = db.update("usage_stats",
						values, 
						"senderusername" +
						"=? AND " +
						"receiverusername" +
						"=? AND " +
						"usagetype" + "=?", 
						new String[] { stats.getSenderUserName(),
								stats.getReceiverUserName(),
								String.valueOf(stats.getUsageType()) } );	
			
			id = 0;
			if (success < 1)
			{	
				values.put("senderusername", 
						stats.getSenderUserName());
				values.put("receiverusername", 
						stats.getReceiverUserName());
				values.put("usagetype", 
						stats.getUsageType());
				values.put("processed", 0);
				
				id = db.insert("usage_stats",
						null, values);
			}
				
			// An update that touches two or more rows neither counts nor inserts, so the method
			// then returns false. An empty list returns true.
			if (id > 0 || success == 1)
				successInsOrUpd++;
		}	
		
		return (statsList.size() == successInsOrUpd) ? true : false;
	}

	public boolean addNewPrescriptionOrder (Prescription prescObj)
	{
		Long success = 0l;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put ("orderid", 
					prescObj.orderID);
			
			// Other methods parse orderdate back with this same pattern. Both must change
			// together.
			values.put("orderdate",
					Utils.DateTimeToString(new Date (prescObj.orderDateInMs),
					"yyyy-MM-dd HH-mm-ss"));
			
			values.put ("msgID", 
					prescObj.msgID);
			
			values.put ("raisedby", 
					prescObj.userName);
			
			values.put ("name", 
					prescObj.name);
		
			values.put ("homenum", 
					prescObj.homeNumber);
			
			values.put ("address", 
					prescObj.address);
			
			values.put ("coord", 
					prescObj.coord);
			
			values.put ("cityid", 
					prescObj.cityid);
			
			values.put("distfromstore", 
					prescObj.distanceFromStore);
			
			// The prescription column is set only when an image is present.
			if (prescObj.imgPrescp != null)
				values.put ("prescription", 
					Utils.drawableToByteArray(prescObj.imgPrescp));
			
			values.put ("prescplocalpath", 
					prescObj.prescpPathLocal);
					
			values.put ("sentto", 
					prescObj.sentToUserName);
			
			values.put ("isurgent", 
					prescObj.isUrgent);
			
			values.put ("neededby", 
					prescObj.neededBy);	
			
			values.put ("comments", 
					prescObj.comments);
			
			values.put ("status", 
					prescObj.status);
			
			success = db.insert("porders", 
					null, values);
		}
		catch (Exception excp)
		{
			
		}
		
		return success > 0;
	}
	
	public boolean addOfferToPrescriptionOrder (Offer offerObj)
	{
		/*The offer's date and time is checked with the existing one in DB, 
		 * if the date of the existing one is older then the offer is stored,
		 * if the existing one is latest then it is discarded*/
		boolean stored = false;
		
		try
		{	
			//Check if a record exists or not
			SQLiteDatabase db = getReadableDatabase();		
			boolean storeRecord = true;		
			// This reads the first offer stored for the order, from any pharmacist. An incoming
			// offer older than it is dropped, and an equal time is still stored.
			Cursor cursor = db.rawQuery("SELECT offerdate" +
				" FROM porderoffers" +
				" WHERE orderid" +
				" = " + offerObj.orderID,
				null);
			
			if (cursor.moveToNext())
			{
				Long ticks = 
		                Utils.StringToDateTime(
		                		cursor.getString(0),
		                        "yyyy-MM-dd HH-mm-ss").getTime();
				if (ticks > offerObj.offerDateInMs)
					storeRecord = false;
			}
			
			cursor.close();
			
			if (storeRecord)
			{
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				
				values.put ("orderid", 
						offerObj.orderID);
				
				values.put("offerdate",
						Utils.DateTimeToString(new Date (offerObj.offerDateInMs),
						"yyyy-MM-dd HH-mm-ss"));
				
				values.put ("msgID", 
						offerObj.msgID);	
				
				values.put ("pharmausername", 
						offerObj.pharmaUserName);
				
				values.put ("senttousername", 
						offerObj.senttoUserName);
				
				values.put ("quotedprice", 
						offerObj.quotedPrice);
				
				// -1.0 is stored when there is no finalised price.
				values.put ("finalprice", 
						offerObj.finalisedPrice == null ? -1.0 : offerObj.finalisedPrice.doubleValue());
				
				//Calculate the distance from the store
				if (!offerObj.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
				{
					if (offerObj.storeCoord != null)
					{
						//First Get the base coordinates
						String baseCoord = MessagesHelper.getMessageInstance().getMyProfile().myBaseLocation;	
						if (baseCoord != null)
						{
							String [] coordVals = baseCoord.split(",");
							Double srcLat = Double.valueOf(coordVals[0]);
							Double srcLong = Double.valueOf(coordVals[1]);
							
							LatLng myLocation = new LatLng(srcLat, srcLong);
							
							coordVals= offerObj.storeCoord.split(",");
							srcLat = Double.valueOf(coordVals[0]);
							srcLong = Double.valueOf(coordVals[1]);
						
							values.put("distfromstore", 
									FindMyFriend.getDistanceToLocation(myLocation,
									new LatLng(srcLat, srcLong)));						
						}										
					}					
				}				
				
				values.put ("allitems", 
						offerObj.allItemsCovered ? 1 : 0);
				
				values.put ("comments", 
						offerObj.comments);	
				
				values.put ("status", 
						offerObj.status);
				
				//Check if the same pharma's offer has already arrived. If yes, 
				//then just update this
				long id = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"pharmausername=?",
					new String[] 
						{ String.valueOf(offerObj.orderID), 
						offerObj.pharmaUserName } );
				
				if (id == 0)
				{
					id = db.insert("porderoffers", 
							null, values);
				}
				
				stored = id > 0;
			}
		}
		catch (Exception excp)
		{
			
		}
		
		return stored;
	}
	
	/*
	 * The offer's status decides which offer rows are updated; afterwards the
	 * status of the order itself is updated as well.
	 */
	public boolean updatePrescriptionOrderStatus (Offer offerObj, long rqtMsgFromOrig, Prescription rqstObj)
	{
		boolean updated = false;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			long success = 0;
			
			//Update the PrescOffer Table now
			if (offerObj.status == 0)
			{
				if (rqstObj == null)
				{
					//Get the prescription object
					Cursor cursor = getReadableDatabase().rawQuery(
							"SELECT message" +
							" FROM user_messages" +
							" WHERE msgIdFromOrigin" +
							" = " + rqtMsgFromOrig,
							null);
					
					if (cursor.moveToNext())
					{
						String prescpObj = cursor.getString(0);
					
						Gson gson = new Gson();
						rqstObj = gson.fromJson(prescpObj, Prescription.class);
					}
					
					cursor.close();
				}
				
				if (rqstObj != null)
				{
					rqstObj.status = 1; 
					String jsonObj = new Gson().toJson(rqstObj);						
					
					values.clear();
					values.put ("message", 
							jsonObj);
					
					long updCount = db.update("user_messages", 
							values,
							"msgIdFromOrigin = ?",
							new String [] { 
							String.valueOf(rqtMsgFromOrig) });
					
					if (updCount > 0)
					{					
						values.clear();
						values.put ("status", 
								rqstObj.status);				
							
						success = db.update("porders", 
								values,
								"orderid=?",
							new String[] 
								{ String.valueOf(offerObj.orderID) } );
					}
				}
			}
			else if (offerObj.status == 5)
			{
				values.put ("status", 
						offerObj.status);
				
				// Every offer of the order is set to 5 except those already at 3.
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"status<>?",
					new String[] 
						{ String.valueOf(offerObj.orderID),						
					  			String.valueOf(3) } );
			}
			else if (offerObj.status == 13)
			{
				// The offer row gets 12, while the order row later gets 13 from the list below.
				values.put ("status", 
					12);			
				
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"pharmausername=?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			}
			else if (offerObj.status == 3 && offerObj.allItemsCovered)
			{
				// The offer row gets 3 here, and every other pharmacist's offer on the order is
				// set to 5.
				values.put ("status", 
						offerObj.status);			
				
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"pharmausername=?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
					
				//Change the status of all the other Offers except this one
				ContentValues values1 = new ContentValues();
				values1.put ("status", 
						5);			
				
				db.update("porderoffers", 
						values1,
						"orderid=?" +
						" AND " +
						"pharmausername<>?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			}
			else if (offerObj.status == -1)
			{
				if (rqstObj == null)
				{
					//Get the prescription object
					SQLiteDatabase readDB = getReadableDatabase();
					String sql = "SELECT message" +
							" FROM user_messages" +
							" WHERE msgIdFromOrigin" +
							" = " + rqtMsgFromOrig;
					
					Cursor cursor = readDB.rawQuery(sql, null);
					
					if (cursor.moveToNext())
					{
						String prescpObj = cursor.getString(0);
					
						Gson gson = new Gson();
						rqstObj = gson.fromJson(prescpObj, Prescription.class);
					}
					
					cursor.close();
				}
						
				if (rqstObj != null)
				{
					rqstObj.status = offerObj.status; 
					String jsonObj = new Gson().toJson(rqstObj);						
					
					values.clear();
					values.put ("message", 
							jsonObj);
					
					values.put (
							"msgtype", 
							109);
				
					// This row is matched by messageID, not msgIdFromOrigin. success is forced to
					// 1, so porders gets -1 even when nothing here changed.
					db.update("user_messages", 
							values,
							"messageID = ?",
							new String [] { 
							String.valueOf(rqtMsgFromOrig) });
				}
				
				success = 1;
			}
			else
			{
				values.put ("status", 
						offerObj.status);
				
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"pharmausername=?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			}			
				
			if (success > 0)
			{
				//Update the status in the Order Table as well
				ContentValues values1 = new ContentValues();
				
				// allItemsCovered is tested before the specific statuses, so any status with all
				// items covered is copied as is. For example, 3 with all items gives 3, and 3
				// without them gives 4.
				if (offerObj.status == 0)
				{
					values1.clear();
					values1.put ("status", 
							1);
					
					success = db.update("porders", 
							values1,
							"orderid=?",
							new String[] 
								{ String.valueOf(offerObj.orderID) } );
				}
				else if (offerObj.allItemsCovered)
				{
					values1.put ("status", 
							offerObj.status);
					
					success = db.update("porders", 
							values1,
							"orderid=?",
							new String[] 
								{ String.valueOf(offerObj.orderID) } );
				}
				else if (offerObj.status == 3)
				{
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					values1.put ("status", 
							4);
					
					success = db.update("porders", 
							values1,
							"orderid=?",
							params);
				}
				else if (offerObj.status == 8)
				{
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					values1.put ("status", 
							9);
					
					success = db.update("porders", 
							values1,
							"orderid=?",
							params);
				}
				else if (offerObj.status == -1 ||
						offerObj.status == 5 ||
						offerObj.status == 20 ||
						offerObj.status == 12 ||
						offerObj.status == 13)
				{
					values1.put ("status", 
							offerObj.status);
					
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					
					success = db.update("porders", 
							values1,
							"orderid=?",
							params);
				}
			}
			
			updated = success > 0 ? true : false;			
		}
		catch (Exception excp)
		{
			
		}
		
		return updated;
	}
	
	public boolean updatePrescriptionOrderFinalPrice (Offer offerObj)
	{				
		boolean updated = false;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			long success = 0;
			
			//Update the PrescOffer Table now
			values.put("finalprice", 
					offerObj.finalisedPrice == null ? -1.0 : offerObj.finalisedPrice.doubleValue());
			
			values.put ("status", offerObj.status);
				
			success = db.update("porderoffers", 
					values,
					"orderid=? AND " +
					"pharmausername=?",
					new String[] { String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			
			if (success > 0)
			{
				//Update the status in the Order Table as well
				ContentValues values1 = new ContentValues();
				
				values1.clear();
				// Status 8 maps to 8 when all items are covered and to 9 otherwise. Any other
				// status is copied unchanged.
				values1.put ("status", 
						offerObj.status == 8 ?
								!offerObj.allItemsCovered ? 9 : 
									8 : offerObj.status);
				
				success = db.update("porders", 
						values1,
						"orderid = ?",
						new String[] 
							{ String.valueOf(offerObj.orderID) } );
				
			}
			
			updated = success > 0 ? true : false;			
		}
		catch (Exception excp)
		{
			
		}
		
		return updated;
	}
	
	public boolean updateOfferRating (String offerID, String senttoUserName,
			int ratingValue, String comment)
	{
		boolean updated = false;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put ("ratingvalue", 
					ratingValue);
			
			values.put ("ratingcomment", comment);
				
			// offerID is matched against orderid and senttoUserName against pharmausername.
			if (db.update("porderoffers", 
					values,
					"orderid=?" +
					" AND " +
					"pharmausername=?",
					new String[] { offerID, senttoUserName } ) > 0)				
				updated = true;			
		}
		catch (Exception excp)
		{
			
		}
		
		return updated;
	}

	/**
	 * Replaces the stored list of preferred pharmacists
	 * @return whether the last insert succeeded
	 */
	public boolean updatePrefPharmaList (List<Pharmacist> phPrefList)
	{
		// The old list is deleted before the inserts, with no transaction. An empty list leaves
		// the table empty. The result reflects only the last insert, and an exception leaves it at
		// its last value.
		boolean result = true;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			
			//First delete the whole list
			db.delete("prefpharma", null, null);
			
			ContentValues values = new ContentValues();
			
			for (Pharmacist pObj : phPrefList)
			{
				values.clear();
				
				values.put ("username", 
						pObj.userName);
				
				values.put ("name", 
						pObj.name);
				
				values.put ("city", 
						pObj.cityId);
				
				values.put ("pincode", 
						pObj.pincode);
				
				values.put ("ratingvalue", 
						pObj.ratingValue);
				
				values.put ("ratingcount", 
						pObj.ratingCount);
					
				result = db.insert("prefpharma", 
						null, values) > 0;				
			}			
		}
		catch (Exception excp)
		{
			
		}
		
		return result;
	}
	
	public boolean updatePrescriptionLocalPath (Long orderID, String localpath)
	{
		boolean result = false;		
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues value = new ContentValues();
		value.put("prescplocalpath", localpath);
		result = 
		db.update(
				"porders",
				value, 
				"orderid = ?", 
				new String[] { String.valueOf(orderID) }) > 0;		
		
		return result;
	}
	
	/**
	 * @return true if at least one order was deleted
	 */
	public boolean deletePharmaOrders (int orderStatInCues, 
			List<Prescription> ordersToDelete)
	{
		boolean result = true;
		
		int delCnts = 0;
				
		try
		{
			// Both clauses take three arguments: orderid, raisedby, then orderid again. In the
			// first clause the repeat is a plain match, and in the second it feeds the subquery.
			// That is why the order ID is passed twice below.
			String whereClause = orderStatInCues == 1 ?
					"orderid=? AND raisedby=? AND status IN (-1,13,12,20) AND orderid=?" :
				"orderid=? AND raisedby=? AND (status IN (-1,5,8,12,20) " +
				" OR (status = 1 AND NOT EXISTS (" + 
				"SELECT 1 FROM porderoffers WHERE orderid=? AND status NOT IN (5,-1))))";
			
			SQLiteDatabase dbWrite = this.getWritableDatabase();
			
			for (Prescription offerObj : ordersToDelete)
			{				
				int deleted =
				dbWrite.delete(
				"porders",
				whereClause,
				new String[] 
					{ String.valueOf(offerObj.orderID), offerObj.userName, 
						String.valueOf(offerObj.orderID) } );
				
				if (deleted > 0)
				{
					// Offers are removed only after their order row was deleted, matched on
					// senttousername.
					dbWrite.delete("porderoffers",
						"orderid=?" + " AND " +
						"senttousername=?",
						new String[] 
							{ String.valueOf(offerObj.orderID), offerObj.userName } );
					delCnts += deleted;
				}				
			}
			
			// The result is false when nothing was deleted or a SQLException occurred.
			if (delCnts <= 0)
				result = false;
		}
		catch (SQLException excp)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * @param restrictDays maximum age of an open order in milliseconds
	 * @return true if an open order is older than that
	 */
	public boolean pharmaMyOpenOrdersExist (long restrictDays)
	{
		boolean exists = false;
		
		try
		{
			long todaysDate = System.currentTimeMillis();
			
			//Get the date and status of all orders
			SQLiteDatabase dbRead = this.getReadableDatabase();
			
			String query = "SELECT orderdate" +
					", status" +
					" FROM porders";
									
			Cursor cursor = dbRead.rawQuery(query, null);
			
			while (cursor.moveToNext())
			{
				Date dateOfOffer = 
		                Utils.StringToDateTime(
		                cursor.getString(0),
		                "yyyy-MM-dd HH-mm-ss");
				
				int status = cursor.getInt(1);
				
				// Only statuses 1, 3 and 8 count as open here. The loop stops at the first stale
				// one.
				if (status == 1 ||
						status == 3 ||
						status == 8)
				{
					// restrictDays is in milliseconds, so three days is 259,200,000.
					if (todaysDate - dateOfOffer.getTime() > restrictDays)
					{
						exists = true;
						break;
					}
				}
			}	
			
			cursor.close();
		}
		catch (Exception excp)
		{
			
		}
		
		return exists;
	}
	
	/**
	 * @param restrictDays maximum age of an open order in milliseconds
	 * @return true if an open order is older than that
	 */
	public boolean pharmaCustOpenOrdersExist (long restrictDays)
	{
		boolean exists = false;
		
		try
		{
			long todaysDate = System.currentTimeMillis();
			
			//Get the date and status of all orders
			SQLiteDatabase dbRead = this.getReadableDatabase();
			
			String query = "SELECT orderdate" +
					", status" +
					" FROM porders";
									
			Cursor cursor = dbRead.rawQuery(query, null);
			
			while (cursor.moveToNext())
			{
				Date dateOfOffer = 
		                Utils.StringToDateTime(
		                cursor.getString(0),
		                "yyyy-MM-dd HH-mm-ss");
				
				int status = cursor.getInt(1);
				
				// Unlike the method above, only status 3 counts as open here.
				if (status == 3)
				{
					if (todaysDate - dateOfOffer.getTime() > restrictDays)
					{
						exists = true;
						break;
					}
				}
			}	
			
			cursor.close();
		}
		catch (Exception excp)
		{
			
		}
		
		return exists;
	}
}
