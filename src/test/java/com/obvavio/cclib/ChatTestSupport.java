package com.obvavio.cclib;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/**
 * Two users on the local XMPP server: "me" through the app's own classes (as registration leaves it),
 * and a peer that is a plain Smack connection speaking the app's wire format.
 */
final class ChatTestSupport {
    static final String DOMAIN = "of.vendor.example";

    private ChatTestSupport() {
    }

    /** Fresh app singletons (each test has a fresh application), then "me" registered and logged in. */
    static String loginMe() throws Exception {
        LocalServers.start();
        XMPPConnHelper old = XMPPConnHelper.getXmppConnInstance();
        old.disconnectChatServer();
        AppTestState.reset(XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class);
        String me = AppTestState.newUserName();
        Utils.deviceID = "dev" + Long.toHexString(AppTestState.RANDOM.nextLong());
        DbHelper.getDbHelperInstance().insertDataInMyProfile(me, "Me " + me, me + "@" + DOMAIN + "/Spark 2.6.3", null, 0,
                "me@example.org", "+91" + me, Utils.deviceID, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        AppTestState.accountOnServer(me, Utils.deviceID);
        Utils.AppIsOnline = XMPPConnHelper.getXmppConnInstance().LoginToChatServer(me); // as the connection run does
        assertTrue("login", Utils.AppIsOnline);
        return me;
    }

    /** The chat server's answer to an admin command about the user (its HTTP API). */
    static String chatServer(String command, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5281/api/" + command).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"user\":\"" + user + "\",\"host\":\"" + DOMAIN + "\"}").getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next().trim();
        }
    }

    /** Adds a 1:1 contact to my contacts, as a search or sync would. */
    static MyContact addContact(String userName, String name) {
        MyContact c = new MyContact(userName, name, userName + "@" + DOMAIN, 1, 0, null, null, null, "+91" + userName, null);
        MessagesHelper.getMessageInstance().addContact(c);
        return MessagesHelper.getMessageInstance().getContact(userName);
    }

    static Long queryLong(String sql, String... args) {
        Cursor c = DbHelper.getDbHelperInstance().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    static String queryString(String sql, String... args) {
        Cursor c = DbHelper.getDbHelperInstance().getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Waits (running the main looper) until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out on a phone-sized screen (after idling), so its rows are bound. */
    static <T extends View> T laidOut(T v) {
        idle();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 3000);
        return v;
    }

    /** The child of the list whose text view textId reads text, or null. */
    static View child(ViewGroup list, int textId, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Answers the app's Yes/No dialog now showing. */
    static void answer(boolean yes) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(yes ? R.id.actionRight : R.id.actionLeft).performClick();
        idle();
    }

    /** Ticks these contacts (by display name) in the contact picker and submits. */
    static void pickContactsAndSubmit(SelectContactsGridView picker, String... names) {
        for (String name : names) child(picker.findViewById(R.id.contactList), R.id.member_name, name).findViewById(R.id.clickable).performClick();
        Shadows.shadowOf(picker).clickMenuItem(R.id.submit);
    }

    /** Taps the entry with this title in the popup menu now on screen. */
    @SuppressWarnings("unchecked")
    static void clickPopupItem(String title) throws Exception {
        idle();
        Object wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = wmg.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<View>((List<View>) views.get(wmg));
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = listIn(roots.get(i));
            for (int p = 0; list != null && list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(null, p, p);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The other user: a plain Smack connection. */
    static final class Peer implements AutoCloseable {
        final String userName;
        final XMPPTCPConnection conn;
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

        Peer() throws Exception {
            this(AppTestState.newUserName(), true);
        }

        /** Logs in as the user, whose password is "pw" + its name; makes its account first when asked. */
        Peer(String userName, boolean makeAccount) throws Exception {
            this.userName = userName;
            String password = "pw" + userName;
            if (makeAccount) AppTestState.accountOnServer(userName, password);
            conn = new XMPPTCPConnection(XMPPConnHelper.configBuilder().setSendPresence(true)
                    // its own resource: a fixed account may be logged in by another test run at once
                    .setUsernameAndPassword(userName, password).setResource("peer" + AppTestState.RANDOM.nextInt(1000000)).build());
            conn.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    if (((Message) packet).getBody() != null) inbox.add((Message) packet);
                }
            }, StanzaTypeFilter.MESSAGE);
            conn.connect();
            conn.login();
        }

        /** An app message (§8 wire format) of this type from the peer to the user; extra properties as name, value pairs. */
        Message send(String to, long id, int type, String body, Long idOrg, Object... props) throws Exception {
            Message m = new Message(to + "@" + DOMAIN, Message.Type.chat);
            m.setStanzaId(String.valueOf(id));
            m.setBody(body);
            JivePropertiesManager.addProperty(m, "MTP", String.valueOf(type));
            JivePropertiesManager.addProperty(m, "MID", String.valueOf(id));
            JivePropertiesManager.addProperty(m, "IDORG", idOrg != null ? idOrg : Long.valueOf(id));
            JivePropertiesManager.addProperty(m, "IMPLVL", "NML");
            for (int i = 0; i < props.length; i += 2) JivePropertiesManager.addProperty(m, (String) props[i], props[i + 1]);
            conn.sendStanza(m);
            return m;
        }

        /** The next message of this type (MTP) the peer receives; others are skipped. */
        Message next(int type) throws Exception {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Message m = inbox.poll(200, TimeUnit.MILLISECONDS);
                if (m != null && String.valueOf(type).equals(JivePropertiesManager.getProperty(m, "MTP"))) return m;
            }
            throw new AssertionError("peer got no message of type " + type);
        }

        /** The next text message with this body. */
        Message nextText(String body) throws Exception {
            Message m = next(0);
            while (!body.equals(m.getBody())) m = next(0);
            return m;
        }

        static int type(Message m) {
            return Integer.parseInt((String) JivePropertiesManager.getProperty(m, "MTP"));
        }

        @Override
        public void close() {
            conn.disconnect();
        }
    }
}
