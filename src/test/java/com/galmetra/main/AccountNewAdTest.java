package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The top bar's new ad: the user's draft, or for an unverified user the web login (GetSSLToken). */
@RunWith(RobolectricTestRunner.class)
public class AccountNewAdTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    /** The search screen of a signed-in user, once it has done what it does by itself at start. */
    private static Search signedInSearch() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(0));
        Utility.appUpdateCheckPending = false; // no update prompt over the draft dialog
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        AccountSession.drainTasks();
        while (shadowOf(search).getNextStartedActivity() != null) {
            // what the search screen opens by itself
        }
        return search;
    }

    @Test
    public void newAdOfAVerifiedUserOpensTheUsersDraft() throws Exception {
        Search search = signedInSearch();
        JSONObject draft = new JSONObject().put("status", "sketch");
        new RestClient(Url.adsUrl).postJson(Url.adsUrl, draft);
        search.findViewById(R.id.btnNewPost).performClick();
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_gotoeditpost) != null);
    }

    @Test
    public void newAdOfAnUnverifiedUserOpensTheWebLoginWithAOneTimeToken() throws Exception {
        Search search = signedInSearch();
        Utility.setMobileVerificationRequired(search, true);
        search.findViewById(R.id.btnNewPost).performClick();

        Intent[] started = new Intent[1];
        AccountSession.waitUntil(() -> { // past a consent page that the start may open late
            for (Intent next; started[0] == null && (next = shadowOf(search).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(next.getAction())) started[0] = next;
            return started[0] != null;
        });
        Intent web = started[0];
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        Uri login = web.getData();
        assertTrue(login.toString().startsWith(Url.siteUrl));
        assertEquals(Url.SSL_TOKEN_URL, login.getQueryParameter("returnUrl"));

        RestClient browser = new RestClient(login.toString());
        browser.fetchPreparedGet(0);
        assertNotEquals(401, browser.getResponseCode());
        browser.fetchPreparedGet(0);
        assertEquals(401, browser.getResponseCode());
    }
}
