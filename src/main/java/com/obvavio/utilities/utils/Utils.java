package com.obvavio.utilities.utils;

import android.content.Context;

import javax.net.ssl.SSLContext;

public class Utils {
    /**
     * Set by BookingEngine; must be assigned before getSSLContext is used.
     */
    public static Context appContext;

    /**
     * The truststore is a resource of the payment library, so this hands over to its Utils, giving
     * it this context when it has none yet. Returns null if any step fails.
     */
    public static SSLContext getSSLContext() {
        if (com.obvavio.paymentlib.utils.Utils.appContext == null)
            com.obvavio.paymentlib.utils.Utils.appContext = appContext;
        return com.obvavio.paymentlib.utils.Utils.getSSLContext();
    }
}
