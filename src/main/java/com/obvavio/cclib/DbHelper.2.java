package com.obvavio.cclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.cclib.model.BizGroup;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Each oldVersion<N block runs in rising order, so a database several versions behind gets
	 * every later step in sequence. Every SQLException is swallowed, so a table or column that
	 * already exists does not stop the upgrade. A failure inside one try block still skips the
	 * rest of that block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion<2)
		{
			try {
				db.execSQL("ALTER TABLE user_messages ADD COLUMN grpPingSenderUserName TEXT;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<3)
		{
			try {
				db.execSQL("CREATE TABLE rchg_op_master(code TEXT NOT NULL, name TEXT NOT NULL, optype INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE mobile_rchg_circles_master(code TEXT NOT NULL, name TEXT NOT NULL);");
				db.execSQL(
						"CREATE TABLE mobile_rchg_pending_orders(orderid TEXT PRIMARY KEY, mobilenumber TEXT NOT NULL, aggorderid TEXT, opcode TEXT, amount INTEGER NOT NULL, transdatetime DEFAULT CURRENT_TIMESTAMP);");
				db.execSQL("CREATE TABLE pymt_options_master(id INTEGER NOT NULL, desc TEXT NOT NULL, feetype INTEGER NOT NULL, fees REAL NOT NULL);");
				db.execSQL("CREATE TABLE pymt_fee_slabs(id INTEGER NOT NULL, slabstart INTEGER NOT NULL, slabend INTEGER NOT NULL, minfee REAL NOT NULL, maxfee REAL NOT NULL);");
				db.execSQL("CREATE TABLE upi_banks(id INTEGER NOT NULL, bank_name TEXT NOT NULL);");
				db.execSQL("CREATE TABLE age_grp_master(id INTEGER NOT NULL, age_group TEXT NOT NULL);");
				db.execSQL("CREATE TABLE user_occ_master(id INTEGER NOT NULL, user_occ TEXT NOT NULL);");
				// These run only if every CREATE above succeeds. If rchg_op_master already exists,
				// opcode and opname are never added here.
				db.execSQL("ALTER TABLE myprofile ADD COLUMN opcode TEXT;");
				db.execSQL("ALTER TABLE myprofile ADD COLUMN opname TEXT;");
		} catch (SQLException se) {

		}
		}
		if(oldVersion<4)
		{
			try {
				db.execSQL(
						"CREATE TABLE my_route_maps(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, routename TEXT NOT NULL, createdby TEXT, savedonsvr INTEGER, origin TEXT NOT NULL, dest TEXT NOT NULL);");
				db.execSQL(
						"CREATE TABLE grp_msg_recall_sts(messageID INTEGER NOT NULL, username TEXT NOT NULL, grpPingSenderUserName TEXT NOT NULL, recallstatus INTEGER NOT NULL, recallstatusdatetime DEFAULT CURRENT_TIMESTAMP CHECK (recallStatus IN (0,1)));");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<5)
		{
			try {
				db.execSQL(
						"CREATE TABLE usage_stats(senderusername TEXT NOT NULL, receiverusername TEXT NOT NULL, usagetype INTEGER NOT NULL, usageinfo TEXT NOT NULL, processed INTEGER NOT NULL CHECK (processed IN (0,1)));");
				} catch (SQLException se) {

			}
			// This is a separate try so the columns are still added when usage_stats already
			// exists.
			try {
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN msgpostedby TEXT;");
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN msgpostedat DEFAULT CURRENT_TIMESTAMP;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<6)
		{
			try {
				db.execSQL(
						"CREATE TABLE citiespref(id INTEGER NOT NULL, "
								+ " city_name TEXT NOT NULL, "
								+ " sel INTEGER NULL CHECK (sel IN (0,1)), "
								+ " active INTEGER NULL CHECK (active IN (0,1)));");
				db.execSQL(
						"CREATE TABLE svcpref(id INTEGER NOT NULL, "
								+ " svc_desc TEXT NOT NULL, "
								+ " sel INTEGER NULL CHECK (sel IN (0,1)), "
						+ " active INTEGER NULL CHECK (active IN (0,1)));");
			} catch (SQLException se) {

			}
			try {
				db.execSQL(
						"ALTER TABLE mycontacts ADD COLUMN ratingvalue TEXT;");
				db.execSQL(
						"ALTER TABLE mycontacts ADD COLUMN ratingcount TEXT;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<7)
		{
			try {
				db.execSQL(
						"CREATE TABLE airports(code TEXT PRIMARY KEY, "
								+ " city TEXT NOT NULL, "
								+ " name TEXT NOT NULL, "
								+ " country TEXT NOT NULL);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<8)
		{
			try {
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN repliedby TEXT;");
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN replytomsgat DEFAULT CURRENT_TIMESTAMP;");
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN typeofmsgrepliedto INTEGER DEFAULT -1;");
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN replytocontent TEXT;");
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN replyto TEXT;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<9)
		{
			try {
				db.execSQL(
						"ALTER TABLE mycontacts ADD COLUMN isactive INTEGER NOT NULL CHECK (isactive IN (0,1)) DEFAULT 1;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<10)
		{
			try {
				db.execSQL(
						"CREATE TABLE nearbypl(id INTEGER PRIMARY KEY, "
								+ " placecode TEXT NOT NULL, "
								+ " placetype TEXT NOT NULL);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<11)
		{
			try {
				db.execSQL(
						"ALTER TABLE user_messages ADD COLUMN msgIdOrigPost INTEGER;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN gdlockcontactpri TEXT;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN gdlockcontactsec TEXT;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN gdlock INTEGER;");
				db.execSQL(
						"ALTER TABLE mycontacts ADD COLUMN locked INTEGER;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<12)
		{
			try {
				db.execSQL(
						"CREATE TABLE porders(orderid INTEGER PRIMARY KEY, "
								+ "orderdate DEFAULT CURRENT_TIMESTAMP, "
								+ "msgID INTEGER, "
								+ "raisedby TEXT, "
								+ "name TEXT, "
								+ "homenum TEXT, "
								+ "address TEXT, "
								+ "cityid INTEGER, "
								+ "coord TEXT, "
								+ "distfromstore TEXT, "
								+ "prescription TEXT, "
								+ "prescplocalpath TEXT, "
								+ "sentto TEXT, "
								+ "isurgent INTEGER NULL CHECK (isurgent IN (0,1)), "
								+ "neededby TEXT, "
								+ "comments TEXT, "
								+ "status INTEGER);");
				db.execSQL(
						"CREATE TABLE porderoffers(orderid INTEGER, "
								+ "offerdate DEFAULT CURRENT_TIMESTAMP, "
								+ "msgID INTEGER, "
								+ "pharmausername TEXT, "
								+ "senttousername TEXT, "
								+ "quotedprice NUMERIC, "
								+ "finalprice NUMERIC, "
								+ "distfromstore TEXT, "
								+ "allitems INTEGER NULL CHECK (allitems IN (0,1)), "
								+ "comments TEXT, "
								+ "status INTEGER, "
								+ "ratingvalue TEXT, "
								+ "ratingcomment TEXT);");
				db.execSQL(
						"CREATE TABLE prefpharma(username TEXT, "
								+ "name TEXT, "
								+ "city INTEGER, "
								+ "pincode INTEGER, "
								+ "ratingvalue TEXT, "
								+ "ratingcount INTEGER);");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN storename TEXT;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN mybaseloc TEXT;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN mycityid INTEGER;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<13)
		{
			try {
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN mydestloc TEXT;");
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN mydestadd TEXT;");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<14)
		{
			try {
				db.execSQL(
						"CREATE TABLE calllogs(username TEXT, "
								+ "time INTEGER, "
								+ "duration INTEGER, "
								+ "type INTEGER);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<15)
		{
			try {
				db.execSQL(
						"CREATE TABLE ctsplatt(username TEXT PRIMARY KEY, "
								+ "ringtonenml TEXT, "
								+ "ringtoneimp TEXT, "
								+ "ismuted INTEGER NOT NULL CHECK (ismuted IN (0,1)) DEFAULT 0, "
								+ "fcmenabled INTEGER DEFAULT 0, "
								+ "fbtoken TEXT, "
								+ "text1 TEXT, "
						+ "text2 TEXT);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<16)
		{
			try {
				db.execSQL(
						"CREATE TABLE grpicons(grpid TEXT, "
								+ "grpicon TEXT, "
								+ "ftrtext TEXT, "
								+ "ver NUMBER);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<17)
		{
			try {
				db.execSQL(
						"CREATE TABLE pymthist(transid TEXT, "
								+ "approvalrefid TEXT, "
								+ "upiid TEXT, "
								+ "transamt NUMBER, "
								+ "transdate DEFAULT CURRENT_TIMESTAMP, "
								+ "remarks TEXT, "
								+ "status TEXT);");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<18)
		{
			try {
				// A table built by the version 4 step already has these three columns. The first
				// ALTER then fails and the rest of the block is skipped, which leaves nothing
				// missing.
				db.execSQL(
						"ALTER TABLE my_route_maps ADD COLUMN type INTEGER DEFAULT 0;");
				db.execSQL(
						"ALTER TABLE my_route_maps ADD COLUMN savedonsvr INTEGER DEFAULT 0;");
				db.execSQL(
						"ALTER TABLE my_route_maps ADD COLUMN createdby TEXT;");

			} catch (SQLException se) {

			}
		}
		if(oldVersion<19)
		{
			try {
				// ctsplatt built by the version 15 step already has fcmenabled, so this only
				// matters for tables without it.
				db.execSQL(
						"ALTER TABLE ctsplatt ADD COLUMN fcmenabled INTEGER DEFAULT 0;");
				} catch (SQLException se) {

			}
		}
		if(oldVersion<20)
		{
			try {
				db.execSQL(
						"CREATE TABLE msgs_dlvry_time(messageID INTEGER, "
								+ "username TEXT, "
								+ "msgstatus INTEGER, "
								+ "senttime INTEGER, "
								+ "PRIMARY KEY(messageID, username, msgstatus));");
			} catch (SQLException se) {

			}
		}
		if(oldVersion<21)
		{
			try {
				// The myprofile change comes first. The ctsplatt ALTER fails on tables that
				// already have fbtoken from the version 15 step, and putting it second keeps that
				// failure from skipping this one.
				db.execSQL(
						"ALTER TABLE myprofile ADD COLUMN fbtoken TEXT DEFAULT NULL;");
				db.execSQL(
						"ALTER TABLE ctsplatt ADD COLUMN fbtoken TEXT DEFAULT NULL;");
				} catch (SQLException se) {

			}
		}

	}

	public long insertDataInMyProfile(String UserName, String MemberName,
			String Full_ID, byte[] profilepic, int profilepicid,
			String emailid, String phonenumber, String password,
			String vehicleregnnumber) {

		long lRet = 0;
		final SQLiteDatabase writableDatabase = this.getWritableDatabase();
		try
		{
			// myprofile is cleared before the insert, so it holds at most one row. Readers take
			// only the first row, and the updates with a null where clause change just that row.
			writableDatabase.delete("myprofile", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try
		{
			
			ContentValues values = new ContentValues();
			values.put("username", UserName);
			values.put("membername", MemberName);
			values.put("full_ID", Full_ID);
			values.put("profilepic", profilepic);
			values.put("profilepicid", profilepicid);
			values.put("emailid", emailid);
			values.put("phonenumber", phonenumber);
			values.put("password", password);
			values.put("vehicleregnnumber", vehicleregnnumber);
			values.put("privacylastchanged", String.valueOf(System.currentTimeMillis()));
			// insert returns -1 on failure. The method returns 0 if an exception is thrown.
			lRet = writableDatabase.insert("myprofile", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lRet;
	}
	public MyProfile getMyProfileData() {
		MyProfile myProfileData = null;
		
		try
		{
			// Add the fbtoken columns in case they are still missing
			try
			{
				// This is repeated on every call because the SELECT below names A.fbtoken. A
				// "duplicate column" error on later calls is expected and ignored.
				DbHelper.getDbHelperInstance().getWritableDatabase()
						.execSQL("ALTER TABLE myprofile ADD COLUMN fbtoken TEXT DEFAULT NULL;");
			}
			catch (SQLException es)
			{
			
			}
		
			try
			{
				DbHelper.getDbHelperInstance().getWritableDatabase()
						.execSQL("ALTER TABLE ctsplatt ADD COLUMN fbtoken TEXT DEFAULT NULL;");
			}
			catch (SQLException es)
			{
				
			}
	
			SQLiteDatabase readableDatabase = DbHelper.getDbHelperInstance()
			.getReadableDatabase();
			if (readableDatabase != null) {
				Cursor dbCursor = readableDatabase.rawQuery(
						"SELECT A.username, A.membername, A.full_ID, " +
								"A.profilepic, " +
								"A.profilepicid, " +
								"A.emailid, A.phonenumber, A.password, A.vehicleregnnumber, " +
								"A.storename, A.mybaseloc, A.mycityid, A.mydestloc, A.mydestadd, A.privacyLastChanged, A.opcode, A.opname, A.gdlock, A.fbtoken " +
								"FROM myprofile A;",
						null);
				if (dbCursor != null) {
	
					if (dbCursor.moveToFirst()) {
						// Cursor indexes follow the column order of the SELECT: 3 is the picture
						// blob and 4 is profilepicid.
						Drawable dp =ImageHelper.byteToDrawable(dbCursor.getBlob(3));
						myProfileData = new MyProfile(dbCursor.getString(0),
								dbCursor.getString(1), dbCursor.getString(2), dp,
								Integer.valueOf(dbCursor.getString(4)),
								dbCursor.getString(5), dbCursor.getString(6),
								dbCursor.getString(7), dbCursor.getString(8));
						myProfileData.storeName = dbCursor.getString(9);
						myProfileData.myBaseLocation = dbCursor.getString(10);
						myProfileData.myCityID = dbCursor.getInt(11);
						myProfileData.myDestLocation = dbCursor.getString(12);
						myProfileData.myDestAddress = dbCursor.getString(13);
						// This holds the text of System.currentTimeMillis() written at insert. A
						// null here also makes the whole method return null.
						myProfileData.privacyLastChanged = Long.valueOf(dbCursor.getString(14));
						myProfileData.myOperatorCode = new OperatorCode(dbCursor.getString(15), dbCursor.getString(16));
						// The lock flag is stored on the MessagesHelper instance, not on the
						// profile, so each profile read also refreshes it.
						MessagesHelper.getMessageInstance().gdLock = dbCursor.getInt(17);
						myProfileData.properties.fireBaseToken = dbCursor.getString(18);
						myProfileData.loadUserPreferences();
					}
					// The cursor is closed here only on the normal path.
					if (!dbCursor.isClosed()) {
						dbCursor.close();
					}
				}
			}
		}
		catch(Exception es)
		{
			
		}

		return myProfileData;
	}
	
	public boolean updateMuteFlag(String userName, boolean muteValue)
	{
		long iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("ismuted", muteValue ? 1 : 0);
			// This is an update-then-insert upsert keyed on username, which is the table's primary
			// key. A new row gets only ismuted and username, and the other columns take their
			// defaults.
			iRow = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { userName });
			if(iRow==0)
			{
				values.put("username", userName);
				iRow = writableDatabase.insert("ctsplatt", null, values);
			}
		}
		catch(Exception ex)
		{
			
		}
		
		// The value is the update count or the new row id. A failed insert gives -1, so either
		// failure returns false.
		return iRow > 0;
	}

	public int TestGetContactsCount(String username) {
		int cnt = 0;

		final SQLiteDatabase readableDatabase = DbHelper
				.getDbHelperInstance().getReadableDatabase();
		// username is the primary key, so the count is 0 or 1. String.valueOf(null) gives the text
		// "null", which matches only a row stored with that literal name.
		Cursor cur = readableDatabase.rawQuery("SELECT username from ctsplatt WHERE username = ?",
				new String[] { String.valueOf(username) });
		if (cur != null) {
			while(cur.moveToNext()){
				cnt++;
			}
			cur.close();
		}

		return cnt;
	}

	public boolean updateFirebaseToken(String token) {
		int iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("fbtoken", token);
			// There is no insert fallback. With no profile row this changes nothing and returns
			// false.
			iRow = writableDatabase.update("myprofile", values,
					null, null);
		}
		catch(Exception ex)
		{

		}

		return iRow > 0;
	}


	public boolean updateFirebaseTokenContact(String username, String token) {
		long iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("fbtoken", token);
			iRow = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { username });
			// On a new contact row, ismuted falls back to its default 0 and the ringtones stay
			// null.
			if(iRow==0)
			{
				values.put("username", username);
				iRow = writableDatabase.insert("ctsplatt", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iRow > 0;
	}

	/**
	 * This updates the single profile row. It returns false when no profile has been inserted yet.
	 */
	public boolean updateGdLockInfo(String LockContactPri, String LockContactSec, int active) {
		int iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("gdlockcontactpri", LockContactPri);
			values.put("gdlockcontactsec", LockContactSec);
			values.put("gdlock", active);
			iRow = writableDatabase.update("myprofile", values,
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iRow > 0;
	}

	/**
	 * Returns 0 both when no profile row exists and when gdlock is null, because getInt reads null
	 * as 0.
	 */
	public int getGdLock() {
		int retVal = 0;

		final SQLiteDatabase readableDatabase = DbHelper
				.getDbHelperInstance().getReadableDatabase();
		if(readableDatabase==null)
			return 0;

		Cursor dbCursor = readableDatabase.rawQuery(
				"SELECT gdlock" +
						" FROM myprofile",
				null);
		if (dbCursor != null) {
			if (dbCursor.moveToFirst()) {
				retVal = dbCursor.getInt(0);
			}
			if (!dbCursor.isClosed()) {
				dbCursor.close();
			}
		}

		return retVal;
	}

	public String getGdLockInfo() {
		String lockInfo = null;

		final SQLiteDatabase readableDatabase = DbHelper
				.getDbHelperInstance().getReadableDatabase();
		if(readableDatabase==null)
			return null;

		Cursor dbCursor = readableDatabase.rawQuery(
				"SELECT gdlock, gdlockcontactpri, gdlockcontactsec" +
				" FROM myprofile",
				null);
		if (dbCursor != null) {
			if (dbCursor.moveToFirst()) {
				// The format is "gdlock,primary,secondary" with null contacts written as empty.
				// For example, 1, "a" and null give "1,a,". The method returns null only when
				// there is no profile row.
				lockInfo = ""+dbCursor.getInt(0)+","+(dbCursor.getString(1)!=null?dbCursor.getString(1):"")+","+(dbCursor.getString(2)!=null?dbCursor.getString(2):"");
			}
			if (!dbCursor.isClosed()) {
				dbCursor.close();
			}
		}

		return lockInfo;
	}


	public boolean setNotifTone(String userName, String toneFile, boolean isNotifTone)
	{
		long rowId = 0;

		ContentValues values;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			values = new ContentValues();
			// true writes ringtoneimp and false writes ringtonenml. A newly inserted row gets
			// ismuted 0 from the column default.
			if(isNotifTone) {
				values.put("ringtoneimp", toneFile);
			}
			else {
				values.put("ringtonenml", toneFile);
			}
			rowId  = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { userName });
			if(rowId==0)
			{
				values.put("username", userName);
				rowId = writableDatabase.insert("ctsplatt", null, values);
			}
		} catch (Exception e) {
		}

		return rowId > 0;
	}

	public void clearAllNotifTones() {
		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			// This deletes whole ctsplatt rows, so mute flags and contact fbtokens are removed
			// along with the tones.
			writableDatabase.delete("ctsplatt", null, null);
		} catch (SQLException e) {}
	}
	
	public BizGroup getBizGroupIcon(Integer GrpID)
	{
		// The caller always gets a non-null BizGroup. Fields stay at their defaults when no row
		// exists or the query fails.
		BizGroup retVal = new BizGroup();

		try {
			final SQLiteDatabase readableDatabase = DbHelper
					.getDbHelperInstance().getReadableDatabase();
			Cursor dbCursor = readableDatabase.rawQuery(
					"SELECT grpicon, ftrtext, ver FROM grpicons WHERE grpid=" + GrpID,
					null);
			if (dbCursor != null) {
				if (dbCursor.moveToFirst()) {

					retVal.icon = Utils.byteToDrawable(dbCursor.getBlob(0));
					retVal.footerText = dbCursor.getString(1);
					retVal.version = dbCursor.getInt(2);
				}

				if (!dbCursor.isClosed()) {
					dbCursor.close();
				}
			}
		} catch (Exception e) {
		}
		return retVal;
	}
	
	public long insertBizGroupIcon(Integer GrpID, byte[] icon, String footerText, int version)
			{
		
		long lRet = 0;
		
		final SQLiteDatabase writableDatabase = getWritableDatabase();

		try
		{
			// Deleting first keeps one row per grpid, since grpicons has no key. If the delete
			// fails, the insert still runs.
			writableDatabase.delete("grpicons",
					"grpid=?", new String[]{String.valueOf(GrpID)});
		} catch (Exception e) {

		}

		
		ContentValues values = new ContentValues();
		values.put("grpid", GrpID);
		values.put("grpicon", icon);
		values.put("ftrtext", footerText);
		values.put("ver", version);
		
		// Returns the new row id, or -1 if SQLite rejects the insert.
		lRet = writableDatabase.insert("grpicons", null, values);

		return lRet;
	}

	public boolean updateMyBaseLocation(String storeName, String baseLocation) {
		int iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("storename", storeName);
			values.put("mybaseloc", baseLocation);
			iRow = writableDatabase.update("myprofile", values,
					null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iRow > 0;
	}

	public boolean updateMyDestLocation(String destLocation, String destAddress) {
		int iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("mydestloc", destLocation);
			values.put("mydestadd", destAddress);
			iRow = writableDatabase.update("myprofile", values,
					null, null);
		} catch (Exception e) {
		}

		return iRow > 0;
	}

	/**
	 * Both tables are emptied before refilling. If the first delete throws, pymt_fee_slabs is not
	 * cleared.
	 */
	public boolean insertPaymentOptions(List<PaymentOption> pymtopts) {
		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			writableDatabase.delete("pymt_options_master", null, null);
			writableDatabase.delete("pymt_fee_slabs", null, null);
		} catch (SQLException e) {

		}
		int cnt = 0;
		long lVal = 0;
		ContentValues values = new ContentValues();
		boolean fSuccess = false;
		for (PaymentOption pymtopt : pymtopts) {
			try {
				// One ContentValues is reused, so it is cleared to keep columns from the previous
				// option out of this insert.
				values.clear();
				values.put("id", pymtopt.id);
				values.put("desc", pymtopt.desc);
				values.put("feetype", pymtopt.feeType);
				values.put("fees", pymtopt.fees);

				lVal = writableDatabase.insert("pymt_options_master", null,
						values);
				if (lVal > 0)
					cnt++;
				// fSuccess is overwritten on each pass, so only the last option's slab result
				// counts.
				fSuccess = insertPaymentFeeSlab(writableDatabase, pymtopt.paymentFeeSlabs);

			} catch (Exception ex) {

			}
		}

		// An empty list gives false, because fSuccess is never set, even though both tables were
		// cleared.
		return cnt == pymtopts.size() && fSuccess;
	}

}
