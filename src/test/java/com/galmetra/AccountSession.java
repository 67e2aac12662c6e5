package com.galmetra;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Help for the account tests: the stand-in's seed users, a session as the login leaves it, waiting. */
public final class AccountSession {
    private AccountSession() {
    }

    /** Seed user i of the stand-in's data file (the tests need its login and password). */
    public static JSONObject seedUser(int i) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        return new JSONObject(data).getJSONArray("users").getJSONObject(i);
    }

    /** The password grant's answer of the stand-in for these credentials. */
    public static JSONObject passwordGrant(String login, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", login);
        form.put("password", password);
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        form.put("scope", "read write-user");
        return new RestClient(Url.tokenUrl).loginPost(context(), form);
    }

    /** Leaves the session the login leaves: tokens, the user's ids and the user in the database. */
    public static JSONObject signIn(JSONObject seed) throws Exception {
        drainTasks(); // the guest token that the application fetches at start must not come after
        Context ctx = context();
        JSONObject token = passwordGrant(seed.getString("username"), seed.getString("password"));
        Utility.setXAccessToken(ctx, token.getString("access_token"));
        Utility.setRefreshToken(ctx, token.getString("refresh_token"));
        JSONObject user = get(Url.internalUserUrl + "?uuid=" + seed.getString("uuid") + "&includePeople=true&includePermissions=true&sites=Galmetra");
        Utility.setUserId(ctx, user.getString("id"));
        Utility.setUuid(ctx, user.getString("uuid"));
        Utility.setUserEmail(ctx, user.getString("email"));
        Utility.setUserType(ctx, user.getString("userType"));
        new Database(ctx).open().saveUser(new FullUser(user));
        return user;
    }

    /** Static state as a new process has it (Robolectric keeps statics from one test to the next). */
    public static void freshProcess() {
        Utility.isLoggedIn = false;
        Utility.skipUnfavouriteConfirm = false;
        Utility.welcomeShown = Utility.welcomeDialogShown = Utility.loginDialogShown = false;
        Utility.selectedTab = 0;
        Utility.unreadCount = 0;
    }

    /** Makes exactly these ads the signed-in user's favourites on the server, as taps on stars would. */
    public static void setFavourites(List<String> ids) {
        new RestClient(Url.favoriteListUrl).deleteItem(Url.favoriteListUrl, false);
        for (String id : ids) {
            new RestClient(Url.favoriteUrl).putForm(Url.favoriteUrl + id, Collections.singletonMap("ad_id", id));
        }
    }

    /** The ids of the ads a search with this query finds. */
    public static List<String> adIds(String query) throws Exception {
        JSONArray ads = getArray(Url.searchUrl + "?" + query + "&rows=100&page=1");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            ids.add(ads.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** A GET with the app's client and the stored token, as an object. */
    public static JSONObject get(String url) throws Exception {
        RestClient client = new RestClient(url);
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody());
    }

    /** A GET with the app's client and the stored token, as an array. */
    public static JSONArray getArray(String url) throws Exception {
        return new JSONArray(new RestClient(url).getJsonArrayText(url));
    }

    /** A condition the tests wait for. */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until done holds (tasks run on background threads), at most ~10 s. */
    public static void waitUntil(Check done) throws Exception {
        for (int i = 0; i < 1000 && !done.holds(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // delayed posts and animations too
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.holds());
    }

    /** Waits for the AsyncTasks queued so far on the serial executor to finish. */
    public static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    /** Whether the dialog is showing this text. */
    public static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    /** The text view under root that shows this text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
