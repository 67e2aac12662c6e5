package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetra.TestServer;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Drives the Search screen in tests: start, wait for counts, pass pickers' results back. */
final class SearchRig {
    private static ActivityController<Search> controller;

    private SearchRig() {
    }

    /** Starts Search without the start-up prompts (welcome, app update), and waits for its first count. */
    static Search start() throws Exception {
        Utility.appUpdateCheckPending = false;
        Utility.setWelcomeTime(context(), System.currentTimeMillis());
        return launch();
    }

    /** Starts Search as SplashScreen does and waits for its first count. */
    static Search launch() throws Exception {
        TestServer.base();
        controller = Robolectric.buildActivity(Search.class, new Intent()).setup();
        Search search = controller.get();
        waitUntil(() -> count(search) != null);
        return search;
    }

    /** The count the button shows, or null while none arrived. */
    static Integer count(Search search) {
        String text = ((TextView) search.findViewById(R.id.btncount)).getText().toString();
        return text.matches(" \\((\\d+)\\)") && !text.equals(" (0)") ? Integer.valueOf(text.replaceAll("\\D", "")) : null;
    }

    /** Waits until the button shows the server's count for the screen's current criteria. */
    static int countFollows(Search search) throws Exception {
        int[] expected = new int[1];
        waitUntil(() -> {
            expected[0] = serverCount(search.searchParams);
            return ((TextView) search.findViewById(R.id.btncount)).getText().toString().equals(" (" + expected[0] + ")");
        });
        return expected[0];
    }

    /** The stand-in's total for these criteria. */
    static int serverCount(JSONObject criteria) throws Exception {
        RestClient client = new RestClient(Url.searchCountUrl + Utility.buildQueryString(new JSONObject(criteria.toString())));
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody()).getInt("total");
    }

    /** The stand-in's option list, e.g. "boatType" or "town?regionId=1". */
    static JSONArray options(String list) throws Exception {
        String url = Url.optionsUrl + list;
        return new JSONArray(new RestClient(url).getJsonArrayText(url));
    }

    /** Clicks a view of the screen and runs what it posts (rey widgets post their clicks). */
    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The picker a screen started for a result, built and set up from that intent; Search stops meanwhile. */
    static <T extends Activity> T picker(Activity from, Class<T> type) throws Exception {
        skipStartPages(from);
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        if (from == controller.get()) {
            controller.pause().stop();
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands a finished picker's result to the screen that started it, as the system does. */
    static void deliver(Activity to, Activity picker) {
        skipStartPages(to);
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        boolean search = to == controller.get();
        if (search) {
            controller.start();
        }
        shadowOf(to).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        if (search) {
            controller.resume();
        }
        idle();
    }

    /** The option dialog Search opened last, once its options are listed. */
    static Dialog optionDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView list = dialog.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return dialog;
    }

    /** The next screen a screen started, leaving out what the start opens by itself (consent page, permission request). */
    static Intent nextStarted(Activity from) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && openedByStart(next));
        return next;
    }

    /** Whether the start opened this by itself: the consent page, or a permission request (no component). */
    private static boolean openedByStart(Intent intent) {
        return intent.getComponent() == null
                || com.pelveria.CMPWebView.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Drops what the start opens by itself (consent page, permission request) from the screens started for a result. */
    private static void skipStartPages(Activity from) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).peekNextStartedActivityForResult()) != null && openedByStart(next.intent))
            shadowOf(from).getNextStartedActivityForResult();
    }

    /** Closes an option dialog with its OK action. */
    static void ok(Dialog dialog) {
        click(dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE));
    }

    /** Taps the row of a list (header rows included) that shows this label. */
    static void tapRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                click(row);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The label the stand-in gives option id in a list. */
    static String label(JSONArray options, Object id) throws Exception {
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (String.valueOf(id).equals(o.get("id").toString())) {
                return o.has("name") ? o.getString("name") : o.getString(Utility.language);
            }
        }
        throw new AssertionError("no option " + id);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until done holds (tasks run on background threads), at most ~10 s. */
    static void waitUntil(Check done) throws Exception {
        boolean holds = done.holds();
        for (int i = 0; i < 500 && !holds; i++) {
            idle();
            Thread.sleep(20);
            holds = done.holds();
        }
        org.junit.Assert.assertTrue(holds);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the first seed user of the stand-in in, as the login leaves the session. */
    static void signIn() throws Exception {
        JSONObject seed = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data.json")),
                java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("users").getJSONObject(0);
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", seed.getString("username"));
        form.put("password", seed.getString("password"));
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        form.put("scope", "read write-user");
        JSONObject token = new RestClient(Url.tokenUrl).loginPost(context(), form);
        Utility.setXAccessToken(context(), token.getString("access_token"));
        Utility.setRefreshToken(context(), token.getString("refresh_token"));
        Utility.setUserId(context(), seed.get("id").toString());
        Utility.setUuid(context(), seed.getString("uuid"));
    }

    /** Whether the dialog is showing this text. */
    static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text);
    }

    private static boolean find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (find(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
