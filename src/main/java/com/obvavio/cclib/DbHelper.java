/*
 * Keeps the app's local SQLite store: it creates and upgrades the schema, then gives the rest of
 * the app insert, update and query methods for the own profile, contacts, chat messages, payment
 * and recharge master data, routes, usage statistics and pharmacy prescription orders with their
 * offers. Most callers reach it through the lazily built singleton from getDbHelperInstance, and
 * several methods reach that singleton on their own instead of using this. Messages get their IDs
 * in insertMsg and are later found by username plus messageID or msgIdFromOrigin, which the
 * status, recall, poll and attachment updates key on. Every date column is written and parsed as
 * text in the "yyyy-MM-dd HH-mm-ss" pattern, so MAX, ORDER BY and BETWEEN on those strings follow
 * time order. Write failures are mostly swallowed, and callers learn of them only from the
 * returned counts, row IDs or booleans.
 */
package com.obvavio.cclib;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvavio.cclib.aggservices.Airport;
import com.obvavio.cclib.aggservices.GMapNearbyPlace;
import com.obvavio.cclib.aggservices.OperatorCode;
import com.obvavio.cclib.aggservices.PaymentFeeSlab;
import com.obvavio.cclib.aggservices.PaymentOption;
import com.obvavio.cclib.aggservices.TelecomCircle;
import com.obvavio.cclib.aggservices.UpiBank;
import com.obvavio.cclib.heathcare.Offer;
import com.obvavio.cclib.heathcare.OrderRowItem;
import com.obvavio.cclib.heathcare.Pharmacist;
import com.obvavio.cclib.heathcare.Prescription;
import com.obvavio.cclib.model.BizGroup;
import com.obvavio.cclib.model.CallLogRowItem;
import com.obvavio.cclib.model.City;
import com.obvavio.cclib.model.GroupPListRowItem;
import com.obvavio.cclib.model.UpiTransaction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends SQLiteOpenHelper, so the database file is opened lazily on the first getReadableDatabase
 * or getWritableDatabase call, and onCreate or onUpgrade runs at that moment, not in the
 * constructor.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Shared instance that getDbHelperInstance fills on first use and then returns for the life of
     * the process; many methods below query through it even when called on another instance.
     */
    private static DbHelper DbHelperInstance = null;
    private static final String DATABASE_NAME = "TestChat.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion, so every new schema change needs both a matching CREATE constant for fresh
     * installs and a guarded block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 20;

    /**
     * Values written to the isactive column of mycontacts; its CHECK constraint accepts only these
     * two numbers.
     */
    public static final int ISACTIVE = 1;
    public static final int ISNOTACTIVE = 0;
    /**
     * Public field name constant; no statement in this class refers to it.
     */
    public static final String PROFILE_PIC_ID_FLD_NAME = "ProfilePicID";

    /**
     * Holds the signed-in user's own profile; insertDataInMyProfile clears the table before
     * inserting, so the update methods that pass no WHERE clause touch that single row.
     */
    public   static final String MY_PROFILE_TABLE_NAME = "myprofile";
    private static final String MY_PROFILE_TABLE_CREATE =
            "CREATE TABLE myprofile(" +
                    "username TEXT PRIMARY KEY, " +
                    "membername TEXT NOT NULL, "+
                    "full_ID TEXT NOT NULL, "+
                    "profilepic TEXT, "+
                    "profilepicid INTEGER, "+
                    "emailid TEXT, "+
                    "phonenumber TEXT, "+
                    "password TEXT, "+
                    "vehicleregnnumber TEXT, "+
                    "privacylastchanged TEXT, "+
                    "opcode TEXT, "+
                    "opname TEXT, "+
                    "gdlockcontactpri TEXT, "+
                    "gdlockcontactsec TEXT, "+
                    "gdlock INTEGER, "+
                    "storename TEXT, "+
                    "mybaseloc TEXT, "+
                    "mycityid INTEGER, "+
                    "mydestloc TEXT, "+
                    "mydestadd TEXT, "+
                    "fbtoken TEXT, "+
                    "text1 TEXT, "+
                    "text2 TEXT, "+
                    "text3, TEXT, "+
                    "text4 TEXT);";

    /**
     * One row per contact, whether a person or a group, keyed by username; contacttype tells them
     * apart, and the isactive and locked CHECK constraints allow only 0 or 1.
     */
    public   static final String MY_CONTACTS_TABLE_NAME = "mycontacts";
    private static final String MY_CONTACTS_TABLE_CREATE =
            "CREATE TABLE mycontacts(" +
                    "username TEXT PRIMARY KEY, " +
                    "membername TEXT NOT NULL, "+
                    "contacttype INTEGER, "+ //individual or group
                    "full_ID TEXT, "+ //full_Id applies to individual contact
                    "admin_username TEXT, "+  // admin_username applies to group
                    "profilepic TEXT, "+
                    "profilepicid INTEGER, "+
                    "emailid TEXT, "+
                    "phonenumber TEXT, "+
                    "vehicleregnnumber TEXT, "+
                    "creationdatetime TEXT, "+
                    "privacylastchanged TEXT, "+
                    "lastmsgrecd TEXT, "+
                    "amphonecontact BOOLEAN, "+
                    "isphonecontact BOOLEAN, "+
                    "amonlinelastrecd TEXT, "+
                    "displaynamepublic TEXT, "+
                    "isactive INTEGER NOT NULL CHECK (isactive IN (0,1)) DEFAULT 1, "+
                    "ratingvalue TEXT, "+
                    "ratingcount TEXT, "+
                    "locked INTEGER NOT NULL CHECK (locked IN (0,1)) DEFAULT 0, "+
                    "text1 TEXT, "+
                    "text2 TEXT, "+
                    "text3, TEXT, "+
                    "text4 TEXT);";

    /**
     * Per-contact tone, mute, FCM and token settings; rows are created on demand by the
     * update-then-insert methods, so a contact may have no row here and the LEFT JOIN in
     * getContacts then yields NULLs.
     */
    public   static final String MY_CONTACTS_SPL_ATTR_TABLE_NAME = "ctsplatt";
    private static final String MY_CONTACTS_SPL_ATTR_TABLE_CREATE =
            "CREATE TABLE ctsplatt(" +
                    "username TEXT PRIMARY KEY, " +
                    "ringtonenml TEXT, "+
                    "ringtoneimp TEXT, "+
                    "ismuted INTEGER NOT NULL CHECK (ismuted IN (0,1)) DEFAULT 0, "+
                    "fcmenabled INTEGER DEFAULT 0, "+
                    "fbtoken TEXT, "+
                    "text1 TEXT, "+
                    "text2 TEXT);";

    /**
     * The username primary key allows at most one block row per contact, so blocking an already
     * blocked user makes insert fail and blockUser return false.
     */
    public   static final String MY_BLOCKED_CONTACTS_TABLE_NAME = "myblockedcontacts";
    private static final String MY_BLOCKED_CONTACTS_TABLE_CREATE =
            "CREATE TABLE myblockedcontacts(" +
                    "username TEXT PRIMARY KEY, " +
                    "isblocked INTEGER NOT NULL CHECK (isblocked IN (0,1)));";

    public   static final String MY_GROUPS_MEMBERS_TABLE_NAME = "mygroupsmembers";
    /**
     * No key or uniqueness constraint, so duplicates are prevented only by addGroupMembers
     * deleting a group's rows before it reinserts them.
     */
    private static final String MY_GROUPS_MEMBERS_TABLE_CREATE =
            "CREATE TABLE mygroupsmembers(" +
                    "groupname TEXT NOT NULL, "+
                    "username TEXT NOT NULL, "+
                    "full_ID TEXT NOT NULL, "+
                    "displayName TEXT NOT NULL);";

    /**
     * Central message store; messageID is INTEGER PRIMARY KEY AUTOINCREMENT, so it aliases the
     * SQLite rowid and the value returned by insert equals the stored messageID, which insertMsg
     * relies on.
     */
    public   static final String USER_MSGS_TABLE_NAME = "user_messages";
    private static final String USER_MSGS_TABLE_CREATE =
            "CREATE TABLE user_messages(" +
                    "messageID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "username TEXT NOT NULL, "+
                    "message TEXT, "+
                    "image TEXT, "+
                    "msgtype INTEGER NOT NULL, "+
                    "grpPingSenderUserName TEXT, "+//applicable for group pings
                    "grpPingSenderName TEXT, "+//applicable for group pings
                    "msgpostedby TEXT, "+
                    "msgpostedat DEFAULT CURRENT_TIMESTAMP, "+
                    "repliedby TEXT, "+
                    "replytomsgat DEFAULT CURRENT_TIMESTAMP, "+
                    "typeofmsgrepliedto INTEGER, "+
                    "replytocontent TEXT, "+
                    "replyto TEXT, "+
                    "msgIdFromOrigin INTEGER NOT NULL, "+
                    "msgIdOrigPost INTEGER, "+
                    "msgdirection INTEGER NOT NULL CHECK (msgdirection IN (0,1)), "+
                    "msgdatetime DEFAULT CURRENT_TIMESTAMP, "+
                    "isImportant BOOLEAN NOT NULL CHECK (isImportant IN (0,1)), "+
                    "status INTEGER NOT NULL, "+
                    "text1 TEXT, "+
                    "text2 TEXT, "+
                    "text3 TEXT, "+
                    "text4 TEXT);";

    /**
     * The composite key lets each (message, user, status) triple be recorded once; a repeated
     * insert for the same triple fails and insert returns -1 rather than overwriting the first
     * time.
     */
    public   static final String MSGS_DLVRY_TIME_TABLE_NAME = "msgs_dlvry_time";
    private static final String MSGS_DLVRY_TIME_TABLE_CREATE =
            "CREATE TABLE msgs_dlvry_time(" +
                    "messageID INTEGER, " +
                    "username TEXT, "+
                    "msgstatus INTEGER, "+
                    "senttime INTEGER, "+
                    "PRIMARY KEY(messageID, username, msgstatus));";

    /**
     * Operators of all types share this table; the optype column separates them, and
     * insertOperatorDetails replaces only the rows of one type.
     */
    public   static final String RECHRG_OPERATORS_TABLE_NAME = "rchg_op_master";
    private static final String RECHRG_OPERATORS_TABLE_CREATE =
            "CREATE TABLE rchg_op_master(" +
                    "code TEXT NOT NULL, "+
                    "name TEXT NOT NULL, "+
                    "optype INTEGER NOT NULL);";

    public   static final String MOBILE_RECHRG_CIRCLES_TABLE_NAME = "mobile_rchg_circles_master";
    private static final String MOBILE_RECHRG_CIRCLES_TABLE_CREATE =
            "CREATE TABLE mobile_rchg_circles_master(" +
                    "code TEXT NOT NULL, "+
                    "name TEXT NOT NULL);";

    /**
     * Keyed by orderid, so clearPendingRechargeOrder removes exactly one order at most.
     */
    public   static final String MOBILE_RECHRG_PENDING_ORDERS_TABLE_NAME = "mobile_rchg_pending_orders";
    private static final String MOBILE_RECHRG_PENDING_ORDERS_TABLE_CREATE =
            "CREATE TABLE mobile_rchg_pending_orders(" +
                    "orderid TEXT PRIMARY KEY, "+
                    "mobilenumber TEXT NOT NULL, "+
                    "aggorderid TEXT, "+
                    "opcode TEXT, "+
                    "amount INTEGER NOT NULL, "+
                    "transdatetime DEFAULT CURRENT_TIMESTAMP);";

    /**
     * Payment options; the fee slabs in pymt_fee_slabs point back to these rows through the shared
     * id value, not through a declared foreign key.
     */
    public   static final String PYMT_OPTIONS_TABLE_NAME = "pymt_options_master";
    private static final String PYMT_OPTIONS_TABLE_CREATE =
            "CREATE TABLE pymt_options_master(" +
                    "id INTEGER NOT NULL, " +
                    "desc TEXT NOT NULL, "+
                    "feetype INTEGER NOT NULL, "+
                    "fees REAL NOT NULL);";

    /**
     * Fee ranges per payment option; getPaymentFeeSlabs reads them back ordered by slabstart.
     */
    public   static final String PYMT_FEE_SLABS_TABLE_NAME = "pymt_fee_slabs";
    private static final String PYMT_FEE_SLABS_TABLE_CREATE =
            "CREATE TABLE pymt_fee_slabs(" +
                    "id INTEGER NOT NULL, " +
                    "slabstart INTEGER NOT NULL, "+
                    "slabend INTEGER NOT NULL, "+
                    "minfee REAL NOT NULL, "+
                    "maxfee REAL NOT NULL);";

    public   static final String UPI_BANKS_LIST_TABLE_NAME = "upi_banks";
    private static final String UPI_BANKS_LIST_TABLE_CREATE =
            "CREATE TABLE upi_banks(" +
                    "id INTEGER NOT NULL, " +
                    "bank_name TEXT NOT NULL);";

    public   static final String AGE_GRP_MASTER_LIST_TABLE_NAME = "age_grp_master";
    private static final String AGE_GRP_MASTER_LIST_TABLE_CREATE =
            "CREATE TABLE age_grp_master(" +
                    "id INTEGER NOT NULL, " +
                    "age_group TEXT NOT NULL);";

    public   static final String OCC_MASTER_LIST_TABLE_NAME = "user_occ_master";
    private static final String OCC_MASTER_LIST_TABLE_CREATE =
            "CREATE TABLE user_occ_master(" +
                    "id INTEGER NOT NULL, " +
                    "user_occ TEXT NOT NULL);";

    /**
     * Saved routes, with origin and dest kept as "latitude,longitude" text that getSavedRoutes
     * splits on the comma.
     */
    public   static final String ROUTE_MAPS_TABLE_NAME = "my_route_maps";
    private static final String ROUTE_MAPS_TABLE_CREATE =
            "CREATE TABLE my_route_maps(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "type INTEGER, " +
                    "routename TEXT NOT NULL, " +
                    "createdby TEXT, "+
                    "savedonsvr INTEGER, "+
                    "origin TEXT NOT NULL, " +
                    "dest TEXT NOT NULL);";

    /**
     * Recall outcome per group recipient; the CHECK allows only 0 or 1 in recallstatus, and
     * updateGrpMsgRecallStatus writes the date in "dd-MMM-yy HH:mm" rather than the column
     * default.
     */
    public   static final String GRP_MSG_RECALL_STATUS_TABLE_NAME = "grp_msg_recall_sts";
    private static final String GRP_MSG_RECALL_STATUS_TABLE_CREATE =
            "CREATE TABLE grp_msg_recall_sts(" +
                    "messageID INTEGER NOT NULL, " +
                    "username TEXT NOT NULL, "+
                    "grpPingSenderUserName TEXT NOT NULL, "+
                    "recallstatus INTEGER NOT NULL, "+
                    "recallstatusdatetime DEFAULT CURRENT_TIMESTAMP " +
                    "CHECK (recallStatus IN (0,1)));";

    /**
     * Message counts per sender and receiver, upserted by insertMsgExchangeCount with processed
     * reset to 0 on each write.
     */
    public   static final String USAGE_STATISTICS_TABLE_NAME = "usage_stats";
    private static final String USAGE_STATISTICS_TABLE_CREATE =
            "CREATE TABLE usage_stats(" +
                    "senderusername TEXT NOT NULL, "+
                    "receiverusername TEXT NOT NULL, "+
                    "usagetype INTEGER NOT NULL, "+
                    "usageinfo TEXT NOT NULL, "+
                    "processed INTEGER NOT NULL CHECK (processed IN (0,1)));";

    /**
     * City preferences: sel marks the user's choice and active marks cities still offered; both
     * may be NULL but otherwise must be 0 or 1.
     */
    public   static final String CITIES_LIST_PREF_TABLE_NAME = "citiespref";
    private static final String CITIES_LIST_PREF_TABLE_CREATE =
            "CREATE TABLE citiespref(" +
                    "id INTEGER NOT NULL, " +
                    " city_name TEXT NOT NULL, "+
                    " sel INTEGER NULL CHECK (sel IN (0,1)), "+
                    " active INTEGER NULL CHECK (active IN (0,1)));";

    /**
     * Service preferences with the same sel and active meaning as citiespref.
     */
    public   static final String SVC_LIST_PREF_TABLE_NAME = "svcpref";
    private static final String SVC_LIST_PREF_TABLE_CREATE =
            "CREATE TABLE svcpref(" +
                    "id INTEGER NOT NULL, " +
                    " svc_desc TEXT NOT NULL, "+
                    " sel INTEGER NULL CHECK (sel IN (0,1)), "+
                    " active INTEGER NULL CHECK (active IN (0,1)));";

    /**
     * Airport list keyed by code, so a duplicate code in one refresh makes that insert fail.
     */
    public   static final String AIRPORT_CODES_TABLE_NAME = "airports";
    private static final String AIRPORT_CODES_TABLE_CREATE =
            "CREATE TABLE airports(" +
                    "code TEXT PRIMARY KEY, " +
                    " city TEXT NOT NULL, "+
                    " name TEXT NOT NULL, "+
                    " country TEXT NOT NULL);";

    /**
     * Nearby place types keyed by id, refreshed as a whole by updateGMapNearbyPlaces.
     */
    public   static final String GMAP_NEARBYPLACES_TABLE_NAME = "nearbypl";
    private static final String GMAP_NEARBYPLACES_TABLE_CREATE =
            "CREATE TABLE nearbypl(" +
                    "id INTEGER PRIMARY KEY, " +
                    " placecode TEXT NOT NULL, "+
                    " placetype TEXT NOT NULL);";

    /**
     * Prescription orders keyed by orderid; msgID links an order to the message that carried it,
     * which the conversation queries join on.
     */
    public   static final String PRESCRIPTION_ORDERS = "porders";
    private static final String PRESCRIPTION_ORDERS_TABLE_CREATE =
            "CREATE TABLE porders(" +
                    "orderid INTEGER PRIMARY KEY, " +
                    "orderdate DEFAULT CURRENT_TIMESTAMP, "+
                    "msgID INTEGER, "+
                    "raisedby TEXT, "+
                    "name TEXT, "+
                    "homenum TEXT, "+
                    "address TEXT, "+
                    "cityid INTEGER, "+
                    "coord TEXT, "+
                    "distfromstore TEXT, "+
                    "prescription TEXT, "+
                    "prescplocalpath TEXT, "+
                    "sentto TEXT, "+
                    "isurgent INTEGER NULL CHECK (isurgent IN (0,1)), "+
                    "neededby TEXT, "+
                    "comments TEXT, "+
                    "status INTEGER);";

    /**
     * Offers for orders; several offers can share an orderid, one per pharmacist, and
     * addOfferToPrescriptionOrder keeps that by updating on orderid plus pharmausername.
     */
    public   static final String PRESCRIPTION_ORDER_OFFERS = "porderoffers";
    private static final String PRESCRIPTION_ORDER_OFFERS_TABLE_CREATE =
            "CREATE TABLE porderoffers(" +
                    "orderid INTEGER, " +
                    "offerdate DEFAULT CURRENT_TIMESTAMP, "+
                    "msgID INTEGER, "+
                    "pharmausername TEXT, "+
                    "senttousername TEXT, "+
                    "quotedprice NUMERIC, "+
                    "finalprice NUMERIC, "+
                    "distfromstore TEXT, "+
                    "allitems INTEGER NULL CHECK (allitems IN (0,1)), "+
                    "comments TEXT, "+
                    "status INTEGER, "+
                    "ratingvalue TEXT, "+
                    "ratingcomment TEXT);";

    /**
     * Preferred pharmacists, replaced as a whole by updatePrefPharmaList.
     */
    public   static final String PREFERRED_PHARMACISTS = "prefpharma";
    private static final String PREFERRED_PHARMACISTS_TABLE_CREATE =
            "CREATE TABLE prefpharma(" +
                    "username TEXT, " +
                    "name TEXT, "+
                    "city INTEGER, "+
                    "pincode INTEGER, "+
                    "ratingvalue TEXT, "+
                    "ratingcount INTEGER);";

    /**
     * Call history; makeCallLogEntry trims it so that about 100 rows remain.
     */
    public   static final String CALL_LOGS_TABLE_NAME = "calllogs";
    private static final String CALL_LOGS_TABLE_CREATE =
            "CREATE TABLE calllogs(" +
                    "username TEXT, " +
                    "time INTEGER, "+
                    "duration INTEGER, "+
                    "type INTEGER);";

    /**
     * Group icons keyed by grpid in practice, because insertBizGroupIcon deletes the old row
     * before inserting.
     */
    public   static final String BIZ_GRP_ICONS = "grpicons";
    private static final String BIZ_GRP_ICONS_TABLE_CREATE =
            "CREATE TABLE grpicons(" +
                    "grpid TEXT, " +
                    "grpicon TEXT, "+
                    "ftrtext TEXT, "+
                    "ver NUMBER);";

    /**
     * Payment history; getUpiPayments returns at most 200 rows, newest transdate first.
     */
    public   static final String PYMTS_HIST = "pymthist";
    private static final String PYMTS_HIST_TABLE_CREATE =
            "CREATE TABLE pymthist(" +
                    "transid TEXT, " +
                    "approvalrefid TEXT, "+
                    "upiid TEXT, "+
                    "transamt NUMBER, "+
                    "transdate DEFAULT CURRENT_TIMESTAMP, "+
                    "remarks TEXT, "+
                    "status TEXT);";

    public DbHelper(Context context)
    {
        // Passes the fixed file name and version; the database itself is not opened until the
        // first read or write call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbHelper getDbHelperInstance()
    {
        // Synchronized so two threads racing on the first call cannot build two helpers; the
        // context comes from the XMPP connection singleton, which must be ready before the first
        // call.
        if (DbHelperInstance == null)
            DbHelperInstance = new DbHelper(XMPPConnHelper.getXmppConnInstance().appContext);

        return DbHelperInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try {
            // Fresh installs get the whole current schema at once, so onUpgrade never runs for
            // them; any failing statement here jumps to the empty catch and the tables after it
            // are not created.
            db.execSQL(MY_PROFILE_TABLE_CREATE);
            db.execSQL(MY_CONTACTS_TABLE_CREATE);
            db.execSQL(MY_CONTACTS_SPL_ATTR_TABLE_CREATE);
            db.execSQL(MY_BLOCKED_CONTACTS_TABLE_CREATE);
            db.execSQL(MY_GROUPS_MEMBERS_TABLE_CREATE);
            db.execSQL(USER_MSGS_TABLE_CREATE);
            db.execSQL(RECHRG_OPERATORS_TABLE_CREATE);
            db.execSQL(MOBILE_RECHRG_CIRCLES_TABLE_CREATE);
            db.execSQL(MOBILE_RECHRG_PENDING_ORDERS_TABLE_CREATE);
            db.execSQL(PYMT_OPTIONS_TABLE_CREATE);
            db.execSQL(PYMT_FEE_SLABS_TABLE_CREATE);
            db.execSQL(UPI_BANKS_LIST_TABLE_CREATE);
            db.execSQL(AGE_GRP_MASTER_LIST_TABLE_CREATE);
            db.execSQL(OCC_MASTER_LIST_TABLE_CREATE);
            db.execSQL(ROUTE_MAPS_TABLE_CREATE);
            db.execSQL(GRP_MSG_RECALL_STATUS_TABLE_CREATE);
            db.execSQL(USAGE_STATISTICS_TABLE_CREATE);
            db.execSQL(CITIES_LIST_PREF_TABLE_CREATE);
            db.execSQL(SVC_LIST_PREF_TABLE_CREATE);
            db.execSQL(AIRPORT_CODES_TABLE_CREATE);
            db.execSQL(GMAP_NEARBYPLACES_TABLE_CREATE);
            db.execSQL(PRESCRIPTION_ORDERS_TABLE_CREATE);
            db.execSQL(PRESCRIPTION_ORDER_OFFERS_TABLE_CREATE);
            db.execSQL(PREFERRED_PHARMACISTS_TABLE_CREATE);
            db.execSQL(CALL_LOGS_TABLE_CREATE);
            db.execSQL(BIZ_GRP_ICONS_TABLE_CREATE);
            db.execSQL(PYMTS_HIST_TABLE_CREATE);
            db.execSQL(MSGS_DLVRY_TIME_TABLE_CREATE);
        }
        catch (Exception e){}

    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block brings the schema up from one older version and they are not else-linked, so
		// a device on version 3 runs every block from 4 up; each block has its own try, so a
		// statement that throws, such as adding a column that already exists, skips only the rest
		// of that block.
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
				// These CREATE statements repeat the matching constants of this class so upgraded
				// devices end with the same tables as fresh installs.
				db.execSQL("CREATE TABLE rchg_op_master(code TEXT NOT NULL, name TEXT NOT NULL, optype INTEGER NOT NULL);");
				db.execSQL("CREATE TABLE mobile_rchg_circles_master(code TEXT NOT NULL, name TEXT NOT NULL);");
				db.execSQL(
						"CREATE TABLE mobile_rchg_pending_orders(orderid TEXT PRIMARY KEY, mobilenumber TEXT NOT NULL, aggorderid TEXT, opcode TEXT, amount INTEGER NOT NULL, transdatetime DEFAULT CURRENT_TIMESTAMP);");
				db.execSQL("CREATE TABLE pymt_options_master(id INTEGER NOT NULL, desc TEXT NOT NULL, feetype INTEGER NOT NULL, fees REAL NOT NULL);");
				db.execSQL("CREATE TABLE pymt_fee_slabs(id INTEGER NOT NULL, slabstart INTEGER NOT NULL, slabend INTEGER NOT NULL, minfee REAL NOT NULL, maxfee REAL NOT NULL);");
				db.execSQL("CREATE TABLE upi_banks(id INTEGER NOT NULL, bank_name TEXT NOT NULL);");
				db.execSQL("CREATE TABLE age_grp_master(id INTEGER NOT NULL, age_group TEXT NOT NULL);");
				db.execSQL("CREATE TABLE user_occ_master(id INTEGER NOT NULL, user_occ TEXT NOT NULL);");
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
			// Kept in its own try so a failure creating usage_stats does not stop the
			// user_messages columns from being added.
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
				// SQLite accepts a NOT NULL column in ALTER TABLE only because a default is
				// supplied; old rows therefore read as active (1).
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
		// onUpgrade only runs when oldVersion is below DATABASE_VERSION (20), so this condition
		// holds on every upgrade and the fbtoken columns are attempted each time; where they
		// already exist the SQLException is ignored.
		if(oldVersion<21)
		{
			try {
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
		// The delete comes first so the profile table keeps a single row; the update methods that
		// pass no WHERE clause depend on that.
		final SQLiteDatabase writableDatabase = this.getWritableDatabase();
		try
		{
			// A failing delete is only logged, and the insert is still attempted.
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
			// Stored as a text count of milliseconds; getMyProfileData turns it back into a long
			// with Long.valueOf.
			values.put("privacylastchanged", String.valueOf(System.currentTimeMillis()));
			lRet = writableDatabase.insert("myprofile", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The new rowid on success, -1 when SQLite rejects the insert, or 0 when an exception is
		// caught before insert returns.
		return lRet;
	}
	public MyProfile getMyProfileData() {
		MyProfile myProfileData = null;
		
		try
		{
			// Add the fbtoken columns in case they are still missing
			try
			{
				// Run on every read so the fbtoken column exists even if an upgrade block did not
				// add it; once it exists, ALTER TABLE throws SQLException and the empty catch
				// ignores it.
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
	
			// Works through the singleton rather than this, so the result is the same whichever
			// helper instance is called.
			SQLiteDatabase readableDatabase = DbHelper.getDbHelperInstance()
			.getReadableDatabase();
			if (readableDatabase != null) {
				// The column order fixes the cursor indexes read below: 3 is the picture blob, 4
				// the picture id, 14 the privacy time, 17 gdlock and 18 fbtoken.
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
						// The picture is kept as a blob and turned into a Drawable before the
						// profile is built.
						Drawable dp =ImageHelper.byteToDrawable(dbCursor.getBlob(3));
						// profilepicid is read as a string and parsed, so a NULL there makes
						// Integer.valueOf throw; the outer catch then returns null as if no
						// profile existed.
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
						// A NULL privacylastchanged also throws here, and the half-built profile
						// is dropped because the catch returns the still-null variable only if the
						// constructor failed; otherwise this partial object is returned.
						myProfileData.privacyLastChanged = Long.valueOf(dbCursor.getString(14));
						myProfileData.myOperatorCode = new OperatorCode(dbCursor.getString(15), dbCursor.getString(16));
						// Besides building the profile, this copies the lock flag into the message
						// helper singleton, so a profile read also refreshes that shared state.
						MessagesHelper.getMessageInstance().gdLock = dbCursor.getInt(17);
						myProfileData.properties.fireBaseToken = dbCursor.getString(18);
						// Runs only after all database fields are set, so the loaded preferences
						// see the complete profile.
						myProfileData.loadUserPreferences();
					}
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
	
	/**
	 * Update first and insert only when no ctsplatt row exists for the user; the insert sets just
	 * username and ismuted, so the other columns take their defaults or NULL.
	 */
	public boolean updateMuteFlag(String userName, boolean muteValue)
	{
		long iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("ismuted", muteValue ? 1 : 0);
			iRow = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { userName });
			// update returns 0 both when the row is missing and when nothing changed, but an
			// existing username row always counts as matched, so 0 here means the row is missing.
			if(iRow==0)
			{
				values.put("username", userName);
				iRow = writableDatabase.insert("ctsplatt", null, values);
			}
		}
		catch(Exception ex)
		{
			
		}
		
		// True when a row was updated or inserted; an exception leaves iRow as it was and is
		// swallowed.
		return iRow > 0;
	}

	/**
	 * Counts ctsplatt rows for one user; the username primary key keeps the result at 0 or 1.
	 */
	public int TestGetContactsCount(String username) {
		int cnt = 0;

		final SQLiteDatabase readableDatabase = DbHelper
				.getDbHelperInstance().getReadableDatabase();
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

	/**
	 * No WHERE clause, so every profile row gets the token; insertDataInMyProfile keeps that to
	 * one row.
	 */
	public boolean updateFirebaseToken(String token) {
		int iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			ContentValues values = new ContentValues();
			values.put("fbtoken", token);
			iRow = writableDatabase.update("myprofile", values,
					null, null);
		}
		catch(Exception ex)
		{

		}

		return iRow > 0;
	}


	/**
	 * Same update-then-insert pattern as updateMuteFlag, applied to the contact's stored token.
	 */
	public boolean updateFirebaseTokenContact(String username, String token) {
		long iRow = 0;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("fbtoken", token);
			iRow = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { username });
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
	 * Writes both lock contacts and the flag in one update of the single profile row.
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
	 * Returns 0 when there is no profile row or gdlock is NULL, because Cursor.getInt yields 0 for
	 * NULL.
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

	/**
	 * Builds "flag,primary,secondary"; returns null when no profile row exists.
	 */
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
				// NULL contacts become empty strings, so a flag of 1 with no contacts gives "1,,".
				lockInfo = ""+dbCursor.getInt(0)+","+(dbCursor.getString(1)!=null?dbCursor.getString(1):"")+","+(dbCursor.getString(2)!=null?dbCursor.getString(2):"");
			}
			if (!dbCursor.isClosed()) {
				dbCursor.close();
			}
		}

		return lockInfo;
	}


	/**
	 * isNotifTone chooses the column: true writes ringtoneimp, false writes ringtonenml; the other
	 * tone column is left untouched on update.
	 */
	public boolean setNotifTone(String userName, String toneFile, boolean isNotifTone)
	{
		long rowId = 0;

		ContentValues values;

		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			values = new ContentValues();
			if(isNotifTone) {
				values.put("ringtoneimp", toneFile);
			}
			else {
				values.put("ringtonenml", toneFile);
			}
			rowId  = writableDatabase.update("ctsplatt", values,
					"username=?",
					new String[] { userName });
			// No row for the user yet, so one is inserted holding only this tone and the username.
			if(rowId==0)
			{
				values.put("username", userName);
				rowId = writableDatabase.insert("ctsplatt", null, values);
			}
		} catch (Exception e) {
		}

		// Any exception leaves rowId at 0, so the method returns false.
		return rowId > 0;
	}

	/**
	 * Removes every ctsplatt row, so mute, FCM and token settings are cleared together with the
	 * tones.
	 */
	public void clearAllNotifTones() {
		final SQLiteDatabase writableDatabase = getWritableDatabase();
		try
		{
			writableDatabase.delete("ctsplatt", null, null);
		} catch (SQLException e) {}
	}
	
	/**
	 * Always returns a BizGroup object; when no icon row matches or a read fails, its fields keep
	 * their default values.
	 */
	public BizGroup getBizGroupIcon(Integer GrpID)
	{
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
	
	/**
	 * Replaces the icon for one group: delete any old row, then insert the new one, so each grpid
	 * keeps a single row.
	 */
	public long insertBizGroupIcon(Integer GrpID, byte[] icon, String footerText, int version)
			{
		
		long lRet = 0;
		
		final SQLiteDatabase writableDatabase = getWritableDatabase();

		try
		{
			// Binding String.valueOf(GrpID) compares as text against the TEXT grpid column,
			// matching how the insert stores it.
			writableDatabase.delete("grpicons",
					"grpid=?", new String[]{String.valueOf(GrpID)});
		} catch (Exception e) {

		}

		
		ContentValues values = new ContentValues();
		values.put("grpid", GrpID);
		values.put("grpicon", icon);
		values.put("ftrtext", footerText);
		values.put("ver", version);
		
		// Not inside a try, so an SQLException from insert reaches the caller; insert itself
		// returns -1 on a constraint failure.
		lRet = writableDatabase.insert("grpicons", null, values);

		return lRet;
	}

	/**
	 * Updates the single profile row with the store name and base location;
	 * addOfferToPrescriptionOrder later parses mybaseloc as "lat,lng".
	 */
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

	/**
	 * Errors are swallowed and show up only as a false result.
	 */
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
	 * Replaces both payment tables as a whole: all options and all slabs are deleted first, then
	 * each option is inserted together with its own slabs.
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
				values.clear();
				values.put("id", pymtopt.id);
				values.put("desc", pymtopt.desc);
				values.put("feetype", pymtopt.feeType);
				values.put("fees", pymtopt.fees);

				lVal = writableDatabase.insert("pymt_options_master", null,
						values);
				if (lVal > 0)
					cnt++;
				// fSuccess is overwritten on each pass, so it reflects only the last option's
				// slabs.
				fSuccess = insertPaymentFeeSlab(writableDatabase, pymtopt.paymentFeeSlabs);

			} catch (Exception ex) {

			}
		}

		// An empty list gives cnt 0 equal to size 0, but fSuccess stays false, so the method
		// returns false; with three options inserted and all slabs of the last one stored, it
		// returns true.
		return cnt == pymtopts.size() && fSuccess;
	}

	/**
	 * Takes the caller's open database so it writes in the same connection; the result is true
	 * only if every slab insert returned a positive rowid, and an empty list gives true.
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
	 * Deletes the whole bank list and inserts the given one; an empty list leaves the table empty
	 * and returns true.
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


	/**
	 * Replaces both demographic master tables from the lists of the given object.
	 */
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
		// Starts at index 1, so the first entry of each list is never stored; rows with a
		// non-numeric first value make Integer.valueOf throw to the caller.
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


	/**
	 * Only rows of the given operator type are replaced, so lists of different types can be
	 * refreshed independently.
	 */
	public boolean insertOperatorDetails(List<OperatorCode> list, int operatorType) {
		int succRows = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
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
		// True only if every insert succeeded; an empty list also returns true.
		return (succRows == list.size());
	}

	/**
	 * Clears all circles with a raw DELETE, then inserts the new list.
	 */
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

	/**
	 * Merges the server list with the stored one: cities already present keep their sel value and
	 * get new names and active flags, new cities are inserted as selected.
	 */
	public boolean updateCitiesList(List<City> citiesList) {
		SQLiteDatabase db = getWritableDatabase();
		HashMap<String, String> citiesHash = MessagesHelper.getMessageInstance().getEnqCitiesHash(false, false);
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (City obj : citiesList) {
			values.clear();
			values.put("city_name", obj.getDesc());
			values.put("active", obj.isActive()?1:0);
			// The hash from the message helper is keyed by city ID, so membership decides between
			// update and insert.
			if (citiesHash.containsKey(obj.getID())) {
				// The update result is not checked, so only failed inserts can make the method
				// return false.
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

	/**
	 * Writes each row's selection flag into citiespref; false if any ID matched no row.
	 */
	public boolean saveCityPref(List<IMyEnqListRowItem> pagerItemsList) {
		SQLiteDatabase db = getWritableDatabase();
		boolean isSuccess = true;
		ContentValues values = new ContentValues();
		for (IMyEnqListRowItem obj : pagerItemsList) {
			values.clear();
			values.put("sel", obj.isSelected()?1:0);
			long rowsAffected = db.update("citiespref", values,"id=?", new String[]{obj.getID()});
			isSuccess = isSuccess && (rowsAffected > 0);
		}
		return isSuccess;
	}

	/**
	 * Same merge as updateCitiesList, but new services start unselected, while new cities start
	 * selected.
	 */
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

	/**
	 * Writes each row's selection flag into svcpref; false if any ID matched no row.
	 */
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
	
	/**
	 * Replaces the airport list; an exception during delete or insert is logged and the method
	 * returns the flag reached so far, which may still be true.
	 */
	public boolean updateAirportsList(List<Airport> airportDetailsList) {
		boolean isSuccess=true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			
            // The WHERE clause "1" matches every row, so the whole table is cleared.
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
            SQlEx.printStackTrace();
        }
		return isSuccess;
	}	
	
	/**
	 * Replaces the nearby place list in the same way as updateAirportsList.
	 */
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
	
	/**
	 * Returns the number of profile rows changed, 0 if none exist or the update fails.
	 */
	public int updateMyOperatorCode(String newCode, String newName) {
		int succRows = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("opcode", newCode);
			values.put("opname", newName);
			succRows = db.update("myprofile", values, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return succRows;
	}

	/**
	 * Stores a new contact; insertOrThrow raises SQLException for a duplicate username, which is
	 * logged, and 0 is returned.
	 */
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
			// A new contact starts with privacy time "0", so any later privacy time received for
			// it compares as newer.
			values.put("privacylastchanged", "0");
			// Dates are written in the same "yyyy-MM-dd HH-mm-ss" text form that getContacts
			// parses back.
			if (newContact.lastMsgRecd != null)
				values.put("lastmsgrecd", Utils.DateTimeToString(newContact.lastMsgRecd, "yyyy-MM-dd HH-mm-ss"));
			values.put("amphonecontact", 0);

			values.put("amonlinelastrecd", newContact.lastAmOnlineRecd);
			values.put("displaynamepublic", newContact.displayNamePublic);
			values.put("isactive", ISACTIVE);
			if (newContact.creationDate != null)
				values.put("creationdatetime",
						Utils.DateTimeToString(newContact.creationDate, "yyyy-MM-dd HH-mm-ss"));
			rowid = db.insertOrThrow("mycontacts", null, values);
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		}
		return rowid;
	}

	/**
	 * Update-then-insert on ctsplatt for the fcmenabled flag.
	 */
	public boolean updateFCMStatus(String userName, boolean fcmStatus) {
		SQLiteDatabase db = getWritableDatabase();
		boolean isSuccess = true;
		long rowid = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("fcmenabled", fcmStatus? 1:0);
			rowid = db.update("ctsplatt", values, "username=?", new String[]{userName});
			if (rowid == 0) {
				values.put("username", userName);
				rowid = db.insert("ctsplatt", null, values);
			}
		} catch (Exception e) {
			// Forces a false result when the update or insert throws.
			rowid = 0; //just to be safe
		}
		isSuccess = isSuccess && (rowid>0);
		return isSuccess;
	}

	/**
	 * Calls insertMsg up to four times and stops at the first non-zero row ID; a message without
	 * its own ID gets a new clock-based ID on each attempt.
	 */
	public long insertDataInUserMessages(MyMessage myMsg) {
		int ii=0, retryCount=4;
		long rowid=0;
		for (; ii<retryCount; ii++) {
			rowid = insertMsg(myMsg);
			if (rowid != 0)
				break;
		}
		return rowid;
	}

	/**
	 * With checkIfExists set, an incoming message is skipped when a row with the same ID is
	 * already stored for that user, and 0 is returned.
	 */
	public long insertDataInUserMessages(MyMessage myMsg, boolean checkIfExists) {
		long rowid = 0;
		boolean alreadyExists=false;
		if (checkIfExists && myMsg.getMsgDirection()==0) {
			try {
				// For MSG_TYPE_SVC_ENQ_RESP the lookup uses the original post's ID; for other
				// types it uses the message's own ID.
				long origPostId = (myMsg.getMsgType()==MyMessage.MSG_TYPE_SVC_ENQ_RESP)? myMsg.getMsgIdOfOrigPost(): myMsg.getMessageID();
				String myQuery = "SELECT 1 FROM user_messages WHERE username = ?"
						+ " AND  messageID = " + origPostId;
				Cursor c = getReadableDatabase().rawQuery(myQuery, new String[]{myMsg.getMessageUserName()});
				// Any row found means a duplicate; a query failure is swallowed and the message is
				// inserted anyway.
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

	/**
	 * Inserts one message in a transaction that commits only when every follow-up step succeeds;
	 * returns the new messageID, or 0 so the retry loops in insertDataInUserMessages try again.
	 */
	private long insertMsg(MyMessage myMsg) {
		long rowid=0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// a message without an ID gets the current time as its ID
		long messageID, msgIdOfOrigPost;
		// A positive messageID from the caller is kept together with its original post ID.
		if (myMsg.getMessageID() > 0) {
			messageID = myMsg.getMessageID();
			msgIdOfOrigPost = myMsg.getMsgIdOfOrigPost();
		}
		else {
			messageID = System.currentTimeMillis();
			// For an outgoing message with no original post the new ID serves as its own post ID;
			// e.g. a send at clock 1700 with msgIdOfOrigPost 0 stores 1700 in both columns.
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
		values.put("isImportant", myMsg.getIsImportant()? MyMessage.MSG_IMP_TRUE_DB_VALUE : MyMessage.MSG_IMP_FALSE_DB_VALUE);
		values.put("status", myMsg.getPingStatus());
		// Non-exclusive so readers on other connections are not blocked while the insert and its
		// follow-up updates run.
		db.beginTransactionNonExclusive();
		try {
			long insertedRowid = db.insert("user_messages", null, values);
			if (insertedRowid > 0) {
				// Runs inside the same transaction, so the contact's last-message time is rolled
				// back if the message is.
				updateContactLastMsgReceived(myMsg.getMessageUserName(),
						myMsg.getMessageDateTime());
				// Outgoing messages get msgIdFromOrigin set to their own row ID, except
				// MSG_TYPE_SVC_ENQ_RESP, which keeps the value it came with.
				if (myMsg.getMsgDirection()==1) {
					// a sent message takes its row ID as msgIdFromOrigin, type 83 keeps its own
					long msgIdFromOrigin = (myMsg.getMsgType()==MyMessage.MSG_TYPE_SVC_ENQ_RESP) ? myMsg.getMsgIdFromOrigin() : insertedRowid;
					ContentValues valuesToUpd = new ContentValues();
					valuesToUpd.put("msgIdFromOrigin", msgIdFromOrigin);
					int rowsUpdated = db.update("user_messages", valuesToUpd,
							"messageID=? AND username=?",
							new String[]{String.valueOf(insertedRowid),
									myMsg.getMessageUserName() });
					// messageID aliases the rowid, so this update should touch exactly one row;
					// any other count leaves the transaction uncommitted and endTransaction rolls
					// the insert back.
					if (rowsUpdated == 1) {
						db.setTransactionSuccessful();
						rowid = insertedRowid;
					}
				} else {
					//Meaning msg is received
					if ((myMsg.getMsgType()== MyMessage.MSG_TYPE_STICKER)
							&& (myMsg.getMsgDirection()==0)) {
						// An incoming sticker hides older incoming stickers from the same user:
						// every one with a lower msgIdFromOrigin gets status
						// MSG_TYPE_STICKER_REMOVE.
						ContentValues newValues = new ContentValues();
						newValues.put("status", MyMessage.MSG_TYPE_STICKER_REMOVE);
						db.update("user_messages", newValues,
								"username=? AND msgtype=? AND msgdirection=?" +
										" AND msgIdFromOrigin<?",
								new String[]{myMsg.getMessageUserName(),
										String.valueOf(MyMessage.MSG_TYPE_STICKER),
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
			try {
				// endTransaction commits only if setTransactionSuccessful ran; otherwise the
				// insert and updates are undone and rowid is still 0.
				db.endTransaction();
			} catch (Exception ee) {
			}
		}
		return rowid;
	}

	/**
	 * Not wrapped in a try, so an SQLException reaches the caller.
	 */
	public boolean clearPendingRechargeOrder(String orderID) {
		SQLiteDatabase db = getWritableDatabase();
		int rows = db.delete("mobile_rchg_pending_orders", "orderid = ?", new String[]{orderID});
		return (rows > 0);
	}
	
	/**
	 * True unless the DELETE throws.
	 */
	public boolean clearBlockedList() {
		boolean isSuccess = true;
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("DELETE FROM myblockedcontacts");
		} catch (SQLException sqlEx) {
			isSuccess = false;
			sqlEx.printStackTrace();
		}
		return isSuccess;
	}
	/**
	 * Duplicate usernames violate the primary key, so insert returns -1 and the method returns
	 * false.
	 */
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
		// delete never returns a negative count, so this is true whenever the delete completes,
		// even if the user was not blocked.
		return rows > -1;
	}


   
	/*
     * Updates the editable fields of the own profile
	 */
	public int updateProfile(MyProfile updProfile) {
		// Updates the editable profile fields on the single profile row, storing
		// privacyLastChanged as text.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("membername", updProfile.memberName);
		values.put("emailid", updProfile.email);
		values.put("vehicleregnnumber", updProfile.vehicleRegnNumber);
		values.put("privacylastchanged", String.valueOf(updProfile.privacyLastChanged));

		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	/*
	* Change Phone Number
	 */
	public int changePhoneNumber(MyProfile updProfile) {
		// The privacy time is written together with the number, so readers of that timestamp see
		// the change.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phonenumber", updProfile.phoneNumber);
		values.put("privacylastchanged", String.valueOf(updProfile.privacyLastChanged));

		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	/**
	 * Returns the number of profile rows changed.
	 */
	public int changePassword(String updPassword) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("password", updPassword);
		int rows = db.update("myprofile", values, null, null);
		return rows;
	}

	/**
	 * A null userName targets the own profile and also stamps the privacy time; otherwise only the
	 * matching contact's picture changes.
	 */
	public int updateProfilePicInDB(byte[] profilePic, int profilePicID,
			String userName) {
		int rowsUpd = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("profilepic", profilePic);
		values.put("profilepicid", profilePicID);
		if (userName == null) {
			values.put("privacylastchanged", String.valueOf(System.currentTimeMillis()));
			rowsUpd = db.update("myprofile", values, null, null);
		} else {
			rowsUpd = db.update("mycontacts", values, "username=?", new String[]{userName});
		}
		return rowsUpd;
	}


	/**
	 * Renames a contact and also updates the sender name on group messages that this contact sent;
	 * the result reflects only the contact update.
	 */
	public boolean updateContactName(String uNamePhNo, String displayName) {
		int rowid = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("membername", displayName);
			rowid = db.update("mycontacts", values, "username=?", new String[]{uNamePhNo});
			// The same ContentValues object is reused, so it is cleared before it is filled for
			// the messages table.
			values.clear();
			values.put("grpPingSenderName", displayName);
			db.update("user_messages", values, "grpPingSenderUserName=?"
					, new String[] {uNamePhNo});
		}
		catch (Exception e) {
		}
		return rowid > 0;
	}

	/**
	 * Stores the time as text, matching how insertDataInUserContacts writes "0"; getContacts reads
	 * it back with getLong.
	 */
	public int updateContactPrivacyLastChanged(String userName, long privacyLastChanged) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("privacylastchanged", String.valueOf(privacyLastChanged));
		return db.update("mycontacts", values, "username" + "=?", new String[]{userName});
	}

	/**
	 * Stored as text of milliseconds; getContacts reads it back with getLong.
	 */
	public int updateAmOnlineLastRecd(String userName, long lastAmOnlineRecd) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("amonlinelastrecd", String.valueOf(lastAmOnlineRecd));
		return db.update("mycontacts", values, "username=?", new String[]{userName});
	}

	/**
	 * Writes the flag as 1 or 0 together with the new privacy time.
	 */
	public int updateContactStatus(String userName, boolean amPhoneContact, long privacyLastChanged) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("amphonecontact", amPhoneContact? 1 : 0);
		values.put("privacylastchanged", String.valueOf(privacyLastChanged));
		return db.update("mycontacts", values, "username=?", new String[]{userName});
	}


	/**
	 * Gets a writable database instance and updates the IsPhoneContact status for a given contact
	 * @param userName The user name of the contact
	 * @param isPhoneContact The new status
	 * @return The count of number of rows updated in the contacts table
	 */
	public int updateIsPhoneContactStatus(String userName, boolean isPhoneContact)
	{
		// Writes 1 or 0; getContacts treats only 1 as a phone contact.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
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
		int count = 0;
		try
		{
			// Called from insertMsg inside its transaction; getWritableDatabase returns the same
			// connection, so this update joins that transaction.
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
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
		// Writes 1 or 0; getContacts and the main screen list read 1 as locked.
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("locked", locked?1:0);
		int count = db.update("mycontacts", values, "username=?", new String[]{userName});		
		return count;		
	}
	
	/**
	 * Removes the contact's settings, block entry and contact row in that order; the result
	 * reflects only whether a contact row was deleted, since count is overwritten each time.
	 */
	public boolean deleteContact(String userName) {
        int count = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String whereClause = "username=?";
            String[] whereArgs = new String[]{userName};
            count = db.delete("ctsplatt", whereClause, whereArgs);
            count = db.delete("myblockedcontacts", whereClause, whereArgs);
            count = db.delete("mycontacts", whereClause, whereArgs);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return count > 0;
    }
	
	/**
	 * Copies the editable contact fields, including the picture blob, onto the row with the
	 * contact's username.
	 */
	public int updateContactProfile(MyContact contact)
	{		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("membername", contact.displayName);
		values.put("displaynamepublic", contact.displayNamePublic);
		values.put("contacttype", contact.contactType);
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
		values.put("ratingvalue", ratingValue);
		values.put("ratingcount", ratingCount);
		int count = db.update("mycontacts", values, whereClause, new String[]{contactId});
		return count;
	}
	
	/**
	 * Inserts, never updates, so each call adds a row; the return is the new rowid or -1.
	 */
	public long updateGrpMsgRecallStatus(long messageID, int status, String userName, String grpMsgPingFrom) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("messageID", messageID);
        values.put("username", userName);
        values.put("grpPingSenderUserName", grpMsgPingFrom);
        // Only the two recall outcomes are mapped, success to 0 and failure to 1; any other status
        // leaves the NOT NULL recallstatus unset, so the insert is rejected and returns -1.
        if(status == MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS) {
            values.put("recallstatus", 0);
        }
        else if(status == MyMessage.MSG_TYPE_STATUS_RECALL_FAILED) {
            values.put("recallstatus", 1);
        }
        Date dt = Utils.getCurrentDateTime();
        // Written in "dd-MMM-yy HH:mm", the pattern getRecallStatus uses to parse it back.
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
		// Chooses the rows and the value by status; the result is the number of rows changed, or
		// deleted for a recall request, and 0 for statuses not listed.
		SQLiteDatabase db = this.getWritableDatabase();
		int count = 0;
		ContentValues values = new ContentValues();
		switch(status)
		{

		// These receipt and recall statuses match rows by msgIdFromOrigin and overwrite status
		// without comparing it with the old value.
		case MyMessage.MSG_TYPE_STATUS_DELIVERY_RECEIPT_RECD:
		case MyMessage.MSG_TYPE_SEND_CANCELLED:
		case MyMessage.MSG_TYPE_STATUS_READ_RECEIPT_RECD:
		case MyMessage.MSG_TYPE_STATUS_RECALL_REQ_SENT:
		case MyMessage.MSG_TYPE_STATUS_RECALL_SUCCESS:
		case MyMessage.MSG_TYPE_STATUS_REMINDER_CANCELLED:
		{
 			try
			{
                String[] whereArgs = new String[]{String.valueOf(messageID), userName};
                values.put("status", status);

                String whereClause = "msgIdFromOrigin=? AND username=?";

                count = db.update("user_messages", values, whereClause, whereArgs);
                // Returns straight from the try; on an exception control falls through to break
                // and 0 is returned.
                return count;
			}
			catch (Exception ex)
			{
				// the count stays 0
			}
		}
		break;
		case MyMessage.MSG_TYPE_STATUS_SENT:
		case MyMessage.MSG_TYPE_STATUS_DELIVERED:
		case MyMessage.MSG_TYPE_STATUS_READ:
		{
			try
			{				
			// msgIDType 1 means messageID is the local ID; any other value matches on
			// msgIdFromOrigin.
			String whereColumn = "messageID=?";
			if (msgIDType != 1)
				whereColumn = "msgIdFromOrigin=?";

			String[] whereArgs = new String[]{String.valueOf(messageID), String.valueOf(status), userName};
			values.put("status", status);
			try
			{									
				// The status<? condition only moves a status forward: a row at 20 moves to 27, but
				// a row already at 34 is not set back to 27.
				count = db.update("user_messages", values, whereColumn + " AND status<? AND username=?", whereArgs);
			}
			catch (Exception ex)
			{
				// the count stays 0
			}
			// Delivery and read times are logged only when the caller passes a local message ID;
			// the composite key of msgs_dlvry_time keeps the first time for each status.
			if(msgIDType == 1) {
                if(status == MyMessage.MSG_TYPE_STATUS_DELIVERED || status == MyMessage.MSG_TYPE_STATUS_READ) {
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
		// Recall request: delete the received copy, or blank it for group admins, and report 1
		// even when nothing was stored locally.
		case MyMessage.MSG_TYPE_STATUS_RECALL_REQ: {
		    try {
                String originMsgID = String.valueOf(messageID);
                // The response text may carry the origin ID after ":#:"; e.g. "x:#:555" uses 555
                // instead of messageID.
                if (resposeMsgForMsgRecallReject != null && resposeMsgForMsgRecallReject.contains(":#:")) {
                    originMsgID = resposeMsgForMsgRecallReject.split(":#:")[1];
                }
                String[] whereArgs = new String[]{originMsgID, userName};
                // An admin's recall keeps the row but replaces its content; others delete the
                // incoming row only while its status is below 34.
                if (isAdminUser)
                    count = removeUserMsgsByAdmin(userName, originMsgID);
                else {
                    //delete only incoming messages whose status is below 34
                    count = db.delete("user_messages", "msgIdFromOrigin = ? AND username = ? AND msgdirection = 0 AND  status < 34", whereArgs);
                }
                //if nothing was deleted and no such message exists locally, the message counts as removed
                if (count < 1) {
                    // Nothing was deleted, so this checks whether any row with that origin ID
                    // remains for the user.
                    String queryRecalledMSg = "SELECT 1 FROM user_messages WHERE username = ? AND  msgIdFromOrigin = ?";
                    Cursor cursor = this.getReadableDatabase().rawQuery(queryRecalledMSg, new String[]{String.valueOf(userName), originMsgID});
                    boolean isSelfMessage = false;
                    if (cursor.moveToNext()) {
                        if (cursor.getString(0) != null) {
                            isSelfMessage = true;
                        }
                    }
                    cursor.close();
                    // No such row exists, so the recall counts as done and 1 is returned; if a row
                    // remains, 0 is returned.
                    if (!isSelfMessage) {
                        count = 1;
                    }
                }
            } catch (Exception ex) {
		        // the count reached so far is returned
            }
        }
		break;
		case MyMessage.MSG_TYPE_STATUS_RECALL_FAILED: {
				try {
					MyContact contact = MessagesHelper.getMessageInstance().getContact(userName);
					// Applied when the contact is unknown or an individual; for groups nothing
					// changes and 0 is returned.
					if (contact == null || contact.contactType == MyContactServerVer.CONTACT_INDIVIDUAL) {
						String[] whereArgs = new String[]{String.valueOf(messageID), userName};
						values.put("status", MyMessage.MSG_TYPE_STATUS_READ);
						count = db.update("user_messages", values, "messageID=? AND username=?", whereArgs);
					}
				} catch (Exception ex) {
					// the count stays 0
				}
			}
			break;
		// Clears the important flag on one message, matched by local ID and user.
		case MyMessage.MSG_TYPE_IMP_NORMAL:
		    try {
                values.put("isImportant", MyMessage.MSG_IMP_FALSE_DB_VALUE);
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
            // Rows for statuses 27 and 34 are sorted by status, so the time for 27 is returned
            // when both exist; messageID is concatenated while the user name is bound.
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

	/**
	 * The status<=? condition updates the file name only on rows whose status is not already
	 * beyond the new one.
	 */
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
		// Serialized on this helper so two downloads finishing at once do not write the same row
		// concurrently.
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


    /**
     * Inserts a call entry and then trims the log.
     */
    public boolean makeCallLogEntry(CallLogRowItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", item.userName);
        values.put("time", item.callTime.getTime());
        values.put("duration", item.callDuration);
        values.put("type", item.callType);
        // The trim deletes nothing until the table holds more than 100 rows; at 101 it removes the
        // rows carrying the earliest time, which is more than one row if several share that time.
        long id = db.insert("calllogs", null, values);
        //delete the oldest log once there are more than 100
        db.execSQL("DELETE FROM " + "calllogs" + " WHERE " + "100" + " < (SELECT COUNT(username) FROM " + "calllogs" + ") AND time IN (SELECT MIN(time) FROM " + "calllogs" + ")");
        return id > 0;
    }
    public List<CallLogRowItem> getCallLogs() {
        List<CallLogRowItem> logRowItems = new ArrayList<CallLogRowItem>();
        // INNER JOIN drops calls from usernames that are no longer in mycontacts.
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

    /**
     * Reads the message, replaces its third ":::" part with the new poll response and writes the
     * whole string back.
     */
    public boolean updatePollChoices(long msgIDFromOrigin, String userName, String pollChoiceRsp) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String msg = null;
        String query = "SELECT message  FROM user_messages WHERE msgIdFromOrigin = " + msgIDFromOrigin + " AND username = ?;";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(userName)});
        if (cursor.moveToNext())
            msg = cursor.getString(0);
        if (!cursor.isClosed())
            cursor.close();
        if (msg != null) {
            // A body "q:::a,b:::old" becomes "q:::a,b:::new"; Java split drops trailing empty
            // parts, so "q:::a:::" gives two parts and nothing is updated.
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


    /**
     * Overwrites the whole message body of the matching poll message; false when no row matches or
     * the update throws.
     */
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
                // Each option triggers a separate slab query, so n options cost n+1 queries.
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
    /**
     * paymentOptionID is an int concatenated into the SQL; slabs come back ordered by slabstart.
     */
    public List<PaymentFeeSlab> getPaymentFeeSlabs(int paymentOptionID) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<PaymentFeeSlab> paymentFeeSlabs = new ArrayList<>();
        Cursor cur = null;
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

    /**
     * Returns every stored bank in table order; the list is empty if the table is.
     */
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

    /**
     * activeOnly keeps only rows with active = 1; getCitiesPref false reports every city as
     * unselected whatever sel holds.
     */
    public List<IMyEnqListRowItem> getCitiesList(boolean activeOnly, boolean getCitiesPref) {
        List<IMyEnqListRowItem> rowItems = new ArrayList<IMyEnqListRowItem>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT id, city_name, sel, active FROM citiespref");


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
                // A NULL sel reads as 0, so such a city shows as unselected.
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
    /**
     * Same rules as getCitiesList, applied to svcpref.
     */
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

    /**
     * opt 0 checks svcpref and any other value checks citiespref; true when at least one of the
     * comma-separated IDs is both active and selected.
     */
    public boolean isInMyPref(int opt, String ids) {
        boolean isInMyPref = true;
        String query = "SELECT id FROM %s WHERE id IN (%s) AND active = 1 AND sel = 1;";

        Cursor cur = null;
        try {
            // "3, 7" becomes the trimmed arguments "3" and "7" bound to "?,?".
            String[] idArgs = ids.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < idArgs.length; i++) {
                idArgs[i] = idArgs[i].trim();
                if (i > 0)
                    placeholders.append(",");
                placeholders.append("?");
            }
            query = String.format(query, opt == 0 ? "svcpref" : "citiespref", placeholders.toString());
            cur = this.getReadableDatabase().rawQuery(query, idArgs);
            // An empty result returns false; any exception returns false before the cursor is
            // closed.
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

// Query methods that read demographics, operators, airports, pharmacists, contacts
// and message rows from the local database.

	public UserDemographicsMaster getUserDemogMaster() {

		// Reads both master tables ordered by id into one object; each read has its own try, so a
		// failure in the first does not skip the second.
		UserDemographicsMaster excUserDemogMaster = new UserDemographicsMaster();
		Cursor cursor;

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
		
		// opType is an int concatenated into the query; results are ordered by operator name.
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

	/**
	 * Same query as getOperators, but the result maps code to name, so a repeated code keeps the
	 * name that comes last in name order.
	 */
	public HashMap<String, String> getOperatorsHashMap(int opType) {
		SQLiteDatabase db;
		Cursor cursor;
		HashMap<String, String> oprList = new HashMap<String, String>();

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

	/**
	 * Returns all circles ordered by name.
	 */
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

	/**
	 * Returns airports ordered by city.
	 */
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

	/**
	 * Returns nearby place rows ordered by id.
	 */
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

	/**
	 * Returns preferred pharmacists ordered by name.
	 */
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

	/**
	 * Returns null when no option has that id or the query fails.
	 */
	public String getPaymentOptionName(int optionID) {
		SQLiteDatabase db;
		Cursor cursor;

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

	/**
	 * Returns one row per name in recallUserNameList, in that list's order, joining stored recall
	 * outcomes with placeholder rows for recipients without one.
	 */
	public List<RecallStatusRowItem> getRecallStatus(List<String> recallUserNameList,
													 String senderUserName, long pingMessageID) {
		HashMap<String, RecallStatusRowItem> recallStatusMap =
				new HashMap<String, RecallStatusRowItem>();
		List<RecallStatusRowItem> recallStatusList = new ArrayList<RecallStatusRowItem>();
		SQLiteDatabase db;
		Cursor cursor;

		// The sender name is quoted by doubling single quotes before it is put into the SQL; the
		// message ID is concatenated.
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
				RecallStatusRowItem recallStatusRowItem = new RecallStatusRowItem(senderUserName,
						grpPingSenderUserName, senderName != null ? senderName : grpPingSenderUserName,
						recallStatus, rsDateTime);
				// Keyed by the recipient username stored in grpPingSenderUserName, so a later row
				// for the same recipient replaces an earlier one.
				recallStatusMap.put(grpPingSenderUserName, recallStatusRowItem);
			}

			try {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int recipientsCount = recallUserNameList.size();
			for (int i = 0; i < recipientsCount; i++) {
				String recipientUserName = recallUserNameList.get(i);
				RecallStatusRowItem recallStatusRowItem = recallStatusMap.get(recipientUserName);
				if (recallStatusRowItem != null) {
					recallStatusList.add(recallStatusRowItem);
				} else {
					MyContact mContact = MessagesHelper.getMessageInstance().getContact(recipientUserName);
					// A recipient with no stored outcome gets status -1 and a null time, labelled
					// with the contact name or, failing that, the username.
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

	/**
	 * Loads every contact with its block and per-contact settings, ordered by display name.
	 */
	public ArrayList<MyContact> getContacts() {
		SQLiteDatabase db;
		Cursor cursor = null;
		ArrayList<MyContact> contacts = new ArrayList<MyContact>();
		// Both joins are LEFT, so contacts with no ctsplatt or block row still appear and those
		// columns read as NULL.
		String query = "SELECT A.username, A.membername, A.contacttype, A.full_ID, A.admin_username, " +
				"A.profilepicid, A.profilepic, A.emailid, A.phonenumber, A.vehicleregnnumber, " +
				"A.privacylastchanged, A.amphonecontact, A.isphonecontact, A.creationdatetime, " +
				"C.isblocked, A.amonlinelastrecd, A.displaynamepublic, A.lastmsgrecd, A.isactive, " +
				"A.locked, F.ringtonenml, F.ringtoneimp, F.fcmenabled, F.fbtoken, F.ismuted " +
				"FROM mycontacts A " +
				"LEFT JOIN ctsplatt F ON A.username = F.username " +
				"LEFT JOIN myblockedcontacts C ON A.username = C.username " +
				"ORDER BY A.membername;";

		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery(query, null);

			// move to the first row
			if (cursor.moveToFirst()) {
				do {
					String user_name = cursor.getString(0);
					int contact_type = cursor.getInt(2);
					Drawable image = ImageHelper.byteToDrawable(cursor.getBlob(6));
					// profilepicid is read as a string and parsed, so a NULL there throws and the
					// empty catch returns the contacts read so far.
					int image_id = Integer.valueOf(cursor.getString(5));
					MyContact contact = new MyContact(user_name,
							cursor.getString(1), cursor.getString(3), contact_type,
							image_id, image, cursor.getString(4),
							cursor.getString(7), cursor.getString(8), cursor.getString(9));

					contact.displayNamePublic = cursor.getString(16);
					// privacylastchanged is stored as text; getLong converts it to the millisecond
					// value.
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

					if (cursor.getString(13) != null) {
						contact.creationDate = Utils.StringToDateTime(cursor.getString(13),
								"yyyy-MM-dd HH-mm-ss");
					}

					// No block row gives NULL, which getInt reads as 0, so the contact is not
					// blocked.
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
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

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

		// The query picks, for each contact, its message with the highest messageID, excluding
		// incoming type 83 and outgoing type 105; contacts other than two fixed usernames always
		// qualify, and those two qualify too when any incoming message of type 81, 105 or 109
		// exists, since that EXISTS is not tied to a user.
		Cursor cursor = dbHelperInst.getReadableDatabase().rawQuery(query, null);

		// move to the first row
		if (cursor.moveToFirst()) {
			do {
				String userName = cursor.getString(1);
				Drawable image = ImageHelper.byteToDrawable(cursor.getBlob(5));
				int imageID = Integer.valueOf(cursor.getString(4));
				long messageID = cursor.getLong(0);
				// Rows with a non-positive message ID are skipped.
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
					int status = cursor.getInt(9);
					RowItem rItem = new RowItem(userName, cursor.getString(2),
							cursor.getString(3), imageID, image, message, TimeStamp, status);
					rItem.setMessageID(messageID);
					// Runs one extra count query per row.
					rItem.setUnreadMsgCount(getUnreadMsgCount(userName));
					rItem.setMsgDirection(msgDirection);
					// Bold marks an incoming message whose status is still below
					// MSG_TYPE_STATUS_READ.
					if (msgDirection == 0 && status < MyMessage.MSG_TYPE_STATUS_READ) {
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
					rItem.isImportant = cursor.getInt(14) == MyMessage.MSG_IMP_TRUE_DB_VALUE;
					rItem.isMuted = cursor.getInt(15) == 1;

					rowItems.add(rItem);
				}
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return rowItems;
	}

	/**
	 * Searches message text with LIKE, optionally narrowed to one contact and a date range, newest
	 * first.
	 */
	public ArrayList<RowItem> getMainScreenSearchText(String searchText, String contactUserName,
													  Calendar fromDate, Calendar toDate) {

        DbHelper dbHelperInst = DbHelper.getDbHelperInstance();

		ArrayList<RowItem> rowItems = new ArrayList<>();

		StringBuilder sbQuery = new StringBuilder();
		// The search text is quoted by doubling single quotes before it goes into the LIKE
		// pattern.
		sbQuery.append("SELECT B.messageID, A.username, A.membername, A.full_ID, " +
				"B.message, B.msgtype, B.msgdatetime, B.status, B.msgdirection, A.contacttype, A.locked " +
				"FROM mycontacts A INNER JOIN user_messages B ON A.username = B.username " +
				"WHERE B.message LIKE '%"+ searchText.replaceAll("'", "''") + "%'");

		if (contactUserName != null) {
			// Passing the own user name limits results to outgoing messages instead of matching a
			// contact.
			if (contactUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName())) {
				sbQuery.append(" AND B.msgdirection = 1");
			} else {
				sbQuery.append(" AND A.username = '" + contactUserName.replace("'", "''") + "'");
			}
		}

        if (fromDate != null && toDate != null) {
            // Both bounds follow the stored "yyyy-MM-dd HH-mm-ss" text, so the range runs from the
            // first second of fromDate to the last second of toDate as a string comparison.
            sbQuery.append(" AND B.msgdatetime BETWEEN '" +
                    Utils.DateTimeToString(fromDate.getTime(), "yyyy-MM-dd") + " 00-00-00" + "' AND '" +
                    Utils.DateTimeToString(toDate.getTime(), "yyyy-MM-dd") + " 23-59-59'");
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
					int status = cursor.getInt(7);
                    RowItem rItem = new RowItem(userName, cursor.getString(2),
                            cursor.getString(3), 0, null, message, TimeStamp, status);
					rItem.setMessageID(messageID);
					rItem.setMsgDirection(msgDirection);
					rItem.setBoldDisplay(false);
					rItem.isLocked = cursor.getInt(10) == 1;

					rowItems.add(rItem);
				}
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return rowItems;
	}


     /**
      * Loads one conversation in one of three modes and marks the first message of each day;
      * results are always in ascending display order.
      */
     public ArrayList<MyMessage> getCurrContactConv(String for_user_name, int selectField,
                                                               int numToReturn, long idFromMessage) {
          Cursor cursor;
          ArrayList<MyMessage> userMsgList = new ArrayList<>();
          Date lastFullFormatDate = null;
          try {
               SQLiteDatabase db = this.getReadableDatabase();

               // Messages of this conversation: all messages with direction 0,
               // the others only when they are not of type 105.
               StringBuilder whereClauseBuilder = new StringBuilder();
               // Keeps every incoming message but drops outgoing ones of type 105.
               whereClauseBuilder.append(" WHERE A.username = ? ")
                     .append("AND (A.msgdirection = 0 OR  A.msgtype <> 105)");

               // A positive idFromMessage narrows the conversation to the replies of one original
               // post.
               if(idFromMessage > 0)
                    whereClauseBuilder.append(" AND A.msgIdOrigPost = ").append(idFromMessage);

               String WHERE_CLAUSE_PARAMS = whereClauseBuilder.toString();

               // The user name is bound both in the offers join and in the WHERE clause
               String userNameArg = String.valueOf(for_user_name);
               // The first placeholder sits in the porderoffers join and the second in WHERE
               // A.username, so the user name is bound twice and the order must match the SQL.
               String[] queryArgs = new String[]{userNameArg, userNameArg};

               StringBuilder stringBuilder = new StringBuilder();
               String queryString = null;
               switch (selectField) {
                    // Takes the newest 40 rows by messageID, in descending order; they are
                    // reversed into ascending order below.
                    case MyMessage.FETCH_ONLY_LATEST_BATCH:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" + // This joins on the owner of the conversation
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT 40";
                         break;

                    // Same as the latest batch, but the row limit comes from numToReturn.
                    case MyMessage.FETCH_NEXT_SET:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT " + numToReturn;
                         break;

                    // Returns all rows in ascending order, by msgIdFromOrigin for a whole
                    // conversation and by messageID for one original post.
                    case MyMessage.FETCH_ALL:
                         stringBuilder.append("Select A.messageID, A.username, A.message, A.msgtype, A.image" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin, A.msgIdOrigPost" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS);

                         if(idFromMessage < 1L)
                              stringBuilder.append(" ORDER BY A.msgIdFromOrigin ASC");
                         else
                              stringBuilder.append(" ORDER BY messageID ASC");

                         queryString = stringBuilder.toString();
                         break;

                    default:
                         break;
               }


               // Any other selectField leaves queryString null here.
               cursor = db.rawQuery(queryString, queryArgs);
               MyMessage new_message;
                 if(cursor.moveToFirst())
                    {
                      do {
                      new_message = new MyMessage();
                      new_message.setMessageID(cursor.getLong(0));
                      new_message.messageUserName = cursor.getString(1);
                      new_message.messageBody = cursor.getString(2);
                      new_message.setMsgType(cursor.getInt(3));
                          new_message.setMsgDirection(cursor.getInt(10));
                      // Offer related messages of direction 0 hold an Offer as JSON, completed from the joined tables
                      if((new_message.msgType == MyMessage.MSG_TYPE_PHARMA_OFFER || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED) && new_message.msgdirection == 0) {
                           // Offer messages of direction 0 keep an Offer in JSON; it is filled in
                           // from the joined order and offer columns and serialized back into the
                           // body.
                           Gson gson = new Gson();
                           Offer msg_offer = gson.fromJson(new_message.messageBody, Offer.class);
                           // Column indexes: 23 and 24 are the conversation owner's rating, 26 the
                           // local prescription path, and 27 to 30 the joined offer.
                           msg_offer.prescpLocalPath = cursor.getString(26);
                           msg_offer.pharmaRatingVal = cursor.getString(23);
                           msg_offer.pharmaRatingCount = cursor.getInt(24);
                           // Populate the offer with status update info, if any
                              if (cursor.getString(27) != null) {
                                 Date temp = Utils.StringToDateTime(cursor.getString(27), "yyyy-MM-dd HH-mm-ss");
                                 msg_offer.offerDateInMs = temp.getTime();
                                 msg_offer.quotedPrice = cursor.getDouble(28);
                                 msg_offer.finalisedPrice = cursor.getDouble(29);
                                    msg_offer.allItemsCovered = cursor.getInt(30) == 1 ? true : false;
                              }
                           // The body handed to callers is the enriched JSON, not the stored text.
                           new_message.messageBody = gson.toJson(msg_offer);
                      }
                      else
                           new_message.setImage(cursor.getBlob(4));

                      // Columns 5 and 6 identify the group member who sent the message.
                      new_message.setGrpPingSenderUserName(cursor.getString(5));
                      new_message.setGrpPingSenderName(cursor.getString(6));
                      new_message.setMsgPostedBy(cursor.getString(13));
                          new_message.msgPostedByName = cursor.getString(22);

                      if(cursor.getString(14) != null)
                           new_message.setMsgPostedAt(Utils.StringToDateTime(cursor.getString(14), "yyyy-MM-dd HH-mm-ss"));

                      new_message.setMsgRepliedBy(cursor.getString(15));
                      new_message.setMsgRepliedTo(cursor.getString(18));

                          // Reply names are resolved only when repliedby is set: the own user
                          // shows as "Me", then the contact name, then the raw username.
                          String replied_by = new_message.getMsgRepliedBy();
                          if(replied_by != null) {
                              new_message.setReplyToMsgOf(cursor.getString(19));
                              if (new_message.getMsgDirection() == 0) {
                                  if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                      new_message.setRepliedToName("Me");
                                  else if (cursor.getString(21) != null)
                                      new_message.setRepliedToName(cursor.getString(21));
                                  //if the replied to user has no contact name, the user name is shown
                                  else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              } else {
                                  if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                      new_message.setRepliedToName("Me");
                                  else if (cursor.getString(21) != null)
                                      new_message.setRepliedToName(cursor.getString(21));
                                  //if the replied to user has no contact name, the user name is shown
                                  else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              }
                          }

                      if(cursor.getString(16) != null)
                           new_message.setMsgRepliedAt(Utils.StringToDateTime(cursor.getString(16), "yyyy-MM-dd HH-mm-ss"));

                      new_message.setMsgTypeOfMsgRepliedTo(cursor.getInt(17));
                      new_message.setRepliedByName(cursor.getString(20));

                      new_message.setMsgIdFromOrigin(cursor.getLong(7));
                      new_message.setMsgIdOfOrigPost(cursor.getLong(8));
                      Date msg_date_time = Utils.StringToDateTime(cursor.getString(9), "yyyy-MM-dd HH-mm-ss");
                      new_message.messageDateTime = msg_date_time;

                      new_message.setIsImportant(cursor.getInt(11) == MyMessage.MSG_IMP_TRUE_DB_VALUE);
                      new_message.setPingStatus(cursor.getInt(12));

                             // In FETCH_ALL mode rows already arrive in ascending order, so day
                             // flags are set while reading; other modes insert at index 0 to
                             // reverse the descending rows.
                             if(selectField == MyMessage.FETCH_ALL) {
                                 if (lastFullFormatDate == null) {
                                     new_message.isFirstMsgOfDay = Boolean.TRUE;
                                     lastFullFormatDate = new_message.getMessageDateTime();
                                 } else {
                                     // A negative result from CompareDates marks a day change;
                                     // e.g. a message from a later day than the previous one gets
                                     // the day flag.
                                     int compResuit = Utils.CompareDates(lastFullFormatDate, new_message.getMessageDateTime());
                                     lastFullFormatDate = new_message.getMessageDateTime();
                                     if(compResuit < 0)
                                         new_message.setIsFirstMsgOfDay(Boolean.TRUE);
                                 }
                                 //Add the message to the end of the array list
                                 userMsgList.add(new_message);
                             }
                             else
                             {
                                 //Add the message to the start of the array list
                                 userMsgList.add(0, new_message);
                             }
                      }while(cursor.moveToNext());

                           //Populate the first message of each day flag in progressive order
                          if(selectField != MyMessage.FETCH_ALL) {
                              // With the list now ascending, the first message and every message
                              // whose date follows a different day are flagged.
                              for (int i = 0; i < userMsgList.size(); i++) {
                                  if (lastFullFormatDate == null) {
                                      userMsgList.get(i).isFirstMsgOfDay = true;
                                      lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                  } else {
                                      int compResuit = Utils.CompareDates(lastFullFormatDate, userMsgList.get(i).getMessageDateTime());
                                      lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                      if (compResuit < 0) //this is the first message of the day
                                          userMsgList.get(i).setIsFirstMsgOfDay(true);
                                  }
                              }
                          }

                    }

                 if(!cursor.isClosed())
                      cursor.close();

            }
           catch (Exception e) {
                   // on failure the messages read so far are returned
            }

          return userMsgList;
     }


     /**
      * Same conversation reader as getCurrContactConv without the image blob, msgIdOrigPost or
      * post filter, so every cursor index from 7 on is one lower than there.
      */
     public ArrayList<MyMessage> getGlanceAtMsgs(String for_user_name, int selectField,
                                                 int numToReturn) {
          Cursor cursor;
          ArrayList<MyMessage> userMsgList = new ArrayList<>();
          Date lastFullFormatDate = null;
          try {
               SQLiteDatabase db = this.getReadableDatabase();

               // Messages of this conversation: all messages with direction 0,
               // the others only when they are not of type 105.
               StringBuilder whereClauseBuilder = new StringBuilder();
               whereClauseBuilder.append(" WHERE A.username = ? ")
                     .append("AND (A.msgdirection = 0 OR  A.msgtype <> 105)");

               String WHERE_CLAUSE_PARAMS = whereClauseBuilder.toString();

               // The user name is bound both in the offers join and in the WHERE clause
               String userNameArg = String.valueOf(for_user_name);
               String[] queryArgs = new String[]{userNameArg, userNameArg};

               StringBuilder stringBuilder = new StringBuilder();
               String queryString = null;
               switch (selectField) {
                    case MyMessage.FETCH_ONLY_LATEST_BATCH:
                         // The literal 'x' keeps column 4 in place of the image, so no blob is
                         // loaded.
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" + // This joins on the owner of the conversation
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT 40";
                         break;

                    case MyMessage.FETCH_NEXT_SET:
                         queryString = "Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS +
                                 " ORDER BY A.messageID DESC " +
                                 " LIMIT " + numToReturn;
                         break;

                    case MyMessage.FETCH_ALL:
                         stringBuilder.append("Select A.messageID, A.username, A.message, A.msgtype, 'x'" +
                                 ", A.grpPingSenderUserName, A.grpPingSenderName, A.msgIdFromOrigin" +
                                 ", A.msgdatetime, A.msgdirection, A.isImportant, A.status" +
                                 ", A.msgpostedby, A.msgpostedat" +
                                 ", A.repliedby, A.replytomsgat, A.typeofmsgrepliedto, A.replytocontent" +
                                 ", A.replyto, B.membername, C.membername, D.membername, E.ratingvalue, E.ratingcount, F.prescription, F.prescplocalpath, G.offerdate, G.quotedprice, G.finalprice, G.allitems " +
                                 " FROM user_messages A " +
                                 " LEFT JOIN mycontacts B " + " ON A.repliedby = B.username" +
                                 " LEFT JOIN mycontacts C " + " ON A.replyto = C.username" +
                                 " LEFT JOIN mycontacts D " + " ON A.msgpostedby = D.username" +
                                 " LEFT JOIN mycontacts E " + " ON A.username = E.username" +
                                 " LEFT JOIN porders F " + " ON A.msgIdOrigPost = F.msgID" +
                                 " LEFT JOIN porderoffers G " +
                                 " ON F.orderid = G.orderid " +
                                 " AND (G.pharmausername IS NULL OR G.pharmausername = ?) " + WHERE_CLAUSE_PARAMS);

                         stringBuilder.append(" ORDER BY A.messageID ASC");

                         queryString = stringBuilder.toString();
                         break;

                    default:
                         break;
               }


               cursor = db.rawQuery(queryString, queryArgs);
               MyMessage new_message;
               if(cursor.moveToFirst()) {
                    do {
                         new_message = new MyMessage();
                         new_message.setMessageID(cursor.getLong(0));
                         new_message.messageUserName = cursor.getString(1);
                         new_message.messageBody = cursor.getString(2);
                         new_message.setMsgType(cursor.getInt(3));
                         // Direction is column 9 here, against 10 in getCurrContactConv.
                         new_message.setMsgDirection(cursor.getInt(9));
                         // Offer related messages of direction 0 hold an Offer as JSON, completed from the joined tables
                         if((new_message.msgType == MyMessage.MSG_TYPE_PHARMA_OFFER
                                 || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_OFFER_ACCEPT
                                 || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_INIT
                                 || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_CONFIRM
                                 || new_message.msgType == MyMessage.MSG_TYPE_PHARMA_ORD_CLOSE_UNFULFILLED)
                                 && new_message.msgdirection == 0) {
                              Gson gson = new Gson();
                              Offer msg_offer = gson.fromJson(new_message.messageBody, Offer.class);
                              // Offer columns here are 22 and 23 for the rating, 25 for the path
                              // and 26 to 29 for the joined offer.
                              msg_offer.prescpLocalPath = cursor.getString(25);
                              msg_offer.pharmaRatingVal = cursor.getString(22);
                              msg_offer.pharmaRatingCount = cursor.getInt(23);
                              // Populate the offer with status update info, if any
                              if (cursor.getString(26) != null) {
                                 Date temp = Utils
                                       .StringToDateTime(cursor.getString(26), "yyyy-MM-dd HH-mm-ss");
                                 msg_offer.offerDateInMs = temp.getTime();
                                 msg_offer.quotedPrice = cursor.getDouble(27);
                                 msg_offer.finalisedPrice = cursor.getDouble(28);
                                 msg_offer.allItemsCovered =
                                       cursor.getInt(29) == 1 ? true : false;
                              }
                              new_message.messageBody = gson.toJson(msg_offer);
                         }

                         // Unlike getCurrContactConv, non-offer messages get no image here.
                         new_message.setGrpPingSenderUserName(cursor.getString(5));
                         new_message.setGrpPingSenderName(cursor.getString(6));
                         new_message.setMsgPostedBy(cursor.getString(12));
                         new_message.msgPostedByName = cursor.getString(21);

                         if (cursor.getString(13) != null)
                              new_message.setMsgPostedAt(Utils.StringToDateTime(
                                    cursor.getString(13), "yyyy-MM-dd HH-mm-ss"));

                         new_message.setMsgRepliedBy(cursor.getString(14));
                         new_message.setMsgRepliedTo(cursor.getString(17));

                         String replied_by = new_message.getMsgRepliedBy();
                         if (replied_by != null) {
                              new_message.setReplyToMsgOf(cursor.getString(18));
                              if (new_message.getMsgDirection() == 0) {
                                   if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                        new_message.setRepliedToName("Me");
                                   else if (cursor.getString(20) != null)
                                        new_message.setRepliedToName(cursor.getString(20));
                                   //if the replied to user has no contact name, the user name is shown
                                   else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              } else {
                                   if (new_message.getReplyToMsgOf() != null && new_message.getReplyToMsgOf().equals(MessagesHelper.getMessageInstance().getMyUserName()))
                                        new_message.setRepliedToName("Me");
                                   else if (cursor.getString(20) != null)
                                        new_message.setRepliedToName(cursor.getString(20));
                                   //if the replied to user has no contact name, the user name is shown
                                   else new_message.setRepliedToName(new_message.getReplyToMsgOf());
                              }
                         }

                         if (cursor.getString(15) != null)
                              new_message.setMsgRepliedAt(Utils.StringToDateTime(cursor.getString(15), "yyyy-MM-dd HH-mm-ss"));

                         new_message.setMsgTypeOfMsgRepliedTo(cursor.getInt(16));
                         new_message.setRepliedByName(cursor.getString(19));

                         new_message.setMsgIdFromOrigin(cursor.getLong(7));
                         Date msg_date_time = Utils.StringToDateTime(cursor.getString(8), "yyyy-MM-dd HH-mm-ss");
                         new_message.messageDateTime = msg_date_time;

                         new_message.setIsImportant(cursor.getInt(10) == MyMessage.MSG_IMP_TRUE_DB_VALUE);
                         new_message.setPingStatus(cursor.getInt(11));

                         if(selectField == MyMessage.FETCH_ALL) {
                              if (lastFullFormatDate == null) {
                                   new_message.isFirstMsgOfDay = Boolean.TRUE;
                                   lastFullFormatDate = new_message.getMessageDateTime();
                              } else {
                                   int compResuit = Utils.CompareDates(lastFullFormatDate, new_message.getMessageDateTime());
                                   lastFullFormatDate = new_message.getMessageDateTime();
                                   if(compResuit < 0)
                                        new_message.setIsFirstMsgOfDay(Boolean.TRUE);
                              }
                              //Add the message to the end of the array list
                              userMsgList.add(new_message);
                         }
                         else
                         {
                              //Add the message to the start of the array list
                              userMsgList.add(0, new_message);
                         }
                    } while (cursor.moveToNext());

                    //Populate the first message of each day flag in progressive order
                    if(selectField != MyMessage.FETCH_ALL) {
                         for (int i = 0; i < userMsgList.size(); i++) {
                              if (lastFullFormatDate == null) {
                                   userMsgList.get(i).isFirstMsgOfDay = true;
                                   lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                              } else {
                                   int compResuit = Utils.CompareDates(lastFullFormatDate, userMsgList.get(i).getMessageDateTime());
                                   lastFullFormatDate = userMsgList.get(i).getMessageDateTime();
                                   if (compResuit < 0) //this is the first message of the day
                                        userMsgList.get(i).setIsFirstMsgOfDay(true);
                              }
                         }
                    }

               }

               if(!cursor.isClosed())
                    cursor.close();

          }
          catch (Exception e) {
                  // on failure the messages read so far are returned
          }

          return userMsgList;
     }


     /**
      * Returns incoming messages newer than now minus last_sync_ms, as [username, msgIdFromOrigin,
      * time in milliseconds].
      */
     public List<String[]> getRecentMessageIDList(Long last_sync_ms) {
          Cursor cursor;
          List<String[]> msgIDList = new ArrayList<>();
          try {
               SQLiteDatabase db = this.getReadableDatabase();
               // last_sync_ms is a duration: 3600000 selects messages from the last hour; the
               // cut-off is written as text in the stored date pattern so the string comparison
               // holds.
               String query = "SELECT username, msgIDFromOrigin, msgdatetime" +
                     " " + " FROM user_messages WHERE msgdirection = 0 AND " +
                     " msgdatetime >= '" +
                     Utils.DateTimeToString(new Date(System.currentTimeMillis() - last_sync_ms.longValue()), "yyyy-MM-dd HH-mm-ss") + "';";
               cursor = db.rawQuery(query, null);
               while (cursor.moveToNext()) {
                    Date msgDTime = Utils.StringToDateTime(cursor.getString(2), "yyyy-MM-dd HH-mm-ss");
                    msgIDList.add(new String[]{cursor.getString(0), cursor.getString(1), String.valueOf(msgDTime.getTime())});
               }

               if (!cursor.isClosed())
                    cursor.close();
          }
          catch (Exception e) {
               // on failure the entries read so far are returned
          }

          return msgIDList;
     }


    /***********************************************************************************
     * Table: user_messages
     * Gets the last message record of a user from table user_messages,
     * based on the passed in parameter: userName
     * To construct the last message field, non-text message types are
     * replaced by a short label in the query
     ***********************************************************************************/

	public RowItem getLastMsg(String userName) {
		// Returns null when the user has no message or the query fails; otherwise a row for the
		// message with the highest messageID.
		RowItem rowItem = null;
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			// Types 1, 2, 3, 4, 122, 71 and 80 are shown by label instead of their stored content;
			// other types return the message text.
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
			// A row exists, so the item is created here and filled below, where a failed read
			// leaves it partly set.
			if(cursor.moveToFirst()) { // if data available, set the recordset to first object
				rowItem = new RowItem();
			} else {
                cursor.close();
                return rowItem;
			}
		} catch (Exception e) {
			return rowItem;
		}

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
		// Returns the newest msgdatetime for one user, or over all users when userName is null;
		// MAX on the stored text gives the latest time because the pattern sorts chronologically.
		Date lastDateTime = null;
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
			String qry = null;
			String[] args = null;
			if(userName == null){
				qry = "SELECT MAX(msgdatetime)  FROM user_messages;";
			} else {
				qry = "SELECT MAX(msgdatetime)  FROM user_messages WHERE username = ?;";
				args = new String[] { userName };
			}
			cursor = readDb.rawQuery(qry, args);
			if (cursor.moveToFirst()) {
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
		// Counts incoming messages of the user whose status is still below 34.
		Cursor cursor = null;
		SQLiteDatabase readDb = null;
		try {
			readDb = getReadableDatabase();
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
		// Returns "" for a null contact or when none matches; otherwise
		// "<msgIdFromOrigin>:::<message>" of the newest incoming type 93 message whose status is
		// not 48.
		StringBuilder selectedSticker = new StringBuilder();
		if(myContact == null) return selectedSticker.toString();
		String userName = myContact.userName;
		// returns the latest sticker received from the contact, as "<msgIdFromOrigin>:::<message>"
		try {
			SQLiteDatabase db = getReadableDatabase();
			String qry = "Select msgIdFromOrigin, message FROM user_messages Where "
					+ "username = ? AND "
					+ " msgdirection = 0 AND " 
					+ " msgtype = 93 AND " 
					+ " status <> 48 ORDER BY msgIdFromOrigin DESC";
			Cursor dbCursor = db.rawQuery(qry, new String[] { userName });
			if (dbCursor.moveToNext()) {
				// Only the first row, the highest msgIdFromOrigin, is used.
				selectedSticker.append(dbCursor.getLong(0) + ":::" + dbCursor.getString(1));
			}
			if(!dbCursor.isClosed()) dbCursor.close();
		} catch (Exception e) {
        }
		return selectedSticker.toString();
	}	
	
	/**
	 * Same lookup as the contact overload, keyed directly by user name.
	 */
	public String getSticker(String userName) {
		StringBuilder selectedSticker = new StringBuilder();
		// returns the latest sticker received from a user, as "<msgIdFromOrigin>:::<message>"
		try {
			SQLiteDatabase db = getReadableDatabase();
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
		// Dates are parsed with the stored "yyyy-MM-dd HH-mm-ss" pattern.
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
		// Writes one transaction row; the date is stored as text in the shared pattern so
		// getUpiPayments orders it correctly.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("transid", upiRowItem.pymtTransID);
		cv.put("approvalrefid", upiRowItem.approvalRefID);
		cv.put("upiid", upiRowItem.upiId);
		cv.put("transamt", upiRowItem.transAmount);
		cv.put("transdate",
				Utils.DateTimeToString(upiRowItem.transDate,
						"yyyy-MM-dd HH-mm-ss"));
		cv.put("remarks", upiRowItem.remarks);
		cv.put("status", upiRowItem.status);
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
		// Returns contacts that have at least one matching message: for the important filter, rows
		// with isImportant 0; otherwise incoming rows with status below 34.
		ArrayList<FilteredChatProfile> chatProfs = new ArrayList<FilteredChatProfile>();
		String qry = "SELECT username, membername, full_ID, profilepicid, profilepic, locked"
	            + " FROM mycontacts"
				+ " WHERE username IN (SELECT username FROM user_messages";
		// The condition is appended into the subquery before its closing parenthesis, so both
		// branches end the SQL.
		if(filterType == FilteredChats.FILTER_TYPE_CHAT_IMP){
			qry += " WHERE isImportant = 0);";
		} else {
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
		// Returns the filtered messages in ascending ID order, with a date separator row inserted
		// before the first message of each day.
		ArrayList<ConvRowItem> chatConv = new ArrayList<ConvRowItem>();
		
		SQLiteDatabase readDb = null;
		readDb = getReadableDatabase();
		Cursor cursor = null;
		Date lastMsgDate = null;
		String qry = "Select A.messageID, A.username, A.message, A.msgtype, A.image, A.grpPingSenderUserName,"
				+ " A.grpPingSenderName, A.msgIdFromOrigin, A.msgdatetime, A.msgdirection, A.isImportant, A.status"
				+ " FROM user_messages A " 
				+ " WHERE A.username = ? AND ";
		// Same two filters as getFiltChatProfiles, applied to one user's messages.
		if(filterType == FilteredChats.FILTER_TYPE_CHAT_IMP){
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
					message.setIsImportant((cursor.getInt(10) == MyMessage.MSG_IMP_TRUE_DB_VALUE)? true : false);
					message.setPingStatus(cursor.getInt(11));

					// The first row always starts a day; later rows start one when CompareDates
					// with the previous row is negative.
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
					
					ConvRowItem rowItem = Utils.MessageToConvRowItem(message);
					// The separator row uses -1 as its ID and carries the message's date so the
					// list can draw a day header.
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
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		return chatConv;
	}

	/**************************************************************************************
	 * Table: user_messages
	 * Gets my enquiries (from table user_messages) with their unread response counts
	 **************************************************************************************/

	public List<MyEnqReqHdrItem> getMyEnquiries() {
		// Lists the own outgoing type 81 messages, newest first, each with a count of incoming
		// type 83 replies still below status 34.
		List<MyEnqReqHdrItem> myEnquries = new ArrayList<>();
		Cursor dbCursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// The subquery links replies to the enquiry through msgIdOrigPost equal to the
			// enquiry's messageID.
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
                if(message != null){
					int msgStatus = dbCursor.getInt(3);
					// Rows with a NULL message or date are skipped.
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
		// Counts incoming type 83 messages whose status is below 34, across all contacts.
		Cursor cursor = null;
		int unreadCount = 0;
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
		// Lists one row per responder and original post, using that responder's latest type 83
		// message for it, newest first.
		List<RowItem> myEnqResponders = new ArrayList<>();

		// GROUP BY msgIdOrigPost inside the subquery gives one MAX(messageID) per post, so a
		// responder who answered two posts yields two rows.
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
				int profilePicId = Integer.valueOf(cursor.getString(4));
				long messageID = (cursor.getLong(0));
				if (messageID > 0L) {
					cursor.getInt(7);
					String ratingValue = cursor.getString(12);
					String ratingCount = cursor.getString(13);
					buffer.append(cursor.getString(6));
					// When both rating fields exist they are appended, so the text becomes
					// "<message>:::<value>:::<count>".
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
					// The row carries the original post ID from column 0, not the reply's own ID.
					rowItem.setMessageID(messageID);
					rowItem.setUnreadMsgCount(getUnreadMsgCount(userName));
					int msgDirection = cursor.getInt(10);
					rowItem.setMsgDirection(msgDirection);
					if(msgDirection == 0 && status < MyMessage.MSG_TYPE_STATUS_READ) rowItem.setBoldDisplay(true);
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
		// Builds up to 10 lines, newest first by msgIdFromOrigin, for unread incoming messages
		// other than type 83.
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
				boolean locked = (cursor.getInt(6) == 1);
                // A NULL grpPingSenderUserName means a direct message, named by contact name or
                // else username.
                if(cursor.getString(5) == null){
                    if (cursor.getString(1) != null) {
                        txtToAppend = locked ? "A User" : cursor.getString(1);
                    } else {
                        txtToAppend = locked ? "A User" : cursor.getString(0);
                    }
                } else { // if group => ping message
					// In a group, the member's contact name is preferred, else their username.
					txtToAppend = (cursor.getString(2) != null) ? (locked ? "A User" : cursor.getString(2)) : (locked ? "A User" : cursor.getString(5));
                }
                // Locked contacts hide both the sender and the content behind fixed text.
                txtToAppend += " : " + (locked ? "Sent you a message" : MessagesHelper.getMessageInstance().getMsgText(cursor.getInt(4), cursor.getString(3), 0));
				length = txtToAppend.length();
				// Lines shorter than 35 characters are kept; a 40 character line becomes its first
				// 33 characters plus "..", 35 in all.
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
		// Returns unsent work: messages below status 27 for individuals (contacttype 1) or below
		// 23 for groups (contacttype 2), keyed by messageID plus username.
		ConcurrentHashMap<String, PendingMessage> pendingMessages = new ConcurrentHashMap<>();
		// The self-join to C matches any message of the same user at status 27 or above; it can
		// repeat a row of A, but the map key collapses repeats.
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
		SQLiteDatabase db = getReadableDatabase();
		Date lastMsgDate = null;
		Cursor cursor = db.rawQuery(qry, null);
		if(cursor.moveToFirst()){
			do {
				// Columns 9 and 8 hold contact type and status, used on every row.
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
				// Body, image, type, date and day flag are filled only for outgoing messages;
				// incoming ones carry IDs, status and reply data only.
				if(msgDirection == 1){ // for outgoing message,
					message.messageBody = cursor.getString(2);
					message.setImage(cursor.getBlob(3));
					message.setMsgType(cursor.getInt(4));
					message.messageDateTime = Utils.StringToDateTime(cursor.getString(6), "yyyy-MM-dd HH-mm-ss");
					message.setIsImportant((Integer.parseInt(cursor.getString(7)) == MyMessage.MSG_IMP_TRUE_DB_VALUE)? true : false);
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
				// No message of this contact has reached status 27, so the pending one is treated
				// as the first to that contact.
				if(cursor.getString(18) == null) isFirstMessageToContact = true;
				myPendingMsg.isFirstMessageToContact = isFirstMessageToContact;
				// E.g. messageID 12 for user "u1" gives the key "12u1".
				String tempString = String.valueOf(message.messageID);
				// key combines messageID and the contact's user name
				tempString = tempString + message.messageUserName;
				pendingMessages.put(tempString, myPendingMsg);

			} while(cursor.moveToNext());
		}
		if(!cursor.isClosed()) cursor.close();
		return pendingMessages;
	}

	//fetching list of orders for various labels depending upon role
		public List<Prescription> getPharmaOrders(int role, int statusFilter){
			// Lists prescription orders, newest first, with the sum and count of quoted prices and
			// sum of final prices over their offers.
			List<Prescription> pOList = new ArrayList<Prescription>();

			SQLiteDatabase db = this.getReadableDatabase();
			try{
				StringBuilder sbQuery = new StringBuilder();
				// The subquery groups offers by order, so each order appears once; with no offers
				// the three totals read as 0.
				sbQuery.append("SELECT A.orderid, A.orderdate, A.msgID, A.raisedby, A.name, "
						+ " A.homenum, A.address, A.coord, A.cityid, A.distfromstore, "
						+ "A.prescription, A.prescplocalpath, " //10,11
						+ " A.sentto, A.isurgent, A.neededby, A.comments, A.status, " //12,13,14,15,16
						+ " Q.quotedprice, Q.finalprice, Q.quotecount "
						+ " FROM porders A "
						+ " LEFT JOIN (SELECT orderid, SUM(quotedprice) quotedprice, "
						+ " COUNT(quotedprice) quotecount, "
						+ " SUM(finalprice) finalprice "
						+ " FROM porderoffers GROUP BY orderid) Q "
						+ " ON A.orderid = Q.orderid");
				String[] args = null;
				// A statusFilter of -2 or lower means no status filter. Role 1 is limited to orders raised
				// by the current user in both branches.
				if(statusFilter > -2) {
					// A statusFilter above -2 filters by status; customers are limited to orders
					// they raised, with or without that filter.
					sbQuery.append(" WHERE A.status = " + statusFilter);
					//Restricting to orders raised by the current user
					if(role == Prescription.VIEWEDBY_CUSTOMER) {
						sbQuery.append(" AND A.raisedby = ?");
						args = new String[]{String.valueOf(MessagesHelper.getMessageInstance().getMyUserName())};
					}
				}
				else if(role == Prescription.VIEWEDBY_CUSTOMER) {
					sbQuery.append(" WHERE A.raisedby = ?");
					args = new String[]{String.valueOf(MessagesHelper.getMessageInstance().getMyUserName())};
				}
				sbQuery.append(" ORDER BY A.orderid DESC");

				Cursor oCursor = db.rawQuery(sbQuery.toString(), args);
				while(oCursor.moveToNext()){
					try{
						Prescription pOrder = new Prescription();
						pOrder.orderID = oCursor.getLong(0);
						// Each row is built in its own try, so a row with a bad date is skipped
						// without losing the others.
						pOrder.orderDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
						pOrder.msgID = oCursor.getLong(2);
						pOrder.userName = oCursor.getString(3);
						pOrder.name = oCursor.getString(4);
						pOrder.homeNumber = oCursor.getString(5);
						pOrder.address = oCursor.getString(6);
						pOrder.coord = oCursor.getString(7);
						pOrder.cityid = oCursor.getInt(8);
						pOrder.distanceFromStore= oCursor.getString(9);
						pOrder.imgPrescp = Utils.byteToDrawable(oCursor.getBlob(10));
						pOrder.prescpPathLocal = oCursor.getString(11);
						// The server path is "healthcare/" plus the local file name; e.g. a local
						// path ending in "rx1.jpg" gives "healthcare/rx1.jpg".
						pOrder.prescpPathOnSvr = "healthcare" + "/" 
								+ Utils.getFileName(pOrder.prescpPathLocal); //hardcoded file name for server side path: type/fileName
						pOrder.sentToUserName = oCursor.getString(12);
						pOrder.isUrgent = (oCursor.getInt(13) == 1 ? true : false);
						pOrder.neededBy = oCursor.getString(14);
						pOrder.comments = oCursor.getString(15);
						pOrder.status = oCursor.getInt(16);
						pOrder.quotedPrice = oCursor.getDouble(17);
						pOrder.finalPrice = oCursor.getDouble(18);
						pOrder.quoteCount = oCursor.getInt(19);
						pOList.add(pOrder);
					}
					catch(Exception e){}
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOList;
		}
		
	//fetching all offers for RxForMe Customer - for a particular orderID
		public List<OrderRowItem> getPharmaOrderOffers(Long orderId, int statusFilter){
			// Lists offers joined with the pharmacist's contact row; the INNER JOIN leaves out
			// offers whose pharmacist is not in mycontacts.
			List<OrderRowItem> pOList = new ArrayList<OrderRowItem>();

			SQLiteDatabase db = this.getReadableDatabase();
			try{
				StringBuilder sbQuery = new StringBuilder();
				sbQuery.append("SELECT A.orderid, A.offerdate, A.msgID, A.pharmausername, " //0,1,2,3,
						+ " B.profilepic, " //4
						+ " B.membername, A.senttousername, A.quotedprice, A.finalprice, " //5-8
						+ " A.allitems, A.comments, A.status, B.ratingvalue, B.ratingcount, " //9-13
						+ " A.ratingvalue, A.ratingcomment "  //14,15
						+ " FROM porderoffers A "
						+ " INNER JOIN mycontacts B "
						+ " on A.pharmausername = B.username");
				// A null orderId returns offers for every order. statusFilter of -2 or lower means no status
				// filter.
				if(orderId != null){
					// orderId and statusFilter are concatenated; null orderId covers all orders,
					// and a statusFilter of -2 or lower adds no status condition.
					sbQuery.append(" WHERE A.orderid = " + orderId);
					if(statusFilter > -2)
						sbQuery.append(" AND A.status = " + statusFilter);
				}
				else if(statusFilter > -2)
					sbQuery.append(" WHERE A.status = " + statusFilter);

				Cursor oCursor = db.rawQuery(sbQuery.toString(), null);
				while(oCursor.moveToNext()){
					OrderRowItem pOrder = new OrderRowItem();
					pOrder.orderID = oCursor.getLong(0);
					pOrder.offerDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
					pOrder.msgID = oCursor.getLong(2);
					pOrder.pharmaUserName = oCursor.getString(3);
					pOrder.profile_pic = ImageHelper.byteToDrawable(oCursor.getBlob(4));
					pOrder.pharmaName = oCursor.getString(5);
					pOrder.senttoUserName = oCursor.getString(6);
					pOrder.quotedPrice = oCursor.getDouble(7);
					pOrder.finalisedPrice = oCursor.getDouble(8);
					pOrder.allItemsCovered = oCursor.getInt(9) == 1 ? true : false;
					pOrder.pharmaComments = oCursor.getString(10);
					pOrder.offerStatus = oCursor.getInt(11);
					pOrder.pharmaRatingVal = oCursor.getString(12);
					pOrder.pharmaRatingCount = oCursor.getInt(13);
					pOrder.myRatingVal = oCursor.getString(14);
					pOrder.myRatingComment = oCursor.getString(15);

					pOList.add(pOrder);
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOList;
		}

		//fetching order details by order ID
		public OrderRowItem fetchPharmaOrderDetails(long orderID, String userName){
			// Returns one order with at most one offer, or null when the order ID is not stored.
			OrderRowItem pOrder = null;

			SQLiteDatabase db = this.getReadableDatabase();
			StringBuilder sbQuery = new StringBuilder();
			// The trailing numbers note the cursor indexes that the reads below depend on.
			sbQuery.append("SELECT A.orderid, A.orderdate, B.offerdate, A.msgID, B.pharmausername, "
					+ " A.name, A.homenum, A.address, A.prescription, " //5-8
					+ " A.prescplocalpath, " //9
					+ " A.isurgent, A.neededby, A.comments, " //10 -12
					+ " C.profilepic, " //13
					+ " C.membername, A.raisedby, " //14 - 15
					+ " B.quotedprice, B.finalprice, " //16-17
					+ " B.allitems, B.comments, A.status, B.status, A.sentto, " //18-22
					+ " A.coord, A.distfromstore, B.distfromstore, " //23-25
					+ " B.ratingvalue, B.ratingcomment, " //26-27
					+ " C.ratingvalue, C.ratingcount "
					+ " FROM porders A "
					+ " LEFT JOIN porderoffers B "
					+ " on A.orderid = B.orderid ");
			String[] args = null;
			// The user filter sits in the join's ON clause, so an order with no offer from that
			// pharmacist still comes back with NULL offer columns.
			if(userName != null) {
				sbQuery.append(" AND B.pharmausername = ?"); //prioritize this B table selection
				args = new String[]{userName};
			}
			// The order ID is concatenated into the WHERE clause.
			sbQuery.append(" LEFT JOIN mycontacts C "
					+ " on B.pharmausername = C.username "
					+ " WHERE A.orderid = " + orderID);

			try{
				Cursor oCursor = db.rawQuery(sbQuery.toString(), args);
				if(oCursor.moveToNext()){
					pOrder = new OrderRowItem();
					pOrder.orderID = oCursor.getLong(0);
					if(oCursor.getString(1) != null)
						pOrder.orderDateInMs = Utils.StringToDateTime(oCursor.getString(1), "yyyy-MM-dd HH-mm-ss").getTime();
					if(oCursor.getString(2) != null)
						pOrder.offerDateInMs = Utils.StringToDateTime(oCursor.getString(2), "yyyy-MM-dd HH-mm-ss").getTime();
					pOrder.msgID = oCursor.getLong(3);
					pOrder.pharmaUserName = oCursor.getString(4);
					pOrder.profile_pic = ImageHelper.byteToDrawable(oCursor.getBlob(13));
					pOrder.pharmaName = oCursor.getString(14);
					pOrder.senttoUserName = oCursor.getString(15);
					pOrder.customerName = oCursor.getString(5);
					pOrder.custHomeNumber = oCursor.getString(6);
					pOrder.custAddress = oCursor.getString(7);
					pOrder.imgPrescp = Utils.byteToDrawable(oCursor.getBlob(8));
					pOrder.prescpPath = oCursor.getString(9);
					pOrder.isUrgent = oCursor.getInt(10) == 1 ? true : false;
					pOrder.neededBy = oCursor.getString(11);
					pOrder.custComments = oCursor.getString(12);
					pOrder.quotedPrice = oCursor.getDouble(16);
					pOrder.finalisedPrice = oCursor.getDouble(17);
					pOrder.allItemsCovered = oCursor.getInt(18) == 1 ? true : false;
					pOrder.pharmaComments = oCursor.getString(19);
					pOrder.orderStatus = oCursor.getInt(20);
					int offerStatus = oCursor.getInt(21);
					// Cancelled and to-be-sent orders force that status onto the offer; otherwise
					// a missing or zero offer status becomes 1.
					if(pOrder.orderStatus == Prescription.CANCELLED)
						pOrder.offerStatus = Prescription.CANCELLED;
					else if(pOrder.orderStatus == Prescription.TOBESENT)
						pOrder.offerStatus = Prescription.TOBESENT;
					else
						pOrder.offerStatus = (offerStatus != 0) ? offerStatus : 1;
					pOrder.orderSentToUserName = oCursor.getString(22);
					pOrder.custLocCoord = oCursor.getString(23);
					// The offer's own distance is preferred, falling back to the order's.
					pOrder.distanceFromStore = (oCursor.getString(25) == null) ? oCursor.getString(24) : oCursor.getString(25);
					pOrder.myRatingVal = oCursor.getString(26);
					pOrder.myRatingComment = oCursor.getString(27);
					// A missing pharmacist rating is shown as "0".
					pOrder.pharmaRatingVal = (oCursor.getString(28) == null) ? "0" : oCursor.getString(28);
					pOrder.pharmaRatingCount = oCursor.getInt(29);
				}
				if(!oCursor.isClosed())oCursor.close();
			}
			catch(Exception e){}

			return pOrder;
		}
		
		/**
		 * Lists status changes still to report for individual contacts: incoming messages at 27 or
		 * 34 and outgoing ones at 39.
		 */
		public List<String[]> getPendingActionsToSend(){
			List<String[]> actionList = new ArrayList<String[]>();
			SQLiteDatabase db = this.getReadableDatabase();

			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("Select A.msgIdFromOrigin, A.username, A.status, A.msgtype"
					+ " FROM user_messages A"
					+ " LEFT JOIN mycontacts B  ON A.username = B.username  WHERE  B.contacttype = 1 AND "
					+ " ((A.msgdirection = 0 AND  "
					+ " A.status IN (27,34)) "
					+ " OR (A.msgdirection = 1 AND  A.status = 39)) "
					+ " ORDER BY A.msgIdFromOrigin ASC");

			Cursor pCursor = db.rawQuery(sbQuery.toString(), null);
			if(pCursor.moveToFirst()){
				do{
					long msgID = pCursor.getLong(0);
					String userName = pCursor.getString(1);
					int type = pCursor.getInt(2);
					// Status 39, or any row of msgtype 40, is reported as 40; others report their
					// status, e.g. an incoming row at 27 gives 27.
					if(type == 39)
						type = 40;
					else if(pCursor.getInt(3) == 40)
						type = 40;
					actionList.add(new String[]{String.valueOf(msgID), userName, String.valueOf(type)});          
				}
				while(pCursor.moveToNext());
			}
			if(!pCursor.isClosed())pCursor.close();
			return actionList;
		}
		
		/**
		 * Collects existing image or video files for a user, or for all users when userName is
		 * null, in messageID order.
		 */
		public List<MediaDisplayAttributes> getAllMediaPaths(String userName, int msgType){
			List<MediaDisplayAttributes> filePaths = new ArrayList<MediaDisplayAttributes>();
			SQLiteDatabase db = this.getReadableDatabase();
			StringBuilder sbQuery = new StringBuilder();

			sbQuery.append("SELECT messageID, message, msgdatetime, msgdirection, username "
						+ " FROM user_messages WHERE ");
			
			String[] args = null;
			if(userName != null) {
				sbQuery.append(" userName = ? AND ");  //username
				args = new String[]{userName};
			}
			
			if(msgType == MyMessage.MSG_TYPE_IMAGE)
				sbQuery.append(" msgtype = " + msgType);  
			else if(msgType == MyMessage.MSG_TYPE_VIDEO){
				sbQuery.append(" msgtype = " + msgType);  
			}
			
			sbQuery.append(" ORDER BY messageID;");
			Cursor mCursor = db.rawQuery(sbQuery.toString(), args);
			while(mCursor.moveToNext()){
				long msgID = mCursor.getLong(0);
				String filePath = mCursor.getString(1);
				int msgDirection = mCursor.getInt(3);

				boolean addCase = false;
				// Videos count only once downloaded; images are always included if the file
				// exists.
				if (msgType == MyMessage.MSG_TYPE_VIDEO)
					addCase = MessagesHelper.getMessageInstance().isFileDownloaded(filePath, msgDirection, true);
				else if(msgType == MyMessage.MSG_TYPE_IMAGE)
					addCase = true;

				if(addCase) {
					// Keeps the text before any ":::" and then before any comma; e.g.
					// "a.jpg,b:::c" gives "a.jpg".
					filePath =  filePath.split(":::")[0];
					filePath = filePath.split(",")[0];

					String date = Utils.DateTimeToString(Utils.StringToDateTime(mCursor.getString(2), "yyyy-MM-dd HH-mm-ss"), "dd-MMM-yy");
					String senderUserName = mCursor.getString(4);
					String senderName = userName;
					// Received files are labelled with the sender's contact name, or else the
					// userName argument; sent files are labelled "Me".
					if(msgDirection == 0) { //received
						MyContact tempContact = MessagesHelper.getMessageInstance().getContact(senderUserName);
						if(tempContact != null && tempContact.displayName != null)
							senderName = tempContact.displayName;
					}
					else
						senderName = "Me";
					if(Utils.fileExists(filePath))
						filePaths.add(new MediaDisplayAttributes(filePath, senderUserName, senderName, date));
				}
			}
			if(!mCursor.isClosed())mCursor.close();

			return filePaths;
		}

		/**
		 * Lists contacts that have at least one type 71 message.
		 */
		public List<PollGroupRowItem> getGroupsWithPolls(){

			List<PollGroupRowItem> polledGroups = new ArrayList<PollGroupRowItem>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor pCursor = db.rawQuery("SELECT username, membername, profilepic "
					+ " FROM mycontacts WHERE username IN (" +
					" SELECT username FROM user_messages WHERE msgtype = "+
					71 + ")", null);
			while(pCursor.moveToNext()){
				PollGroupRowItem pollItem = new PollGroupRowItem();
				pollItem.setUserName(pCursor.getString(0));
				pollItem.setGroupName(pCursor.getString(1));
				pollItem.setProfilePic(pCursor.getBlob(2));
				polledGroups.add(pollItem);
			}
			if(!pCursor.isClosed())pCursor.close();
			
			return polledGroups;
		}
		//To get my polls depending on username = group or chat
		public ArrayList<MyMessage> getPolls(String username){

			// Returns one user's type 71 messages newest first, with day flags.
			ArrayList<MyMessage> messages = new ArrayList<MyMessage>();
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "Select A.messageID, A.username, A.message, A.msgtype, A.image, "
					+ "A.grpPingSenderUserName, A.grpPingSenderName, " //5,6
					+ "A.msgIdFromOrigin, "
					+ "A.msgdatetime, A.msgdirection, A.isImportant, A.status " //9,10,11
					+ "FROM user_messages A "
					+ " WHERE A.username = ? "
					+ "AND  A.msgtype = " + 71
					+ " ORDER BY A.messageID DESC";

			Date dateToBeChecked = null;
			Cursor mCursor = db.rawQuery(selectQuery, new String[]{String.valueOf(username)});
			while(mCursor.moveToNext()){
				MyMessage message = new MyMessage();
				message.setMessageID(mCursor.getLong(0));
				message.messageUserName = mCursor.getString(1);
				message.messageBody = mCursor.getString(2);
				message.setMsgType(mCursor.getInt(3));
				message.setImage(mCursor.getBlob(4));
				message.setGrpPingSenderUserName(mCursor.getString(5));
				message.setGrpPingSenderName(mCursor.getString(6));
				message.setMsgIdFromOrigin(mCursor.getLong(7));
				message.messageDateTime = Utils.StringToDateTime(mCursor.getString(8), "yyyy-MM-dd HH-mm-ss");
				message.setMsgDirection(mCursor.getInt(9));
				message.setIsImportant((mCursor.getInt(10) == MyMessage.MSG_IMP_TRUE_DB_VALUE ? true : false));
				message.setPingStatus(mCursor.getInt(11));

				//Setting 'day' boolean to mark "date" label
				if(dateToBeChecked == null){
					// The first row always gets the flag; later rows get it when CompareDates
					// returns a negative result.
					message.isFirstMsgOfDay = Boolean.TRUE;
					dateToBeChecked = message.getMessageDateTime();
				}
				else{
					int res = Utils.CompareDates(dateToBeChecked, message.getMessageDateTime());
					dateToBeChecked = message.getMessageDateTime();
					if(res < 0)
						message.setIsFirstMsgOfDay(true);
				}
				messages.add(message);
			}
			if(!mCursor.isClosed())mCursor.close();

			return messages;
		}

		/**
		 * Returns all type 80 messages across users, newest first.
		 */
		public ArrayList<MyMessage> getMyReminders(){
			ArrayList<MyMessage> messages = new ArrayList<MyMessage>();
			SQLiteDatabase db = this.getReadableDatabase();

			String selectQuery = "Select A.messageID, A.username, A.message, A.msgtype, "
							    + "A.msgIdFromOrigin, "
							    + "A.msgdatetime, A.msgdirection, A.status " //6,7
							    + "FROM user_messages A "
							    + " WHERE "
							    + "A.msgtype = " + 80
							    + " ORDER BY A.messageID DESC";

			Date dateToBeChecked = null;
			Cursor mCursor = db.rawQuery(selectQuery, null);
			while(mCursor.moveToNext()){
				MyMessage message = new MyMessage();
				message.setMessageID(mCursor.getLong(0));
				message.messageUserName = mCursor.getString(1);
				message.messageBody = mCursor.getString(2);
				message.setMsgType(mCursor.getInt(3));
				message.setMsgIdFromOrigin(mCursor.getLong(4));
				message.messageDateTime = Utils.StringToDateTime(mCursor.getString(5), "yyyy-MM-dd HH-mm-ss");
				message.setMsgDirection(mCursor.getInt(6));
				message.setPingStatus(mCursor.getInt(7));

				//Setting 'day' boolean to mark "date" label
				if(dateToBeChecked == null){
					message.isFirstMsgOfDay = Boolean.TRUE;
					dateToBeChecked = message.getMessageDateTime();
				}
				else{
					int res = Utils.CompareDates(dateToBeChecked, message.getMessageDateTime());
					dateToBeChecked = message.getMessageDateTime();
					// Rows come newest first, so a positive comparison marks a change to an
					// earlier day.
					if(res > 0) //latest on top
						message.setIsFirstMsgOfDay(true);
				}
				messages.add(message);
			}
			if(!mCursor.isClosed())mCursor.close();
				return messages;
		}

	/**
	 * routeName filters by name, and userName narrows it further only when routeName is given;
	 * with no name every route is returned.
	 */
	public List<Route> getSavedRoutes(String userName, String routeName){
		List<Route> routes = new ArrayList<Route>();

		StringBuilder sbQuery = new StringBuilder();
		List<String> args = new ArrayList<String>();
		sbQuery.append("SELECT id, type, routename, createdby, origin, dest, savedonsvr " +
				"FROM my_route_maps");
		if(routeName != null) {
			sbQuery.append(" WHERE routename = ?");
			args.add(routeName);
			if(userName != null) {
				sbQuery.append(" AND createdby = ?");
				args.add(userName);
			}
		}
		sbQuery.append(" ORDER BY routename;");

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor dCursor = db.rawQuery(sbQuery.toString(), args.toArray(new String[0]));
		try {
			while (dCursor.moveToNext()) {
				Route route = new Route();

				route.id = dCursor.getInt(0);
				route.type = dCursor.getInt(1);
				route.name = dCursor.getString(2);
				route.createdBy = dCursor.getString(3);

				String origin = dCursor.getString(4);
				// origin and dest are "latitude,longitude" text; a malformed value throws, and the
				// routes read so far are returned.
				String[] latLng = origin.split(",");
				route.origin = new LatLng(Double.valueOf(latLng[0]), Double.valueOf(latLng[1]));
				String destination = dCursor.getString(5);
				latLng = destination.split(",");
				route.dest = new LatLng(Double.valueOf(latLng[0]), Double.valueOf(latLng[1]));
				route.savedOnServer = (dCursor.getInt(6) == 1) ? true : false;

				routes.add(route);
			}
		}
		catch(Exception e){

		}
		finally {
			try {
				if (!dCursor.isClosed()) dCursor.close();
			}
			catch(Exception e){}
		}

		return routes;
	}

	/**
	 * Updates the route with the same name and creator, or inserts it; returns "id##name", e.g.
	 * "7##Home", or null when nothing was stored.
	 */
	public String saveRoute(Route route){
		if(route == null) return null;
		String routeName = null;
		long id = 0;
		try{
			// This lookup decides between update and insert.
			List<Route> savedRoutes = getSavedRoutes(route.createdBy, route.name);

			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("type", route.type);
			cv.put("origin", String.valueOf(route.origin.latitude) + "," + String.valueOf(route.origin.longitude));
			cv.put("dest", String.valueOf(route.dest.latitude) + "," + String.valueOf(route.dest.longitude));
			cv.put("savedonsvr", (route.savedOnServer ? 1 : 0));

			// On update the ID comes from the first route found, since update returns a count
			// rather than a row ID.
			if(savedRoutes.size() > 0){ //need to do an UPDATE based on userName AND routeName
				int updatedID = db.update("my_route_maps", cv, "routename=? AND createdby=?",
						new String[]{route.name, route.createdBy});
				if(updatedID > 0)
					id = savedRoutes.get(0).id;
			}
			else{ //need to do an INSERT
				cv.put("routename", route.name);
				cv.put("createdby", route.createdBy);
				id = db.insert("my_route_maps", null, cv);
			}

			if(id > 0)
				routeName = id + "##" + route.name;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return routeName;
	}

	/**
	 * Deletes group contacts whose name starts with "Test"; LIKE in SQLite ignores case for ASCII
	 * letters.
	 */
	public void deleteAllTestGroups(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM mycontacts WHERE membername LIKE 'Test%' AND contacttype = 2");

	}

	/**
	 * Deletes each route by ID; true unless an SQLException is thrown, whether or not any ID
	 * matched.
	 */
	public boolean deleteRoutes(List<String> routeIds){
		boolean success = false;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			for(String routeID : routeIds){
				db.delete("my_route_maps", "id=?", new String[]{routeID});
			}
			success = true;
		}
		catch(SQLException e){

		}

		return success;
	}

	/**
	 * status is concatenated into the SQL while the IDs are bound; e.g. three IDs give "IN (?, ?,
	 * ?)".
	 */
	public boolean updateRouteSaveStatus(List<String> routeIDs, int status){
		boolean success = false;
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			String ids = bindPlaceholders(routeIDs.size());
			String sql = String.format("UPDATE my_route_maps SET savedonsvr = "
					+ status + " WHERE id IN (%s);", ids);
			db.execSQL(sql, routeIDs.toArray());

			success = true;
		}
		catch(SQLException e){

		}

		return success;
	}

	/**
	 * Sets every incoming sticker of the user to MSG_TYPE_STICKER_REMOVE.
	 */
	public void removeStickyNote(String userName){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", MyMessage.MSG_TYPE_STICKER_REMOVE);
		db.update("user_messages", cv, "username=? AND msgtype=? AND msgdirection=?",
			new String[]{userName, String.valueOf(MyMessage.MSG_TYPE_STICKER),
					String.valueOf(0)});
	}

	/**
	 * Deletes messages by messageID; returns 1 when the statement runs and -1 on SQLException.
	 */
	public int deleteUserMessages(String[] messageIDList){
		int result = -1;

		try{
			SQLiteDatabase db = this.getWritableDatabase();
			final String ids = bindPlaceholders(messageIDList.length);
			String sql = String.format("DELETE FROM user_messages"
					+ " WHERE messageID IN (%s);", ids);

			db.execSQL(sql, messageIDList);
			result = 1;
		}
		catch(SQLException e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds comma-separated placeholders; e.g. 3 gives "?, ?, ?".
	 */
	private static String bindPlaceholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(", ");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Replaces a recalled group message with fixed text, clears its image and sets MSG_TYPE_TEXT;
	 * returns the rows updated or -1 on exception.
	 */
	private int removeUserMsgsByAdmin(String groupName, String msgFullID){

		int updateID = -1;
		try{
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("message", "* Message removed by Admin");
			cv.putNull("image");
			cv.put("msgtype", MyMessage.MSG_TYPE_TEXT);

			updateID = db.update("user_messages", cv, "msgIdFromOrigin = ? AND username = ?",
					new String[]{msgFullID, groupName});

		}
		catch(Exception e){
		}

		return updateID;
	}

	//Inserting participants/members for a Group
	public boolean addGroupMembers(final String groupName, final ArrayList<GroupPListRowItem> participantList){
		boolean success = true;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Removes the group's members first so the table holds only the new list.
		try{
			//delete existing members
			db.delete("mygroupsmembers", "groupname = ?", new String[]{groupName});

			//add members
			success = true;
			for(GroupPListRowItem member : participantList){
				cv.clear();
				cv.put("groupname", groupName);
				cv.put("username", member.getUser_name());
				cv.put("full_ID", member.getFullID());
				cv.put("displayName", member.getMember_name());
				long id = db.insert("mygroupsmembers", null, cv);
				// Once an insert fails the result stays false for the rest of the loop.
				if(!success || id <= 0) success = false;
			}
		}
	catch(Exception e){
		e.printStackTrace();
	}

		return success;
	}

	
	/**
	 * Delete the given members of a group
	 * @return false if the delete failed
	 */
	public boolean deleteGroupMembers (String groupName, List<String> membersFullID)
	{
		// Deletes the given members from one group; false only on SQLException.
		boolean result = true;
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			
			// E.g. two IDs give "?,?"; the group name is the first argument, then the IDs in
			// order.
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
		// Returns the phone numbers of the group's members that are stored as contacts, in
		// ascending order.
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
		// Deletes a conversation; returns the number of incoming type 93 messages not at status 48
		// that were kept, or 9999 on an exception.
		int delCount = 0;
		
		try
		{
			//Check if there is some message coming from the user receiver
			SQLiteDatabase dbRead = this.getReadableDatabase();
			
			// These type 93 rows, not at status 48, decide whether anything is kept.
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
				// Deletes every message of other types and type 93 rows at status 48, leaving the
				// pending type 93 rows counted above.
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
		// Returns msgIdFromOrigin of the user's type 4 message with that exact ID, so it is
		// findMeOrigTime when found and 0 otherwise.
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
		if (!cur.isClosed())
			cur.close();
		return origTime;
	}
	
	/**
	 * @return id, message and date of each reminder that is not yet due
	 */
	public List<String[]> getAllActiveReminders()
	{		
		// Returns type 80 messages that are incoming and not at status 45, or stored under the own
		// user name, and whose time has not yet passed.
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
				// A text without "###" throws here; the loop ends and the reminders found so far
				// are returned.
				String dtString = splitRemnder[1];
				
                Date remindDate = Utils.StringToDateTime(dtString, "dd-MM-yyyy HH-mm-ss");
				
				// Reminders due now or later are kept; e.g. one due in ten minutes is included,
				// one due a minute ago is not.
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
		// Counts messages per user since lastSendTime: all incoming ones, and outgoing ones at
		// status 27 or above.
		List<UsageStatistics> statDataList = new ArrayList<UsageStatistics>();
		
		SQLiteDatabase dbRead = this.getReadableDatabase();
		
		// The cut-off is written in the stored date pattern so the text comparison holds.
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
		// Upserts each entry: update by sender, receiver and type, then insert when nothing
		// matched; true only if every entry was written.
		SQLiteDatabase db = getReadableDatabase();	
		db = getWritableDatabase();
		long id; 
		int success;
		ContentValues values = new ContentValues();
		
		int successInsOrUpd = 0;
		
		for (UsageStatistics stats : statsList) 
		{			
			values.clear();
			
			values.put("usageinfo", 
					stats.getUsageInfo());
			values.put("processed", 0);
			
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
			
			// Reset for each entry so an earlier insert ID is not counted again.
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
				
			// An update that touches more than one row counts neither as an update nor an insert.
			if (id > 0 || success == 1)
				successInsOrUpd++;
		}	
		
		return (statsList.size() == successInsOrUpd) ? true : false;
	}

	public boolean addNewPrescriptionOrder (Prescription prescObj)
	{
		// Inserts one order; false when the insert fails or throws.
		Long success = 0l;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put ("orderid", 
					prescObj.orderID);
			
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
			
			// The picture is stored only when present, as a byte array.
			if (prescObj.imgPrescp != null)
				values.put ("prescription", 
					Utils.drawableToByteArray(prescObj.imgPrescp));
			
			values.put ("prescplocalpath", 
					prescObj.prescpPathLocal);
					
			values.put ("sentto", 
					prescObj.sentToUserName);
			
			// A boolean, bound as 1 or 0, which satisfies the isurgent CHECK.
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
			// Compares the new offer with the first stored offer for the order, whatever
			// pharmacist it is from, and skips the write if that one is newer.
			boolean storeRecord = true;		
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
				// E.g. a stored offer at a later time than offerDateInMs stops the update; an
				// equal or earlier one lets it proceed.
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
				
				// A missing final price is stored as -1.0.
				values.put ("finalprice", 
						offerObj.finalisedPrice == null ? -1.0 : offerObj.finalisedPrice.doubleValue());
				
				//Calculate the distance from the store
				if (!offerObj.pharmaUserName.equalsIgnoreCase(MessagesHelper.getMessageInstance().getMyUserName()))
				{
					// The distance is computed only for another pharmacist's offer when both the
					// store and the own base location are known, as "lat,lng".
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
						
							// Omitted when any condition fails, so an update keeps the earlier
							// distance.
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
				
				// No offer from this pharmacist yet, so a new row is inserted.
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
		// First updates offer rows according to the offer's status, then, when that changed
		// anything, updates the order's status.
		boolean updated = false;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			long success = 0;
			
			//Update the PrescOffer Table now
			if (offerObj.status == Prescription.TOBESENT)
			{
				// A to-be-sent order is reopened: its request message is loaded from JSON if not
				// passed in, its status set to OPEN and saved back.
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
					rqstObj.status = Prescription.OPEN; 
					String jsonObj = new Gson().toJson(rqstObj);						
					
					values.clear();
					values.put ("message", 
							jsonObj);
					
					// The order row is updated only after the request message was rewritten.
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
			else if (offerObj.status == Prescription.LOCKED)
			{
				// LOCKED applies to every offer of the order except those already accepted.
				values.put ("status", 
						offerObj.status);
				
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"status<>?",
					new String[] 
						{ String.valueOf(offerObj.orderID),						
					  			String.valueOf(Prescription.OFFER_ACCEPTED) } );
			}
			else if (offerObj.status == Prescription.PARTIAL_CLOSED)
			{
				// A partial close marks this pharmacist's offer CLOSED.
				values.put ("status", 
					Prescription.CLOSED);			
				
				success = db.update("porderoffers", 
						values,
						"orderid=?" +
						" AND " +
						"pharmausername=?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			}
			else if (offerObj.status == Prescription.OFFER_ACCEPTED && offerObj.allItemsCovered)
			{
				// An accepted offer that covers all items locks every other pharmacist's offer.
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
				ContentValues otherOffersValues = new ContentValues();
				otherOffersValues.put ("status", 
						Prescription.LOCKED);			
				
				db.update("porderoffers", 
						otherOffersValues,
						"orderid=?" +
						" AND " +
						"pharmausername<>?",
					new String[] 
						{ String.valueOf(offerObj.orderID), offerObj.pharmaUserName } );
			}
			else if (offerObj.status == Prescription.CANCELLED)
			{
				// A cancel rewrites the request message with the new status and
				// MSG_TYPE_PHARMA_ORD_CANCEL, matched by messageID.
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
							MyMessage.MSG_TYPE_PHARMA_ORD_CANCEL);
				
					db.update("user_messages", 
							values,
							"messageID = ?",
							new String [] { 
							String.valueOf(rqtMsgFromOrig) });
				}
				
				// Set to 1 regardless of the message update, so the order status update below
				// always runs for cancels.
				success = 1;
			}
			else
			{
				// Other statuses update only this pharmacist's offer.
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
				ContentValues orderValues = new ContentValues();
				
				// Order status follows the offer: to-be-sent gives OPEN, full coverage copies the
				// status, otherwise accepted gives OFFER_PARTIAL_ACCEPTED and delivered gives
				// PARTIAL_DELIVERED.
				if (offerObj.status == Prescription.TOBESENT)
				{
					orderValues.clear();
					orderValues.put ("status", 
							Prescription.OPEN);
					
					success = db.update("porders", 
							orderValues,
							"orderid=?",
							new String[] 
								{ String.valueOf(offerObj.orderID) } );
				}
				else if (offerObj.allItemsCovered)
				{
					// allItemsCovered is checked before the accepted and delivered cases, so a
					// full offer copies its status unchanged.
					orderValues.put ("status", 
							offerObj.status);
					
					success = db.update("porders", 
							orderValues,
							"orderid=?",
							new String[] 
								{ String.valueOf(offerObj.orderID) } );
				}
				else if (offerObj.status == Prescription.OFFER_ACCEPTED)
				{
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					orderValues.put ("status", 
							Prescription.OFFER_PARTIAL_ACCEPTED);
					
					success = db.update("porders", 
							orderValues,
							"orderid=?",
							params);
				}
				else if (offerObj.status == Prescription.DELIVERED)
				{
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					orderValues.put ("status", 
							Prescription.PARTIAL_DELIVERED);
					
					success = db.update("porders", 
							orderValues,
							"orderid=?",
							params);
				}
				else if (offerObj.status == Prescription.CANCELLED ||
						offerObj.status == Prescription.LOCKED ||
						offerObj.status == Prescription.UNFULFILLED ||
						offerObj.status == Prescription.CLOSED ||
						offerObj.status == Prescription.PARTIAL_CLOSED)
				{
					// These statuses are copied to the order as they are.
					orderValues.put ("status", 
							offerObj.status);
					
					String [] params = new String[] { String.valueOf(offerObj.orderID) };
					
					success = db.update("porders", 
							orderValues,
							"orderid=?",
							params);
				}
			}
			
			// The result reflects the last update run, the order update when reached.
			updated = success > 0 ? true : false;			
		}
		catch (Exception excp)
		{
			
		}
		
		return updated;
	}
	
	public boolean updatePrescriptionOrderFinalPrice (Offer offerObj)
	{				
		// Updates this pharmacist's final price and status, then the order's status.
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
				ContentValues orderValues = new ContentValues();
				
				orderValues.clear();
				// DELIVERED without all items gives PARTIAL_DELIVERED, with all items DELIVERED;
				// any other status is copied.
				orderValues.put ("status", 
						offerObj.status == Prescription.DELIVERED ?
								!offerObj.allItemsCovered ? Prescription.PARTIAL_DELIVERED : 
									Prescription.DELIVERED : offerObj.status);
				
				success = db.update("porders", 
						orderValues,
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
		// offerID is matched against orderid together with the pharmacist's username.
		boolean updated = false;
		
		try
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put ("ratingvalue", 
					ratingValue);
			
			values.put ("ratingcomment", comment);
				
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
		// Deletes all preferred pharmacists and inserts the new list; the result reflects only the
		// last insert, and an empty list returns true.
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
		// True when an order row with that ID was updated.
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
		// Deletes the user's orders that are in allowed states and their offers; true if at least
		// one order was deleted.
		boolean result = true;
		
		int delCnts = 0;
				
		try
		{
			// Both clauses take three arguments: for mode 1 the third repeats the order ID,
			// otherwise it feeds the subquery, which allows deleting status 1 orders that have no
			// offer outside statuses 5 and -1.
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
					// Offers are removed only when their order was deleted, matched by order ID
					// and the user they were sent to.
					dbWrite.delete("porderoffers",
						"orderid=?" + " AND " +
						"senttousername=?",
						new String[] 
							{ String.valueOf(offerObj.orderID), offerObj.userName } );
					delCnts += deleted;
				}				
			}
			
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
		// True when any order in OPEN, OFFER_ACCEPTED or DELIVERED is older than restrictDays
		// milliseconds.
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
				
				if (status == Prescription.OPEN ||
						status == Prescription.OFFER_ACCEPTED ||
						status == Prescription.DELIVERED)
				{
					// E.g. restrictDays of 3 days is 259200000 ms; an order 4 days old exceeds it
					// and the loop stops.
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
		// Same check as pharmaMyOpenOrdersExist, limited to orders in OFFER_ACCEPTED.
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
				
				if (status == Prescription.OFFER_ACCEPTED)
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
