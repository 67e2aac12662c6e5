package com.galmetra.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.galmetra.TestServer;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Sign-in and waiting for the ad-posting tests. */
final class AdPostSupport {
    private AdPostSupport() {
    }

    /** Signs a seed user in as LoginFragment.LoginTask does: password token, user info, local user. */
    static FullUser signIn(String login, String password) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestServer.base();
        new Url(ctx, "production");
        until(() -> Utility.getXAccessToken(ctx).length() > 0); // the guest token of the app's start
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", login);
        form.put("password", password);
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        form.put("scope", "read write-user");
        JSONObject token = new RestClient(Url.tokenUrl).loginPost(ctx, form);
        String access = token.getString("access_token");
        Utility.setXAccessToken(ctx, access);
        Utility.setRefreshToken(ctx, token.getString("refresh_token"));
        String uuid = new JSONObject(JWTUtils.decodeJwtBody(access)).getString("uuid");
        RestClient users = new RestClient(Url.internalUserUrl + "?uuid=" + uuid + "&includePermissions=true&sites=Galmetra");
        users.fetchPreparedGet(0);
        JSONObject info = new JSONObject(users.getResponseBody());
        Utility.setUserId(ctx, info.getString("id"));
        Utility.setUuid(ctx, uuid);
        Utility.setUserType(ctx, info.getString("userType"));
        FullUser user = new FullUser(info);
        new Database(ctx).open().saveUser(user);
        Utility.setMaxImageLimit(ctx, user.maxImageLimit);
        return user;
    }

    /** The user's draft as the server has it, or null when there is none. */
    static JSONObject draft(FullUser user) {
        RestClient client = new RestClient(Url.sketchUrl + "/sketch-" + user.uuid);
        client.fetchPreparedGet(0);
        try {
            return client.getResponseCode() == 200 ? new JSONObject(client.getResponseBody()) : null;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next rey dialog shown after the given one (the plain loading dialogs are skipped). */
    static Dialog shownDialog(Dialog after) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog
                && ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
