package com.obvavio.cclib;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in servers of stubs/ (the XMPP server and the app server, on this machine only) once
 * per test JVM, with the script the README and CI use.
 */
public final class LocalServers {
    private static boolean started;

    private LocalServers() {
    }

    public static synchronized void start() {
        if (started)
            return;
        try {
            Process process = new ProcessBuilder("sh", "stubs/start-servers.sh").inheritIO().start();
            assertEquals("stubs/start-servers.sh", 0, process.waitFor());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        started = true;
    }
}
