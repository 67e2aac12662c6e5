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

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the web login page (GetSSLToken) opens with the server's one-time token. */
@RunWith(RobolectricTestRunner.class)
public class AccountWebLoginTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    @Test
    public void newAdOfAnUnverifiedUserOpensTheWebLoginWithAOneTimeToken() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(0));
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        AccountSession.drainTasks();
        while (shadowOf(search).getNextStartedActivity() != null) {
            // what the search screen opens by itself
        }
        Utility.setMobileVerificationRequired(search, true);
        search.findViewById(R.id.btnNewPost).performClick();

        AccountSession.waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent web = shadowOf(search).getNextStartedActivity();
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
