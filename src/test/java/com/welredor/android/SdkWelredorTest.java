package com.welredor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galmetra.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The SDK against its stand-in server, mounted at "sdk/" on the app's stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkWelredorTest {
    private final String base = TestServer.base();

    private Welredor start() {
        return new Welredor.Builder().context(RuntimeEnvironment.getApplication())
                .workspaceId(UUID.randomUUID()).apiKey(UUID.randomUUID()).build();
    }

    @Test
    public void identityAliasesReachTheServer() throws Exception {
        Welredor welredor = start();
        welredor.setIdentity(Arrays.asList(Alias.create("am_aaid", "aaid-1"), Alias.create("email_md5", "hash-1"), null));
        await("aliases and properties on the server", () -> {
            JSONObject user = get("sdk/users/" + welredor.currentUserId());
            return user.getJSONObject("aliases").optString("email_md5").equals("hash-1")
                    && user.getJSONObject("aliases").optString("am_aaid").equals("aaid-1")
                    && user.getJSONObject("properties").optString("platform").equals("ANDROID");
        });
    }

    @Test
    public void trackedPageYieldsSegmentsAsReactions() throws Exception {
        Welredor welredor = start();
        welredor.trackPage(new EventProperties.Builder().with("geo_info", EventProperties.getGEO_INFO()).build(), "SearchResult", null, null);
        await("searcher segment", () -> welredor.getCurrentReactions().getOrDefault("appnexus_adserver", List.of()).contains(1001));
        String eventsPath = "sdk/users/" + welredor.currentUserId() + "/events?since=0";
        await("page view on the server", () -> new JSONArray(text(eventsPath)).length() > 0);
        JSONObject pageView = new JSONArray(text(eventsPath)).getJSONObject(0);
        assertEquals("page_view", pageView.getString("name"));
        JSONObject properties = new JSONObject(pageView.getString("properties"));
        assertEquals("SearchResult", properties.getString("page"));
        assertTrue(properties.getJSONObject("geo_info").has("timeZone"));
    }

    @Test
    public void engineErrorIsStoredAndPublished() throws Exception {
        Welredor welredor = start();
        PageTracker page = welredor.trackPage(null, "SearchResult", null, null);
        await("engine running", () -> !welredor.getCurrentReactions().isEmpty());
        page.track("");
        await("error report on the server", () -> text("sdk/errors").contains("has no name"));
        String path = RuntimeEnvironment.getApplication().getDatabasePath("welredor.db").getPath();
        await("error marked published", () -> {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT published FROM errors WHERE errorMessage LIKE ?", new String[] {"%has no name"})) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        });
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject(text(path));
    }

    private String text(String path) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("X-Workspace-Id", "test");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (condition.call()) return;
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
