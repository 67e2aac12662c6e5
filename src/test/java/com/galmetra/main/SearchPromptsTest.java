/*
 * Tests the prompts Search may show at start and its exit on two back presses. Stored times are
 * set through Utility before the screen starts, and the shown dialogs are then searched for a
 * given text. The rate prompt depends on the stored rate-app time. The update prompt depends on
 * the pending flag and the app-versions answer. Declining it stores times that keep it from
 * showing on the next start.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import com.galmetra.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rate-app and app-update prompts at start, and leaving with two back presses. */
@RunWith(RobolectricTestRunner.class)
public class SearchPromptsTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the first application, so that Url points at the stand-in
    }

    /**
     * One day in milliseconds, used to move stored times into the past or the future.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The shown dialog with this text, or null. */
    private static Dialog showing(String text) {
        // Scans every dialog shown since the last reset, not only the latest, since start may open
        // more than one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (SearchRig.shows(dialog, text)) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean anyShows(String text) {
        return showing(text) != null;
    }

    /**
     * The rate time is set 10 days back, and no prompt shows. It is then set 31 days back and
     * Search is started again, and the prompt shows.
     */
    @Test
    public void rateAppPromptAfterThirtyDays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Utility.setRateAppTime(app, System.currentTimeMillis() - 10 * DAY);
        Search search = SearchRig.start();
        assertFalse(anyShows(search.getString(R.string.lbldulikeapp)));

        Utility.setRateAppTime(app, System.currentTimeMillis() - 31 * DAY);
        search = SearchRig.start();
        assertTrue(anyShows(search.getString(R.string.lbldulikeapp)));
    }

    @Test
    public void updatePromptFollowsTheAppVersionsAnswer() throws Exception {
        Utility.setWelcomeTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        Utility.appUpdateCheckPending = true;
        Search search = SearchRig.launch();
        // Fetches the app-versions answer for version 424 directly, to take the expected message,
        // title and duration from it.
        RestClient versions = new RestClient(Url.restBaseUrl + "app-versions?os=android&version=424&systemVersion=35");
        versions.getGeneral(Url.restBaseUrl + "app-versions?os=android&version=424&systemVersion=35");
        JSONObject update = new JSONObject(versions.getResponseBody()).getJSONObject("android").getJSONObject("424");
        // The prompt appears only after the screen's own request returns, so the test waits for
        // it.
        SearchRig.waitUntil(() -> anyShows(update.getString("message")));
        Dialog prompt = showing(update.getString("message"));
        assertTrue(SearchRig.shows(prompt, update.getString("title")));

        long now = System.currentTimeMillis();
        SearchRig.click(prompt.findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE)); // "no thanks"
        assertFalse(prompt.isShowing());
        // Declining moves the next update check one day ahead. The 60000 ms margin allows for time
        // passing during the test.
        assertTrue(Utility.getAppUpdateCheckTime(search) >= now + DAY - 60000);
        // The timeout moves ahead by the answer's duration in days, counted from the same moment.
        assertTrue(Utility.getAppTimeOut(search) >= now + Long.parseLong(update.getString("duration")) * DAY - 60000);

        // both stored times lie ahead, so the next start asks nothing
        Utility.appUpdateCheckPending = true;
        // Clears the shown dialogs so the final check sees only what the next start opens.
        ShadowDialog.reset();
        // The tasks run when the test runs them: whatever the start-up checks began has ended below.
        org.robolectric.android.util.concurrent.PausedExecutorService tasks = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(tasks);
        org.robolectric.Robolectric.buildActivity(Search.class).setup();
        // Each round runs the queued tasks until the start-up check clears appUpdateCheckPending.
        // A last runAll and idle let any prompt it would show appear before the assertion.
        SearchRig.waitUntil(() -> {
            tasks.runAll();
            return !Utility.appUpdateCheckPending;
        });
        tasks.runAll();
        SearchRig.idle();
        assertFalse(anyShows(update.getString("message")));
    }

    @Test
    public void twoBackPressesExit() throws Exception {
        Search search = SearchRig.start();
        search.onBackPressed();
        assertEquals(search.getString(R.string.backtoexitmsg), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }
}
