package com.galmetra.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Looper;

import com.galmetra.TestServer;
import com.galmetra.handler.Database;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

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

    /** The form row bound to the field. */
    static View row(AdNewPostActivity form, int list, String sketchTag) {
        ViewGroup rows = form.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof JSONObject && sketchTag.equals(((JSONObject) tag).optString("sketchTag"))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + sketchTag);
    }

    /** The dialog's option list once it is filled. */
    static ListView listOf(Dialog dialog) throws InterruptedException {
        ListView list = dialog.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Picks the row with the given label in a single-choice dialog and confirms it. */
    static void choose(View row, String label) throws InterruptedException {
        row.performClick();
        Dialog dialog = shownDialog(null);
        ListView list = listOf(dialog);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            if (label.equals(((TextView) item).getText().toString())) item.performClick();
        }
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }
}
