package com.obvavio.cclib;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper DbHelperInstance = null;
    /**
     * The file lives in the app's database directory. A different name opens a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "TestChat.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. Raising
     * it calls onUpgrade on existing installs. Lowering it calls onDowngrade, which throws by
     * default. onCreate runs only for a new file, so tables added there never reach existing
     * installs.
     */
    private static final int DATABASE_VERSION = 20;

    /**
     * ISACTIVE and ISNOTACTIVE are the only values the mycontacts isactive CHECK accepts. A row
     * inserted without isactive becomes 1.
     */
    public static final int ISACTIVE = 1;
    public static final int ISNOTACTIVE = 0;
    /**
     * SQLite column names are case-insensitive, so "ProfilePicID" names the same column as
     * profilepicid.
     */
    public static final String PROFILE_PIC_ID_FLD_NAME = "ProfilePicID";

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
     * Individual and group contacts share one row per username. contacttype tells them apart.
     * isactive and locked reject anything but 0 or 1, including NULL.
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
     * This table holds one row per contact username. ismuted defaults to 0 and only accepts 0 or
     * 1. fcmenabled has no such limit.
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
     * isblocked has no default, so every insert must supply 0 or 1.
     */
    public   static final String MY_BLOCKED_CONTACTS_TABLE_NAME = "myblockedcontacts";
    private static final String MY_BLOCKED_CONTACTS_TABLE_CREATE =
            "CREATE TABLE myblockedcontacts(" +
                    "username TEXT PRIMARY KEY, " +
                    "isblocked INTEGER NOT NULL CHECK (isblocked IN (0,1)));";

    /**
     * There is no key, so the same groupname and username pair can be inserted more than once.
     */
    public   static final String MY_GROUPS_MEMBERS_TABLE_NAME = "mygroupsmembers";
    private static final String MY_GROUPS_MEMBERS_TABLE_CREATE =
            "CREATE TABLE mygroupsmembers(" +
                    "groupname TEXT NOT NULL, "+
                    "username TEXT NOT NULL, "+
                    "full_ID TEXT NOT NULL, "+
                    "displayName TEXT NOT NULL);";

    /**
     * AUTOINCREMENT keeps messageID from reusing a value, even after the highest row is deleted.
     * Columns defaulting to CURRENT_TIMESTAMP store UTC text such as '2000-01-31 14:05:09'.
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
     * The key is one row per message, recipient and status. Inserting the same triple again fails
     * with a constraint error unless a conflict algorithm is given. senttime is an integer, unlike
     * the text timestamps in user_messages.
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
     * This master list has no key. Reloading it without first deleting the old rows leaves
     * duplicates.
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

    public   static final String MOBILE_RECHRG_PENDING_ORDERS_TABLE_NAME = "mobile_rchg_pending_orders";
    private static final String MOBILE_RECHRG_PENDING_ORDERS_TABLE_CREATE =
            "CREATE TABLE mobile_rchg_pending_orders(" +
                    "orderid TEXT PRIMARY KEY, "+
                    "mobilenumber TEXT NOT NULL, "+
                    "aggorderid TEXT, "+
                    "opcode TEXT, "+
                    "amount INTEGER NOT NULL, "+
                    "transdatetime DEFAULT CURRENT_TIMESTAMP);";

    public   static final String PYMT_OPTIONS_TABLE_NAME = "pymt_options_master";
    private static final String PYMT_OPTIONS_TABLE_CREATE =
            "CREATE TABLE pymt_options_master(" +
                    "id INTEGER NOT NULL, " +
                    "desc TEXT NOT NULL, "+
                    "feetype INTEGER NOT NULL, "+
                    "fees REAL NOT NULL);";

    /**
     * Nothing enforces slabstart <= slabend, or stops slabs for one id from overlapping.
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
     * The AUTOINCREMENT id is never reused, so a saved route's id stays unique after deletions.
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
     * The CHECK is a table constraint written after the last column. Because names are
     * case-insensitive, recallStatus refers to the recallstatus column.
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
     * processed must be 0 or 1. There is no key, so identical usage rows can repeat.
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
     * sel and active may be NULL, since a CHECK passes on NULL. A non-NULL value must be 0 or 1.
     */
    public   static final String CITIES_LIST_PREF_TABLE_NAME = "citiespref";
    private static final String CITIES_LIST_PREF_TABLE_CREATE =
            "CREATE TABLE citiespref(" +
                    "id INTEGER NOT NULL, " +
                    " city_name TEXT NOT NULL, "+
                    " sel INTEGER NULL CHECK (sel IN (0,1)), "+
                    " active INTEGER NULL CHECK (active IN (0,1)));";

    public   static final String SVC_LIST_PREF_TABLE_NAME = "svcpref";
    private static final String SVC_LIST_PREF_TABLE_CREATE =
            "CREATE TABLE svcpref(" +
                    "id INTEGER NOT NULL, " +
                    " svc_desc TEXT NOT NULL, "+
                    " sel INTEGER NULL CHECK (sel IN (0,1)), "+
                    " active INTEGER NULL CHECK (active IN (0,1)));";

    public   static final String AIRPORT_CODES_TABLE_NAME = "airports";
    private static final String AIRPORT_CODES_TABLE_CREATE =
            "CREATE TABLE airports(" +
                    "code TEXT PRIMARY KEY, " +
                    " city TEXT NOT NULL, "+
                    " name TEXT NOT NULL, "+
                    " country TEXT NOT NULL);";

    /**
     * id aliases the rowid. An insert that omits it gets the largest existing id plus one.
     */
    public   static final String GMAP_NEARBYPLACES_TABLE_NAME = "nearbypl";
    private static final String GMAP_NEARBYPLACES_TABLE_CREATE =
            "CREATE TABLE nearbypl(" +
                    "id INTEGER PRIMARY KEY, " +
                    " placecode TEXT NOT NULL, "+
                    " placetype TEXT NOT NULL);";

    /**
     * orderid aliases the rowid without AUTOINCREMENT. An insert without it gets the largest id
     * plus one, so a deleted top id can be reused.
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
     * There is no key, so one orderid can hold any number of offers. isurgent-style NULLs pass
     * allitems' CHECK.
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

    public   static final String PREFERRED_PHARMACISTS = "prefpharma";
    private static final String PREFERRED_PHARMACISTS_TABLE_CREATE =
            "CREATE TABLE prefpharma(" +
                    "username TEXT, " +
                    "name TEXT, "+
                    "city INTEGER, "+
                    "pincode INTEGER, "+
                    "ratingvalue TEXT, "+
                    "ratingcount INTEGER);";

    public   static final String CALL_LOGS_TABLE_NAME = "calllogs";
    private static final String CALL_LOGS_TABLE_CREATE =
            "CREATE TABLE calllogs(" +
                    "username TEXT, " +
                    "time INTEGER, "+
                    "duration INTEGER, "+
                    "type INTEGER);";

    /**
     * ver has the unrecognised type name NUMBER, so SQLite gives it NUMERIC affinity. For example,
     * '3' is stored as the integer 3 and '2.5' as the real 2.5.
     */
    public   static final String BIZ_GRP_ICONS = "grpicons";
    private static final String BIZ_GRP_ICONS_TABLE_CREATE =
            "CREATE TABLE grpicons(" +
                    "grpid TEXT, " +
                    "grpicon TEXT, "+
                    "ftrtext TEXT, "+
                    "ver NUMBER);";

    /**
     * transamt is declared NUMBER and gets NUMERIC affinity, so a text amount such as '10.50' is
     * stored as the real 10.5.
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
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The method is synchronized so that concurrent first callers share one helper and one
     * connection. The context is read from XMPPConnHelper's instance only on the first call. Later
     * calls return the same helper whatever that context becomes.
     */
    public static synchronized DbHelper getDbHelperInstance()
    {
        if (DbHelperInstance == null)
            DbHelperInstance = new DbHelper(XMPPConnHelper.getXmppConnInstance().appContext);

        return DbHelperInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // onCreate runs once, on the first open of a file that does not exist yet. No table
        // declares a foreign key, so these statements do not depend on each other's order.
        try {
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

}
