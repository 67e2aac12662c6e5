package com.galmetra.main;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.AsyncTask;

import com.galmetra.TestServer;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Sign-in and waiting for the app's AsyncTasks, shared by the results tests. */
final class ResultsTestSupport {
    private ResultsTestSupport() {
    }

    /** The app, with its addresses on the stand-in server (as SplashScreen builds them). */
    static Context app() {
        TestServer.base();
        Context ctx = RuntimeEnvironment.getApplication();
        if (!Url.siteUrl.equals(TestServer.base()))
            new Url(ctx, "production");
        return ctx;
    }

    /** Signs in the way the login screen leaves the app: tokens, user id and the user's row. */
    static FullUser signIn(String login, String password) throws Exception {
        Context ctx = app();
        // the guest token the app fetches at start must not land after these
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute().get();
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", login);
        form.put("password", password);
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        form.put("scope", "read write-user");
        JSONObject token = new RestClient(Url.tokenUrl).loginPost(ctx, form);
        Utility.setXAccessToken(ctx, token.getString("access_token"));
        Utility.setRefreshToken(ctx, token.getString("refresh_token"));
        RestClient client = new RestClient(Url.internalUserUrl + "?includePeople=true&sites=Galmetra");
        client.fetchPreparedGet(0);
        FullUser user = new FullUser(new JSONObject(client.getResponseBody()));
        Utility.setUserId(ctx, user.id);
        Utility.setUuid(ctx, user.uuid);
        new Database(ctx).open().saveUser(user);
        return user;
    }

    static JSONArray getArray(String url) throws Exception {
        return new JSONArray(new RestClient(url).getJsonArrayText(url));
    }

    static JSONObject getObject(String url) throws Exception {
        RestClient client = new RestClient(url);
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody());
    }

    /** Runs the main looper (and its clock) until the condition holds; background tasks run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
