package com.obvavio.cclib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.GMapNearbyPlace;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.TelecomCircle;
import com.obvavio.cclib.heathcare.Pharmacist;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Query methods that read demographics, operators, airports, pharmacists, contacts
// and message rows from the local database.
public class DbHelper extends SQLiteOpenHelper {

	public UserDemographicsMaster getUserDemogMaster() {

		UserDemographicsMaster excUserDemogMaster = new UserDemographicsMaster();
		Cursor cursor;

		// Both lookups share one cursor variable, so the first cursor is closed before it is
		// reassigned; a failure while reading age groups still lets the occupation query run.
		String strSQL = "SELECT id, age_group FROM age_grp_master ORDER BY id;";
		SQLiteDatabase db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				excUserDemogMaster.addAgeGroup(cursor.getInt(0), cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		strSQL = "SELECT id, user_occ FROM user_occ_master ORDER BY id;";
		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				excUserDemogMaster.addOccupation(cursor.getInt(0), cursor.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (excUserDemogMaster);
	}

	public List<OperatorCode> getOperators(int opType) {
		SQLiteDatabase db;
		Cursor cursor;
		List<OperatorCode> oprList = new ArrayList<OperatorCode>();
		
		// opType is an int, so concatenating it needs no quoting.
		String strSQL = "SELECT code, name FROM rchg_op_master WHERE optype = " + opType + " ORDER BY name;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				OperatorCode opr = new OperatorCode();
				opr.operator_code = cursor.getString(0);
				opr.operator_name = cursor.getString(1);
				oprList.add(opr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (oprList);
	}

	public HashMap<String, String> getOperatorsHashMap(int opType) {
		SQLiteDatabase db;
		Cursor cursor;
		HashMap<String, String> oprList = new HashMap<String, String>();

		// With a duplicate code, the row later in name order overwrites the earlier one; the
		// HashMap does not keep the ORDER BY order.
		String strSQL = "SELECT code, name FROM rchg_op_master WHERE optype = " + opType + " ORDER BY name;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				oprList.put(cursor.getString(0), cursor.getString(1));
			}
		} catch (Exception e) {}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {}

		return (oprList);
	}

	public List<TelecomCircle> getTelecomCircles() {
		SQLiteDatabase db;
		Cursor cursor;
		List<TelecomCircle> telCctList = new ArrayList<TelecomCircle>();
		
		String strSQL = "SELECT code, name FROM mobile_rchg_circles_master ORDER BY name;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				TelecomCircle tCct = new TelecomCircle();
				tCct.code = cursor.getString(0);
				tCct.name = cursor.getString(1);
				telCctList.add(tCct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (telCctList);
	}

	public List<Airport> getAirports() {
		SQLiteDatabase db;
		Cursor cursor;
		List<Airport> airportList = new ArrayList<Airport>();
		
		String strSQL = "SELECT code, city, name, country FROM airports ORDER BY city;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				Airport airport = new Airport(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3));
				airportList.add(airport);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (airportList);
	}

	public List<GMapNearbyPlace> getGMapNearbyPlaces() {
		SQLiteDatabase db;
		Cursor cursor;
		List<GMapNearbyPlace> nrbyPlList = new ArrayList<GMapNearbyPlace>();

		String strSQL = "SELECT id, placecode, placetype FROM nearbypl ORDER BY id;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				GMapNearbyPlace nPl = new GMapNearbyPlace(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
				nrbyPlList.add(nPl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (nrbyPlList);
	}

	public List<Pharmacist> getPrefPharmaLists() {
		SQLiteDatabase db;
		Cursor cursor;
		List<Pharmacist> prefPharmaList = new ArrayList<Pharmacist>();

		String strSQL = "SELECT username, name, city, pincode, ratingvalue, ratingcount " +
				"FROM prefpharma ORDER BY name;";
		db = this.getReadableDatabase();

		cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				Pharmacist prefPharma = new Pharmacist(cursor.getString(0),
						cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getInt(5));
				prefPharmaList.add(prefPharma);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (prefPharmaList);
	}

	public String getPaymentOptionName(int optionID) {
		SQLiteDatabase db;
		Cursor cursor;

		// Returns the first matching row's desc, or null when no row matches or the query throws.
		String strSQL = "SELECT desc FROM pymt_options_master WHERE id = " + optionID + ";";
		db = this.getReadableDatabase();
		String paymentOptionName = null;

		try {
			cursor = db.rawQuery(strSQL, null);
			if (cursor.moveToNext()) {
				paymentOptionName = cursor.getString(0);
			}

			try {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (paymentOptionName);
	}

	public List<RecallStatusRowItem> getRecallStatus(List<String> recallUserNameList,
													 String senderUserName, long pingMessageID) {
		// Rows are keyed by grpPingSenderUserName, so a duplicate key keeps the last row read.
		// Output order comes from recallUserNameList, not from the query.
		HashMap<String, RecallStatusRowItem> recallStatusMap =
				new HashMap<String, RecallStatusRowItem>();
		List<RecallStatusRowItem> recallStatusList = new ArrayList<RecallStatusRowItem>();
		SQLiteDatabase db;
		Cursor cursor;

		// String.valueOf turns a null senderUserName into the text "null". Single quotes are
		// doubled to stay inside the SQL literal.
		String strSQL = "SELECT A.grpPingSenderUserName, B.membername, A.recallstatus, A.recallstatusdatetime " +
				" FROM grp_msg_recall_sts A " +
				" LEFT JOIN mycontacts B " +
				" ON  A.grpPingSenderUserName = B.username " +
				" WHERE A.username = '" + String.valueOf(senderUserName).replace("'", "''") + "' AND " +
				" messageID = " + pingMessageID + ";";
		db = this.getReadableDatabase();
		try {
			cursor = db.rawQuery(strSQL, null);
			while (cursor.moveToNext()) {
				String grpPingSenderUserName = cursor.getString(0);
				String senderName = cursor.getString(1);
				int recallStatus = cursor.getInt(2);
				Date rsDateTime = Utils.StringToDateTime(cursor.getString(3), "dd-MMM-yy HH:mm");
				// Falls back to the username when the contact has no membername, because the LEFT
				// JOIN yields null.
				RecallStatusRowItem recallStatusRowItem = new RecallStatusRowItem(senderUserName,
						grpPingSenderUserName, senderName != null ? senderName : grpPingSenderUserName,
						recallStatus, rsDateTime);
				recallStatusMap.put(grpPingSenderUserName, recallStatusRowItem);
			}

			try {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Every requested recipient gets exactly one row, or two if the name appears twice in
			// the list. Recipients with no recall row get status -1 and a null date. Any exception
			// returns the rows built so far.
			int recipientsCount = recallUserNameList.size();
			for (int i = 0; i < recipientsCount; i++) {
				String recipientUserName = recallUserNameList.get(i);
				RecallStatusRowItem recallStatusRowItem = recallStatusMap.get(recipientUserName);
				if (recallStatusRowItem != null) {
					recallStatusList.add(recallStatusRowItem);
				} else {
					MyContact mContact = MessagesHelper.getMessageInstance().getContact(recipientUserName);
					recallStatusList.add(new RecallStatusRowItem(senderUserName, recipientUserName,
							mContact != null && mContact.displayName != null ?
									mContact.displayName : recipientUserName, -1, null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (recallStatusList);
	}

	public ArrayList<MyContact> getContacts() {
		SQLiteDatabase db;
		Cursor cursor;
		ArrayList<MyContact> contacts = new ArrayList<MyContact>();
		// Column indexes below follow this SELECT list, so adding or reordering a column shifts
		// every index after it.
		String query = "SELECT A.username, A.membername, A.contacttype, A.full_ID, A.admin_username, " +
				"A.profilepicid, A.profilepic, A.emailid, A.phonenumber, A.vehicleregnnumber, " +
				"A.privacylastchanged, A.amphonecontact, A.isphonecontact, A.creationdatetime, " +
				"C.isblocked, A.amonlinelastrecd, A.displaynamepublic, A.lastmsgrecd, A.isactive, " +
				"A.locked, F.ringtonenml, F.ringtoneimp, F.fcmenabled, F.fbtoken, F.ismuted " +
				"FROM mycontacts A " +
				"LEFT JOIN ctsplatt F ON A.username = F.username " +
				"LEFT JOIN myblockedcontacts C ON A.username = C.username " +
				"ORDER BY A.membername;";

		// Any exception, such as a null or non-numeric profilepicid at Integer.valueOf, ends the
		// loop silently. The contacts read before it are still returned.
		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(query, null);

			// move to the first row
			if (cursor.moveToFirst()) {
				do {
					String user_name = cursor.getString(0);
					int contact_type = cursor.getInt(2);
					Drawable image = ImageHelper.byteToDrawable(cursor.getBlob(6));
					int image_id = Integer.valueOf(cursor.getString(5));
					MyContact contact = new MyContact(user_name,
							cursor.getString(1), cursor.getString(3), contact_type,
							image_id, image, cursor.getString(4),
							cursor.getString(7), cursor.getString(8), cursor.getString(9));

					contact.displayNamePublic = cursor.getString(16);
					contact.privacyLastChanged = cursor.getLong(10);

					if (cursor.getInt(11) == 1) {
						contact.amPhoneContact = true;
					} else {
						contact.amPhoneContact = false;
					}

					if (cursor.getInt(12) == 1) {
						contact.isMyPhoneContact = true;
					} else {
						contact.isMyPhoneContact = false;
					}

					// Dates are stored as "yyyy-MM-dd HH-mm-ss", with dashes in the time part, and
					// null dates leave the field unset.
					if (cursor.getString(13) != null) {
						contact.creationDate = Utils.StringToDateTime(cursor.getString(13),
								"yyyy-MM-dd HH-mm-ss");
					}

					contact.isBlocked = cursor.getInt(14) == 1;

					contact.lastAmOnlineRecd = cursor.getLong(15);
					if (cursor.getString(17) != null) {
						contact.lastMsgRecd = Utils.StringToDateTime(
								cursor.getString(17), "yyyy-MM-dd HH-mm-ss");
					}

					contact.isActive = cursor.getInt(18);
					contact.gdLockActive = cursor.getInt(19) == 1;
					contact.notifToneNormal = cursor.getString(20);
					contact.notifToneImp = cursor.getString(21);
					contact.fcmEnabled = cursor.getInt(22) == 1;
					contact.fbToken = cursor.getString(23);
					contact.isMuted = cursor.getInt(24) == 1;

					// add contact to list
					contacts.add(contact);
				} while (cursor.moveToNext());

				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {}

		return contacts;
	}

	public ArrayList<RowItem> getMainScreenRowItems() {
		DbHelper dbHelperInst = DbHelper.getDbHelperInstance();

		ArrayList<RowItem> rowItems = new ArrayList<>();

		// latest message per contact, with blocked and muted state
		String query = "SELECT B.messageID, A.username, A.membername, A.full_ID, " +
				"A.profilepicid, A.profilepic, B.message, B.msgtype, B.msgdatetime, " +
				"B.status, B.msgdirection, A.contacttype, D.isblocked, A.locked, B.isImportant, F.ismuted " +
				"FROM mycontacts A " +
				"INNER JOIN user_messages B " +
				"ON A.username = B.username " +
				"AND A.username IN " +
				"(SELECT username FROM mycontacts " +
				"WHERE username NOT IN ('1800742762','180068929') OR " +
				" EXISTS (SELECT 1 FROM user_messages " +
				"WHERE " +
				" msgtype IN (81,105,109) AND " +
				" msgdirection = 0)) " +
				"AND " +
				" B.messageID IN (SELECT MAX(messageID) FROM user_messages C " +
				" WHERE C.username = A.username AND " +
				" ((C.msgdirection = 0 AND C.msgtype <> 83) OR " +
				"(C.msgdirection = 1 AND C.msgtype <> 105))) " +
				" LEFT JOIN myblockedcontacts D " +
				" ON A.username = D.username " +
				"LEFT JOIN ctsplatt F ON A.username = F.username " +
				" ORDER BY B.msgdatetime DESC;";

		// Ordering by msgdatetime as text gives newest first because the stored format puts the
		// year first.
		Cursor cursor = dbHelperInst.getReadableDatabase().rawQuery(query, null);

		// move to the first row
		if (cursor.moveToFirst()) {
			do {
				String userName = cursor.getString(1);
				Drawable image = ImageHelper.byteToDrawable(cursor.getBlob(5));
				int imageID = Integer.valueOf(cursor.getString(4));
				long messageID = cursor.getLong(0);
				// Rows whose messageID is not positive are skipped, so they never appear on the
				// main screen.
				if (messageID > 0) {
					int msgType = cursor.getInt(7);
					int msgDirection = cursor.getInt(10);
					String message = MessagesHelper.getMessageInstance().getLastMsgText(msgType,
							cursor.getString(6), msgDirection);
					Date TimeStamp;
					if (cursor.getString(8) != null) {
						TimeStamp = Utils.StringToDateTime(cursor.getString(8),
								"yyyy-MM-dd HH-mm-ss");
					} else {
						TimeStamp = null;
					}
					int status = (int) cursor.getInt(9);
					RowItem rItem = new RowItem(userName, cursor.getString(2),
							cursor.getString(3), imageID, image, message, TimeStamp, status);
					rItem.setMessageID(messageID);
					rItem.setUnreadMsgCount(getUnreadMsgCount(userName));
					rItem.setMsgDirection(msgDirection);
					// Only incoming messages whose status is below 34 are shown bold.
					if (msgDirection == 0 && status < 34) {
						rItem.setBoldDisplay(true);
					} else {
						rItem.setBoldDisplay(false);
					}

					if (cursor.getInt(12) == 1) {
						rItem.setBlocked(true);
					} else {
						rItem.setBlocked(false);
					}

					rItem.isLocked = cursor.getInt(13) == 1;
					rItem.isImportant = cursor.getInt(14) == 0;
					rItem.isMuted = cursor.getInt(15) == 1;

					rowItems.add(rItem);
				}
			} while (cursor.moveToNext());

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return rowItems;
	}

	public ArrayList<RowItem> getMainScreenSearchText(String searchText, String contactUserName,
													  Calendar fromDate, Calendar toDate) {

        DbHelper dbHelperInst = DbHelper.getDbHelperInstance();

		ArrayList<RowItem> rowItems = new ArrayList<>();

		StringBuilder sbQuery = new StringBuilder();
		// searchText must not be null. Quotes are doubled so the text stays inside the LIKE
		// literal.
		sbQuery.append("SELECT B.messageID, A.username, A.membername, A.full_ID, " +
				"B.message, B.msgtype, B.msgdatetime, B.status, B.msgdirection, A.contacttype, A.locked " +
				"FROM mycontacts A INNER JOIN user_messages B ON A.username = B.username " +
				"WHERE B.message LIKE '%"+ searchText.replaceAll("'", "''") + "%'");

		if (contactUserName != null) {
			// Matching the signed-in user's own name (case-insensitive) narrows the search to
			// msgdirection 1 instead of filtering by contact.
			if (contactUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
				sbQuery.append(" AND B.msgdirection = 1");
			} else {
				sbQuery.append(" AND A.username = '" + contactUserName.replace("'", "''") + "'");
			}
		}

        // The date filter applies only when both bounds are given; one bound alone is ignored.
        if (fromDate != null && toDate != null) {
            sbQuery.append(" AND B.msgdatetime BETWEEN '" +
                    Utils.DateTimeToString(fromDate.getTime(), "yyyy-MM-dd") + " 00:00:00" + "' AND '" +
                    Utils.DateTimeToString(toDate.getTime(), "yyyy-MM-dd") + " 23:23:59'");
        }

        sbQuery.append(" ORDER BY B.msgdatetime DESC;");

        Cursor cursor = dbHelperInst.getReadableDatabase().rawQuery(sbQuery.toString(), null);

		// move to the first row
		if (cursor.moveToFirst()) {
			do {
				String userName = cursor.getString(1);
				long messageID = cursor.getLong(0);
				if (messageID > 0) {
					int msgType = cursor.getInt(5);
					int msgDirection = cursor.getInt(8);
					String message = MessagesHelper.getMessageInstance().getLastMsgText(msgType,
							cursor.getString(4), msgDirection);
					Date TimeStamp;
					if (cursor.getString(6) != null) {
						TimeStamp = Utils.StringToDateTime(cursor.getString(6),
								"yyyy-MM-dd HH-mm-ss");
					} else {
						TimeStamp = null;
					}
					int status = (int) cursor.getInt(7);
                    // Search results carry no profile picture (id 0, null image) and are never
                    // bold.
                    RowItem rItem = new RowItem(userName, cursor.getString(2),
                            cursor.getString(3), 0, null, message, TimeStamp, status);
					rItem.setMessageID(messageID);
					rItem.setMsgDirection(msgDirection);
					rItem.setBoldDisplay(false);
					rItem.isLocked = cursor.getInt(10) == 1;

					rowItems.add(rItem);
				}
			} while (cursor.moveToNext());

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return rowItems;
	}
}
