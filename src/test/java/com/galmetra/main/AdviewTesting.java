package com.galmetra.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** Help for the ad page tests: waiting for the app's background work, and the stand-in's answers. */
final class AdviewTesting {
    private AdviewTesting() {
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until done holds (the app's tasks run on background threads), at most ~30 s. */
    static void waitUntil(Check done) throws Exception {
        for (int i = 0; i < 3000 && !done.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.holds());
    }

    /** The ad page of this ad, as CarAdviewSingle shows it. */
    static CarPager page(String id) throws Exception {
        CarAdviewSingle single = Robolectric.buildActivity(CarAdviewSingle.class,
                new Intent().putExtra("fullAdId", id)).setup().get();
        waitUntil(() -> single.getSupportFragmentManager().findFragmentById(R.id.carframe) != null);
        return (CarPager) single.getSupportFragmentManager().findFragmentById(R.id.carframe);
    }

    /** Taps a view of the page and gives the Intent it started. */
    static Intent tap(CarPager page, int viewId) {
        View view = page.getView().findViewById(viewId);
        view.performClick();
        return org.robolectric.Shadows.shadowOf(page.getActivity()).getNextStartedActivity();
    }

    /** Signs in a seed user of the stand-in as the login leaves the app: tokens, ids, the stored user. */
    static void signIn(String username) throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getJSONArray("users");
        JSONObject seed = null;
        for (int i = 0; i < users.length(); i++)
            if (username.equals(users.getJSONObject(i).getString("username"))) seed = users.getJSONObject(i);
        Context ctx = RuntimeEnvironment.getApplication();
        // The guest token the application fetches at start must not land after the user's.
        java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
        assertTrue(started.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", username);
        form.put("password", seed.getString("password"));
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        form.put("scope", "read write-user");
        JSONObject token = new RestClient(Url.tokenUrl).loginPost(ctx, form);
        Utility.setXAccessToken(ctx, token.getString("access_token"));
        Utility.setRefreshToken(ctx, token.getString("refresh_token"));
        RestClient client = new RestClient(Url.internalUserUrl + "?uuid=" + seed.getString("uuid") + "&includePeople=true&sites=Galmetra");
        client.fetchPreparedGet(0);
        JSONObject user = new JSONObject(client.getResponseBody());
        Utility.setUserId(ctx, user.getString("id"));
        Utility.setUuid(ctx, user.getString("uuid"));
        new Database(ctx).open().saveUser(new FullUser(user));
    }

    /** The text view under root that shows this text, or null. */
    static android.widget.TextView find(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText()))
            return (android.widget.TextView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The stand-in's ad as its search answers it. */
    static JSONObject ad(String id) throws Exception {
        String url = com.galmetra.util.Url.searchUrl + "?identificationList=" + id;
        return new JSONArray(new RestClient(url).getJsonArrayText(url)).getJSONObject(0);
    }
}
