package com.galmetra;

import stubserver.ApiServer;

/** Starts the stand-in server once per test JVM and points the app's setting at it. */
public final class TestServer {
    public static final String SETTING = "galmetra.api_base_url";

    private TestServer() {
    }

    /** The server's base address; the first call starts it on a free port. */
    public static String base() {
        synchronized (System.getProperties()) {
            String base = System.getProperty(SETTING);
            if (base == null) {
                try {
                    base = ApiServer.start(0).baseUrl();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                System.setProperty(SETTING, base);
            }
            return base;
        }
    }
}
