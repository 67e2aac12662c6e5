/*
 * Checks end to end that tracking an empty name on a page produces a "has no name" error, which
 * then reaches the server's error list and is marked published in the local database. The test
 * starts an instance, waits for the engine to have reactions, and makes the call. It then polls
 * each outcome in turn through await, which runs pending main-looper tasks between checks.
 */
package com.welredor.android;

import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmetra.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/** An error the engine meets, from the script to the SDK's server, on the stand-in mounted at "sdk/". */
@RunWith(RobolectricTestRunner.class)
public class SdkErrorReportingTest {
    private final String base = TestServer.base();

    private Welredor start() {
        return new Welredor.Builder().context(RuntimeEnvironment.getApplication())
                .workspaceId(UUID.randomUUID()).apiKey(UUID.randomUUID()).build();
    }

    @Test
    public void engineErrorIsStoredAndPublished() throws Exception {
        Welredor welredor = start();
        PageTracker page = welredor.trackPage(null, "SearchResult", null, null);
        // Waits for reactions so that the track call below reaches a running engine.
        await("engine running", () -> !welredor.getCurrentReactions().isEmpty());
        page.track("");
        await("error report on the server", () -> text("sdk/errors").contains("has no name"));
        String path = RuntimeEnvironment.getApplication().getDatabasePath("welredor.db").getPath();
        await("error marked published", () -> {
            // The database is reopened read-only on each poll so that every check reads the
            // current rows; the leading % matches any message ending in "has no name".
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT published FROM errors WHERE errorMessage LIKE ?", new String[] {"%has no name"})) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        });
    }

    private String text(String path) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("X-Workspace-Id", "test");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // 150 rounds with a 100 ms sleep each give about 15 seconds before the test fails.
        for (int i = 0; i < 150; i++) {
            if (condition.call()) return;
            // Runs tasks posted to the main looper, which Robolectric otherwise leaves queued.
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
