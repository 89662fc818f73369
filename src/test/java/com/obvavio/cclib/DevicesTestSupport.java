package com.obvavio.cclib;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;
import java.util.concurrent.Callable;

/** A registered user on this device (profile in the app's DB, fresh app singletons) and the system's job runner. */
final class DevicesTestSupport {
    private static final Random RANDOM = new Random();

    private DevicesTestSupport() {
    }

    static String newUserName() {
        return "9" + (100000000L + (long) (RANDOM.nextDouble() * 899999999L));
    }

    static String setUpMe() {
        for (Class<?> c : new Class<?>[]{XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        XMPPConnHelper.getXmppConnInstance().appContext = RuntimeEnvironment.getApplication();
        String me = newUserName();
        Utils.deviceID = "dev" + Long.toHexString(RANDOM.nextLong());
        DbHelper.getDbHelperInstance().insertDataInMyProfile(me, "Me " + me, me + "@of.vendor.example/Spark 2.6.3", null, 0,
                "me@example.org", "+91" + me, Utils.deviceID, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        return me;
    }

    static MyContact addContact(String userName, String name) {
        MyContact c = new MyContact(userName, name, userName + "@of.vendor.example", 1, 0, null, null, null,
                "+91" + userName, null);
        MessagesHelper.getMessageInstance().addContact(c);
        return MessagesHelper.getMessageInstance().getContact(userName);
    }

    /** Opens the conversation with the contact, as tapping its chat row does. */
    static SecondScreen openChat(MyContact contact) {
        MessagesHelper.getMessageInstance().setCurrentContactProfile(contact);
        MessagesHelper.getMessageInstance().getCurrentConversation(contact.userName);
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastactivity", SecondScreen.class.getName()).commit();
        return Robolectric.buildActivity(SecondScreen.class).setup().get();
    }

    /** A chat message of the app's wire format from a contact, handed to the app's packet listener. */
    static long receive(String from, int type, String body) {
        long id = System.currentTimeMillis();
        org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                "me@of.vendor.example", org.jivesoftware.smack.packet.Message.Type.chat);
        m.setFrom(from + "@of.vendor.example/peer");
        m.setStanzaId(String.valueOf(id));
        m.setBody(body);
        JivePropertiesManager.addProperty(m, "MTP", String.valueOf(type));
        JivePropertiesManager.addProperty(m, "MID", String.valueOf(id));
        JivePropertiesManager.addProperty(m, "IDORG", id);
        JivePropertiesManager.addProperty(m, "IMPLVL", "NML");
        EventsHandler.getEventHandlerInstance().receivedIncomingMessage(m, null);
        return id;
    }

    /** The first column of the query's first row in the app's database, or null. */
    static String query(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
        android.database.Cursor c = DbHelper.getDbHelperInstance().getReadableDatabase().rawQuery(sql, a);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Waits until the received message is stored; gives its stored type. */
    static int awaitStored(final long msgIdFromOrigin) throws Exception {
        final String sql = "SELECT msgtype FROM user_messages WHERE msgIdFromOrigin=?";
        await("message " + msgIdFromOrigin + " stored", new Callable<Boolean>() {
            public Boolean call() {
                return query(sql, msgIdFromOrigin) != null;
            }
        });
        return Integer.parseInt(query(sql, msgIdFromOrigin));
    }

    /** The list position of the message in an open conversation, or -1. */
    static int rowOf(SecondScreen chat, long msgIdFromOrigin) {
        android.widget.ListView list = chat.findViewById(R.id.convView);
        for (int i = 0; i < list.getCount(); i++) {
            ConvRowItem row = (ConvRowItem) list.getAdapter().getItem(i);
            if (row.msgIdFromOrigin == msgIdFromOrigin) return i;
        }
        return -1;
    }

    /** Runs a scheduled platform job the way the system does: a bound JobService gets onStartJob with the job's extras. */
    static <T extends JobService> T runJob(Class<T> service, JobInfo job) throws Exception {
        T s = Robolectric.buildService(service).create().get();
        Constructor<JobParameters> ctor = JobParameters.class.getConstructor(android.os.IBinder.class, String.class,
                int.class, PersistableBundle.class, Bundle.class, android.content.ClipData.class, int.class,
                boolean.class, boolean.class, boolean.class, android.net.Uri[].class, String[].class,
                android.net.Network.class);
        s.onStartJob(ctor.newInstance(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0, false, false,
                false, null, null, null));
        return s;
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the work runs on worker threads). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
