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
            // Url's fields are static: built again here in case an earlier test class loaded Url
            // before the setting was made.
            new com.galmetra.util.Url(null, "production");
            return base;
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads); 10 s at most. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }
}
