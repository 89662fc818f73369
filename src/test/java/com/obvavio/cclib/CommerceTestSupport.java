package com.obvavio.cclib;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;
import java.util.concurrent.Callable;

/** Fresh app singletons and a local profile, as registration leaves them; no chat login. */
final class CommerceTestSupport {
    static final Random RANDOM = new Random();

    private CommerceTestSupport() {
    }

    static String newNumber() {
        return "9" + (100000000L + (long) (RANDOM.nextDouble() * 899999999L));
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
        for (Class<?> c : new Class<?>[]{XMPPConnHelper.class, DbHelper.class, MessagesHelper.class, EventsHandler.class,
                IEventsHandlerTrans.class, IEventsHandlerProgressInd.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        XMPPConnHelper.getXmppConnInstance().appContext = RuntimeEnvironment.getApplication();
        String me = newNumber();
        Utils.deviceID = "dev" + Long.toHexString(RANDOM.nextLong());
        DbHelper.getDbHelperInstance().insertDataInMyProfile(me, "Me " + me, me + "@of.vendor.example/Spark 2.6.3", null, 0,
                "me@example.org", "91-" + me, Utils.deviceID, null);
        MessagesHelper.getMessageInstance().setMyProfile(DbHelper.getDbHelperInstance().getMyProfileData());
        MessagesHelper.getMessageInstance().setMyUserName(me);
        return me;
    }

    /** Waits (running the main looper) until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Boolean ok = condition.call();
            if (ok != null && ok) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
