package com.obvavio.cclib;

import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Shadows;


/** A registered user on this device only (profile in the app's DB), with fresh app singletons. */
final class LocalTestSupport {

    private LocalTestSupport() {
    }

    static String setUpMe() {
        AppTestState.reset(XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class);
        String me = AppTestState.newUserName();
        Utils.deviceID = "pw"; // this device: the password the profile holds
        DbHelper.getDbHelperInstance().insertDataInMyProfile(me, "Me " + me, me + "@of.vendor.example/Spark 2.6.3", null, 0,
                "me@example.org", "+91" + me, "pw", null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        return me;
    }

    static MyContact addContact(String userName, String name, int contactType) {
        MyContact c = new MyContact(userName, name, userName + "@of.vendor.example", contactType, 0, null, null, null,
                "+91" + userName, null);
        MessagesHelper.getMessageInstance().addContact(c);
        return MessagesHelper.getMessageInstance().getContact(userName);
    }

    private static long lastId;

    /** Stores a message with a user as the receive or send path leaves it; returns its id. */
    static synchronized long storeMessage(String user, int direction, int type, String body, boolean important, int status) {
        long id = lastId = Math.max(lastId + 1, System.currentTimeMillis());
        DbHelper.getDbHelperInstance().insertDataInUserMessages(new MyMessage(id, user, user + "@of.vendor.example", 1,
                body, null, type, null, null, null, null, id, -1L, null, null, null, -1, null, direction,
                new java.util.Date(), important, status, false, false));
        return id;
    }

    static String queryString(String sql, String... args) {
        Cursor c = DbHelper.getDbHelperInstance().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (screens load on worker threads). */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
