package com.obvavio.cclib;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Fresh app singletons and a local profile, as registration leaves them; no chat login. */
final class CommerceTestSupport {

    private CommerceTestSupport() {
    }

    /** The device's TLS provider name (paymentlib asks for it by name), backed by the TLS the app gets unnamed. */
    static final class DeviceTlsProvider extends java.security.Provider {
        DeviceTlsProvider() throws Exception {
            super("AndroidOpenSSL", "1.0", "test stand-in for the device TLS provider");
            put("SSLContext.TLSv1.2", javax.net.ssl.SSLContext.getInstance("TLSv1.2").getProvider()
                    .getProperty("SSLContext.TLSv1.2"));
        }
    }

    static String setUpMe() throws Exception {
        LocalServers.start();
        if (java.security.Security.getProvider("AndroidOpenSSL") == null)
            java.security.Security.addProvider(new DeviceTlsProvider());
        AppTestState.reset(XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class,
                IEventsHandlerTrans.class, IEventsHandlerProgressInd.class);
        String me = AppTestState.newUserName();
        Utils.deviceID = "dev" + Long.toHexString(AppTestState.RANDOM.nextLong());
        DbHelper.getDbHelperInstance().insertDataInMyProfile(me, "Me " + me, me + "@of.vendor.example/Spark 2.6.3", null, 0,
                "me@example.org", "91-" + me, Utils.deviceID, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        MessagesHelper.getMessageInstance().setMyUserName(me);
        return me;
    }

    /** Test-only: gives the user credit in the app server's ledger, so a payment is covered without a gateway. */
    static void giveCredit(String user, double amount) throws Exception {
        String dir = System.getenv("APP_SERVER_DATA") != null ? System.getenv("APP_SERVER_DATA") : "/tmp/nuway-appserver";
        Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); "
                + "c.execute('INSERT OR REPLACE INTO credits VALUES(?,?)', (sys.argv[2], float(sys.argv[3]))); c.commit()",
                dir + "/appserver.db", user, String.valueOf(amount)).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError("credit not set");
    }

    /** The next started activity of that class (others started on the way are skipped), or null. */
    static Intent nextStarted(Class<?> activity) {
        Intent i;
        while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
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
}
