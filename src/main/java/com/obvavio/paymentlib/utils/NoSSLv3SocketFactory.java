package com.obvavio.paymentlib.utils;

import javax.net.ssl.SSLSocketFactory;

/**
 * The same factory as com.obvavio.cclib.NoSSLv3SocketFactory, named in this package for its
 * callers.
 */
public class NoSSLv3SocketFactory extends com.obvavio.cclib.NoSSLv3SocketFactory {

    public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }
}
