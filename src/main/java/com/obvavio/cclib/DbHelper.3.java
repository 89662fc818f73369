package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.GMapNearbyPlace;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.cclib.aggservices.TelecomCircle;
import com.obvavio.cclib.aggservices.UpiBank;
import com.obvavio.cclib.model.City;
import java.util.HashMap;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Rows are appended without clearing the table first. The result is true only if every insert
	 * returned a row ID, and an empty list gives true.
	 */
	private boolean insertPaymentFeeSlab(SQLiteDatabase db, List<PaymentFeeSlab> list) {
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (PaymentFeeSlab obj : list) {
			values.clear();
			values.put("id", obj.paymentID);
			values.put("slabstart", obj.slabStart);
			values.put("slabend", obj.slabEnd);
			values.put("minfee", obj.minFee);
			values.put("maxfee", obj.maxFee);
			long rowid = db.insert("pymt_fee_slabs", null, values);
			isSuccess = isSuccess && (rowid > 0);
		}
		return isSuccess;
	}


	/**
	 * This replaces the whole table. A failed delete is logged and the inserts still run. Rows are
	 * written one at a time, so a failed insert returns false but keeps the rows that did go in.
	 */
	public boolean insertUpiBanksList(List<UpiBank> upiBankList) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete("upi_banks", null, null);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (UpiBank obj : upiBankList) {
			values.clear();
			values.put("id", obj.id);
			values.put("bank_name", obj.name);
			long rowid = db.insert("upi_banks", null, values);
			isSuccess = isSuccess && (rowid > 0);
		}
		return isSuccess;
	}


	public boolean insertUserDemogMasterList(UserDemographicsMaster userDemogMaster) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete("age_grp_master", null, null);
			db.delete("user_occ_master", null, null);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		List<String[]> list = userDemogMaster.getAgeGroupList();
		int size = list.size();
		// Starting at index 1 means the first entry of each list is never stored. Each stored row
		// needs a numeric ID in row[0] and a value in row[1]. A non-numeric ID throws
		// NumberFormatException out of this method.
		for (int ii = 1; ii < size; ii++) {
			String row[] = list.get(ii);
			values.clear();
			values.put("id", Integer.valueOf(row[0]));
			values.put("age_group", row[1]);
			long rowid = db.insert("age_grp_master", null, values);
			isSuccess = isSuccess && (rowid > 0);
		}

		list = userDemogMaster.getOccupationList();
		size = list.size();
		for (int ii = 1; ii < size; ii++) {
			String row[] = list.get(ii);
			values.clear();
			values.put("id", Integer.valueOf(row[0]));
			values.put("user_occ", row[1]);
			long rowid = db.insert("user_occ_master", null, values);
			isSuccess = isSuccess && (rowid > 0);
		}
		return isSuccess;
	}


	public boolean insertOperatorDetails(List<OperatorCode> list, int operatorType) {
		int succRows = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Only operators of this type are replaced; rows of other types stay.
			db.delete("rchg_op_master", "optype = ?", new String[]{String.valueOf(operatorType)});
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		ContentValues values = new ContentValues();
		for (OperatorCode obj : list) {
			values.clear();
			values.put("code", obj.operator_code);
			values.put("name", obj.operator_name);
			values.put("optype", operatorType);
			long rowid = db.insert("rchg_op_master", null, values);
			if (rowid > 0)
				succRows++;
		}
		// Every row has to insert for this to be true, and an empty list gives true.
		return (succRows == list.size());
	}

	public boolean insertMobileCircles(List<TelecomCircle> list) {
		int succRows = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("DELETE FROM mobile_rchg_circles_master");
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		ContentValues values = new ContentValues();
		for (TelecomCircle obj : list) {
			values.clear();
			values.put("code", obj.code);
			values.put("name", obj.name);
			long rowid = db.insert("mobile_rchg_circles_master", null, values);
			if (rowid > 0)
				succRows++;
		}
		return (succRows == list.size());
	}

	public boolean updateCitiesList(List<City> citiesList) {
		SQLiteDatabase db = getWritableDatabase();
		HashMap<String, String> citiesHash = MessagesHelper.getMessageInstance().getEnqCitiesHash(false, false);
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (City obj : citiesList) {
			values.clear();
			values.put("city_name", obj.getDesc());
			values.put("active", obj.isActive()?1:0);
			// Known IDs are updated in place, which keeps the user's sel flag. The result of the
			// update does not affect the return value.
			if (citiesHash.containsKey(obj.getID())) {
				db.update("citiespref", values,"id=?", new String[]{obj.getID()});
			} else {
				values.put("id", Integer.valueOf(obj.getID()));
				values.put("sel", 1); //new cities are selected by default
				long rowid = db.insert("citiespref", null, values);
				isSuccess = isSuccess && (rowid > 0);
			}
		}
		return isSuccess;
	}

	public boolean saveCityPref(List<IMyEnqListRowItem> pagerItemsList) {
		SQLiteDatabase db = getWritableDatabase();
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (IMyEnqListRowItem obj : pagerItemsList) {
			values.clear();
			values.put("sel", obj.isSelected()?1:0);
			long rowsAffected = db.update("citiespref", values,"id=?", new String[]{obj.getID()});
			// Any ID that matched no row makes the result false. The other rows are still updated.
			isSuccess = isSuccess && (rowsAffected > 0);
		}
		return isSuccess;
	}

	public boolean updateSvcList(List<Service> svcList) {
		SQLiteDatabase db = getWritableDatabase();
		HashMap<String, String> svcHash = MessagesHelper.getMessageInstance().getEnqCatHash(false, false);
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (Service obj : svcList) {
			values.clear();
			values.put("svc_desc", obj.getDesc());
			values.put("active", obj.isActive()?1:0);
			if (svcHash.containsKey(obj.getID())) {
				db.update("svcpref", values,"id=?", new String[]{obj.getID()});
			} else {
				values.put("id", Integer.valueOf(obj.getID()));
				values.put("sel", 0); //put 'selected' as 'false' by default
				long rowid = db.insert("svcpref", null, values);
				isSuccess = isSuccess && (rowid > 0);
			}
		}
		return isSuccess;
	}

	public boolean saveSvcPref(List<IMyEnqListRowItem> pagerItemsList) {
		SQLiteDatabase db = getWritableDatabase();
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (IMyEnqListRowItem obj : pagerItemsList) {
			values.clear();
			values.put("sel", obj.isSelected()?1:0);
			long rowsAffected = db.update("svcpref", values,"id=?", new String[]{obj.getID()});
			isSuccess = isSuccess && (rowsAffected > 0);
		}
		return isSuccess;
	}
	
	public boolean updateAirportsList(List<Airport> airportDetailsList) {
		boolean isSuccess=true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			
            // The where clause "1" deletes every row.
            db.delete("airports", "1", null);
    		ContentValues values = new ContentValues();
    		for (Airport obj : airportDetailsList) {
    			values.clear();
    			values.put("code", obj.code);			
    			values.put("city", obj.city);
    			values.put("name", obj.name);
    			values.put("country", obj.country);
    			long rowid = db.insert("airports", null, values);
    			isSuccess = isSuccess && (rowid > 0);
    		}
		} catch (Exception SQlEx) {
            // An exception ends the loop but leaves isSuccess as it was. The result covers only
            // the inserts tried before it.
            SQlEx.printStackTrace();
        }
		return isSuccess;
	}	
	
	public boolean updateGMapNearbyPlaces(List<GMapNearbyPlace> nearbyPlacesList) {
		boolean isSuccess=true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			
            db.delete("nearbypl", "1", null);
    		ContentValues values = new ContentValues();
    		for (GMapNearbyPlace obj : nearbyPlacesList) {
    			values.clear();
    			values.put("id", obj.id);			
    			values.put("placecode", obj.placeCode);
    			values.put("placetype", obj.placeType);    			
    			long rowid = db.insert("nearbypl", null, values);
    			isSuccess = isSuccess && (rowid > 0);
    		}
		} catch (Exception SQlEx) {
            SQlEx.printStackTrace();
        }
		return isSuccess;
	}	
	
	public int updateMyOperatorCode(String newCode, String newName) {
		int succRows = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("opcode", newCode);
			values.put("opname", newName);
			// With no where clause, every row in myprofile gets the new code and name. Any
			// exception returns 0.
			succRows = db.update("myprofile", values, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return succRows;
	}

	public long insertDataInUserContacts(MyContact newContact) {
		long rowid=0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("username", newContact.userName);
			values.put("membername", newContact.displayName);
			values.put("full_ID", newContact.jFullID);
			values.put("contacttype", newContact.contactType);
			values.put("admin_username", newContact.adminUserName);
			values.put("profilepic", newContact.getProfilePic());
			values.put("profilepicid", newContact.profilePicID);
			values.put("emailid", newContact.email);
			values.put("phonenumber", newContact.phone);
			values.put("vehicleregnnumber", newContact.vehicleRegnNumber);
			values.put("privacylastchanged", "0");
			// Dates are stored as text in "yyyy-MM-dd HH-mm-ss" form, with hyphens in the time
			// part, so readers must parse the same pattern. A null date leaves the column unset.
			if (newContact.lastMsgRecd != null)
				values.put("lastmsgrecd", Utils.DateTimeToString(newContact.lastMsgRecd, "yyyy-MM-dd HH-mm-ss"));
			values.put("amphonecontact", 0);

			values.put("amonlinelastrecd", newContact.lastAmOnlineRecd);
			values.put("displaynamepublic", newContact.displayNamePublic);
			values.put("isactive", 1);
			if (newContact.creationDate != null)
				values.put("creationdatetime",
						Utils.DateTimeToString(newContact.creationDate, "yyyy-MM-dd HH-mm-ss"));
			// insertOrThrow turns a failed insert into an SQLException, so the method returns 0
			// instead of a row ID.
			rowid = db.insertOrThrow("mycontacts", null, values);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		return rowid;
	}

	public boolean updateFCMStatus(String userName, boolean fcmStatus) {
		SQLiteDatabase db = getWritableDatabase();
		boolean isSuccess = true;
		long rowid = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("fcmenabled", fcmStatus? 1:0);
			// The row is updated first and inserted only when no row exists for this user. A
			// second call for the same user therefore changes the existing row rather than adding
			// one.
			rowid = db.update("ctsplatt", values, "username=?", new String[]{userName});
			if (rowid == 0) {
				values.put("username", userName);
				rowid = db.insert("ctsplatt", null, values);
			}
		} catch (Exception e) {
			rowid = 0; //just to be safe
		}
		isSuccess = isSuccess && (rowid>0);
		return isSuccess;
	}

	public long insertDataInUserMessages(MyMessage myMsg) {
		// Up to four attempts are made. The first nonzero row ID ends the loop, and 0 comes back
		// if all of them fail. Each attempt for a message without an ID takes a fresh timestamp as
		// its ID.
		int ii=0, retryCount=4;
		long rowid=0;
		for (; ii<retryCount; ii++) {
			rowid = insertMsg(myMsg);
			if (rowid != 0)
				break;
		}
		return rowid;
	}

	public long insertDataInUserMessages(MyMessage myMsg, boolean checkIfExists) {
		long rowid = 0;
		boolean alreadyExists=false;
		// The duplicate check applies only to received messages. A type 83 message is matched by
		// the ID of its original post instead of its own.
		if (checkIfExists && myMsg.getMsgDirection()==0) {
			try {
				long origPostId = (myMsg.getMsgType()==83)? myMsg.getMsgIdOfOrigPost(): myMsg.getMessageID();
				String myQuery = "SELECT 1 FROM user_messages WHERE username = ?"
						+ " AND  messageID = " + origPostId;
				Cursor c = getReadableDatabase().rawQuery(myQuery, new String[]{myMsg.getMessageUserName()});
				// If the lookup throws, the message counts as new and the insert still runs.
				if(c.moveToNext() && c.getString(0)!=null)
					alreadyExists=true;
				c.close();
			} catch (Exception e) {
			}
		}
		if (!alreadyExists) {
			int ii=0, retryCount=4;
			for (; ii < retryCount; ii++) {
				rowid = insertMsg(myMsg);
				if (rowid != 0)
					break;
			}
		}
	return rowid;
	}

	private long insertMsg(MyMessage myMsg) {
		long rowid=0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// a message without an ID gets the current time as its ID
		long messageID, msgIdOfOrigPost;
		if (myMsg.getMessageID() > 0) {
			messageID = myMsg.getMessageID();
			msgIdOfOrigPost = myMsg.getMsgIdOfOrigPost();
		}
		else {
			messageID = System.currentTimeMillis();
			// For a sent message with no original-post ID, the message points at itself as its
			// original post.
			msgIdOfOrigPost = ( (myMsg.getMsgIdOfOrigPost()<1) && (myMsg.msgdirection == 1) ) ? messageID : myMsg.getMsgIdOfOrigPost();
		}
		values.put("messageID", messageID);
		values.put("msgIdOrigPost", msgIdOfOrigPost);
		values.put("username", myMsg.getMessageUserName());
		if (myMsg.getMessageBody() != null)
			values.put("message", myMsg.getMessageBody());
		if (myMsg.getImage() != null)
			values.put("image", myMsg.getImage());
		values.put("msgtype", myMsg.getMsgType());
		values.put("grpPingSenderUserName", myMsg.getGrpPingSenderUserName());
		values.put("grpPingSenderName", myMsg.getGrpPingSenderName()); 
		values.put("msgpostedby", myMsg.getMsgPostedBy());
		values.put("msgpostedat",
				Utils.DateTimeToString(myMsg.getMsgPostedAt(), "yyyy-MM-dd HH-mm-ss"));
		values.put("repliedby", myMsg.getMsgRepliedBy());
		values.put("replytomsgat",
				Utils.DateTimeToString(myMsg.getMsgRepliedAt(), "yyyy-MM-dd HH-mm-ss"));
		values.put("typeofmsgrepliedto", myMsg.getMsgTypeOfMsgRepliedTo());
		values.put("replytocontent", myMsg.getMsgRepliedTo());
		values.put("replyto", myMsg.getReplyToMsgOf());
		values.put("msgIdFromOrigin", myMsg.getMsgIdFromOrigin());
		values.put("msgdirection", myMsg.getMsgDirection());
		values.put("msgdatetime",
				Utils.DateTimeToString(myMsg.getMessageDateTime(), "yyyy-MM-dd HH-mm-ss"));
		values.put("isImportant", myMsg.getIsImportant()? 0 : 1);
		values.put("status", myMsg.getPingStatus());
		// The insert, the contact's last-message update and the follow-up update commit together.
		// Leaving without setTransactionSuccessful rolls all of them back, and rowid stays 0.
		db.beginTransactionNonExclusive();
		try {
			long insertedRowid = db.insert("user_messages", null, values);
			if (insertedRowid > 0) {
				updateContactLastMsgReceived(myMsg.getMessageUserName(),
						myMsg.getMessageDateTime());
				if (myMsg.getMsgDirection()==1) {
					// a sent message takes its row ID as msgIdFromOrigin, type 83 keeps its own
					long msgIdFromOrigin = (myMsg.getMsgType()==83) ? myMsg.getMsgIdFromOrigin() : insertedRowid;
					ContentValues valuesToUpd = new ContentValues();
					valuesToUpd.put("msgIdFromOrigin", msgIdFromOrigin);
					int rowsUpdated = db.update("user_messages", valuesToUpd,
							"messageID=? AND username=?",
							new String[]{String.valueOf(insertedRowid),
									myMsg.getMessageUserName() });
					// Only when exactly one row matches is the work committed and the row ID
					// returned. Otherwise the insert is undone and 0 is returned, which makes the
					// caller try again.
					if (rowsUpdated == 1) {
						db.setTransactionSuccessful();
						rowid = insertedRowid;
					}
				} else {
					//Meaning msg is received
					if ((myMsg.getMsgType()== 93)
							&& (myMsg.getMsgDirection()==0)) {
						// A received type 93 message sets status 48 on earlier received type 93
						// messages from the same user, meaning those with a lower msgIdFromOrigin.
						ContentValues newValues = new ContentValues();
						newValues.put("status", 48);
						db.update("user_messages", newValues,
								"username=? AND msgtype=? AND msgdirection=?" +
										" AND msgIdFromOrigin<?",
								new String[]{myMsg.getMessageUserName(),
										String.valueOf(93),
										String.valueOf(0),
										String.valueOf(myMsg.getMsgIdFromOrigin()) });
						db.setTransactionSuccessful();
					} else {
						db.setTransactionSuccessful();
					}
					rowid = insertedRowid;
				}
			}
		} catch (Exception e) {
		}
		finally {
			// endTransaction runs on every path, so a failure never leaves the transaction open.
			// Its own failure is ignored.
			try {
				db.endTransaction();
			} catch (Exception ee) {
			}
		}
		return rowid;
	}

	public boolean clearPendingRechargeOrder(String orderID) {
		SQLiteDatabase db = getWritableDatabase();
		// True only when a pending order with this ID existed.
		int rows = db.delete("mobile_rchg_pending_orders", "orderid = ?", new String[]{orderID});
		return (rows > 0);
	}
	
	public boolean clearBlockedList() {
		boolean isSuccess = true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The result is false only on an SQLException.
			db.execSQL("DELETE FROM myblockedcontacts");
		} catch (SQLException sqlEx) {
			isSuccess = false;
			sqlEx.printStackTrace();
		}
		return isSuccess;
	}
	public boolean blockUser(String newBlockedUserName) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", newBlockedUserName);
		values.put("isblocked", 1);
		long rowid = db.insert("myblockedcontacts", null, values);
		return rowid > 0;
	}
	public boolean unBlockUser(String blockedUserNameToRemove) {
		SQLiteDatabase db = getWritableDatabase();
		int rows = db.delete("myblockedcontacts", "username=?", new String[]{blockedUserNameToRemove});
		return rows > -1;
	}


   
	/*
     * Updates the editable fields of the own profile
	 */
	public int updateProfile(MyProfile updProfile) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("membername", updProfile.memberName);
		values.put("emailid", updProfile.email);
		values.put("vehicleregnnumber", updProfile.vehicleRegnNumber);
		values.put("privacylastchanged", String.valueOf(updProfile.privacyLastChanged));

		// Every row in myprofile is updated, and privacylastchanged is written as a string.
		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	/*
	* Change Phone Number
	 */
	public int changePhoneNumber(MyProfile updProfile) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phonenumber", updProfile.phoneNumber);
		values.put("privacylastchanged", String.valueOf(updProfile.privacyLastChanged));

		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	public int changePassword(String updPassword) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("password", updPassword);
		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	public int updateProfilePicInDB(byte[] profilePic, int profilePicID,
			String userName) {
		int rowsUpd = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profilepic", profilePic);
		values.put("profilepicid", profilePicID);
		// A null userName targets the own profile and also stamps privacylastchanged with the
		// current time. Otherwise only that contact's row changes.
		if (userName == null) {
			values.put("privacylastchanged", String.valueOf(System.currentTimeMillis()));
			rowsUpd = db.update("myprofile", values, null, null);
		} else {
			rowsUpd = db.update("mycontacts", values, "username=?", new String[]{userName});
		}
		return rowsUpd;
	}


	public boolean updateContactName(String uNamePhNo, String displayName) {
		int rowid = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("membername", displayName);
			// The return value reflects only the contact row. Sender names in group messages are
			// renamed too, and any exception is ignored.
			rowid = db.update("mycontacts", values, "username=?", new String[]{uNamePhNo});
			values.clear();
			values.put("grpPingSenderName", displayName);
			db.update("user_messages", values, "grpPingSenderUserName=?"
					, new String[] {uNamePhNo});
		}
		catch (Exception e) {
		}
		return rowid > 0;
	}

	public int updateContactPrivacyLastChanged(String userName, long privacyLastChanged) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("privacylastchanged", String.valueOf(privacyLastChanged));
		int rowid = db.update("mycontacts", values, "username" + "=?", new String[]{userName});
		return rowid;
	}

	public int updateAmOnlineLastRecd(String userName, long lastAmOnlineRecd) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("amonlinelastrecd", String.valueOf(lastAmOnlineRecd));
		int rowid = db.update("mycontacts", values, "username=?", new String[]{userName});
		return rowid;
	}

	public int updateContactStatus(String userName, boolean amPhoneContact, long privacyLastChanged) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("amphonecontact", amPhoneContact? 1 : 0);
		values.put("privacylastchanged", String.valueOf(privacyLastChanged));
		int rowid = db.update("mycontacts", values, "username=?", new String[]{userName});
		return rowid;
	}


}
