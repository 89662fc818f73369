package com.obvavio.cclib;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A registered user on this device (profile in the app's DB, fresh app singletons) and the system's job runner. */
final class DevicesTestSupport {

    private DevicesTestSupport() {
    }

    static String setUpMe() {
        AppTestState.reset(XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class,
                IEventsHandlerLocation.class);
        String me = AppTestState.newUserName();
        Utils.deviceID = "dev" + Long.toHexString(AppTestState.RANDOM.nextLong());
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

    /** Logs me in on the XMPP server, as registration leaves the app. */
    static void logIn(String me) {
        LocalServers.start();
        AppTestState.accountOnServer(me, Utils.deviceID);
        if (!XMPPConnHelper.getXmppConnInstance().LoginToChatServer(me)) throw new AssertionError("login");
    }

    /** A friend online on the XMPP server (a plain Smack connection); the chat messages it gets go to inbox. */
    static XMPPTCPConnection friendOnline(String friend, final BlockingQueue<Message> inbox) throws Exception {
        AppTestState.accountOnServer(friend, "pw" + friend);
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPConnHelper.configBuilder().setUsernameAndPassword(friend, "pw" + friend)
                .setResource("peer").setSendPresence(true).build());
        conn.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza packet) {
                inbox.add((Message) packet);
            }
        }, StanzaTypeFilter.MESSAGE);
        conn.connect();
        conn.login();
        return conn;
    }

    /** The next message of the app's type that arrived in the inbox; others are skipped. */
    static Message next(BlockingQueue<Message> inbox, int type) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            Message m = inbox.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && String.valueOf(type).equals(JivePropertiesManager.getProperty(m, "MTP"))) return m;
        }
        throw new AssertionError("no message of type " + type);
    }

    /** The device has a GPS fix here (location permissions granted, GPS on). */
    static void gpsFix(double lat, double lng) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        later(1);   // past the location update interval
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(fix);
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
        return receive(from, type, body, -1L);
    }

    /** The same, as a reply to (or about) message origPost. */
    static long receive(String from, int type, String body, long origPost) {
        long id = System.currentTimeMillis();
        Message m = new Message("me@of.vendor.example", Message.Type.chat);
        m.setFrom(from + "@of.vendor.example/peer");
        m.setStanzaId(String.valueOf(id));
        m.setBody(body);
        JivePropertiesManager.addProperty(m, "MTP", String.valueOf(type));
        JivePropertiesManager.addProperty(m, "MID", String.valueOf(id));
        JivePropertiesManager.addProperty(m, "IDORG", id);
        JivePropertiesManager.addProperty(m, "IMPLVL", "NML");
        if (origPost > 0) JivePropertiesManager.addProperty(m, "IDORGPT", origPost);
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

    /** The device's clock moves on (timers of the app's worker threads fall due). */
    static void later(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the work runs on worker threads). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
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
