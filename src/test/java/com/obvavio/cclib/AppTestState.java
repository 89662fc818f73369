package com.obvavio.cclib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;

/** What every area's tests start from: fresh app singletons and a fresh user name. */
final class AppTestState {
    static final Random RANDOM = new Random();

    private AppTestState() {
    }

    /**
     * Each test has a fresh application, but the app's singletons are static: drops the instances the
     * given classes hold of themselves, then gives the app its context as its start-up does.
     */
    static void reset(Class<?>... singletons) {
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        XMPPConnHelper.getXmppConnInstance().appContext = RuntimeEnvironment.getApplication();
    }

    /** The user's chat account, made by the app server as registration makes it (no in-band registration). */
    static void accountOnServer(String userName, String password) {
        accountOnServer(userName, "User " + userName, password);
    }

    static void accountOnServer(String userName, String name, String password) {
        MyProfile p = new MyProfile();
        p.userName = userName;
        p.memberName = name;
        p.phoneNumber = "91-" + userName;
        p.password = password;
        p.deviceID = password;
        if (!Utils.UpdateUserProfile(p, true, true))
            throw new AssertionError("account " + userName + " not made");
    }

    /** A ten-digit number that is also the user name, new to the shared servers. */
    static String newUserName() {
        return "9" + (100000000L + (long) (RANDOM.nextDouble() * 899999999L));
    }
}
