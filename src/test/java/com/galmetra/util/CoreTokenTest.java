/*
 * Tests access-token handling against the test server. Before each test a new Url for "production"
 * must produce a guest access token and no login token. The tests cover three cases: a refused
 * guest token is replaced and the request retried; a refused user token is refreshed with the
 * refresh token; and refreshAccessToken reports failure for a wrong client secret and for an
 * unknown refresh token. In the last case, with the auth timeout already reached, the login token
 * is also cleared.
 */
package com.galmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galmetra.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** Guest token at the first start, and the refresh of a token the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class CoreTokenTest {
    private Application app;

    /**
     * Runs once, before any test builds Url, so the addresses it sets up are in place from the
     * first request.
     */
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    @Before
    public void guestToken() {
        app = RuntimeEnvironment.getApplication();
        new Url(app, "production");
        // Polls until the guest access token is non-empty, and fails the setup if it never becomes
        // so.
        assertTrue(TestServer.await(() -> Utility.getXAccessToken(app).length() > 0));
        assertEquals("", Utility.getLoginToken(app));
    }

    /** Signs in the first user of the server's seed data, as LoginFragment does. */
    private void logIn() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root to find the seed file.
        JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"))
                .getJSONArray("users").getJSONObject(0);
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("email", user.getString("email"));
        form.put("password", user.getString("password"));
        form.put("client_id", Url.clientId);
        form.put("client_secret", Url.clientSecret);
        // The password grant's answer is stored through the same setters the app uses, so later
        // calls send the user's token.
        JSONObject tokens = new RestClient(Url.tokenUrl).loginPost(app, form);
        Utility.setXAccessToken(app, tokens.getString("access_token"));
        Utility.setRefreshToken(app, tokens.getString("refresh_token"));
        Utility.setUserId(app, user.getString("id"));
    }

    @Test
    public void refusedGuestTokenIsReplacedAndTheRequestRetried() {
        // The server refuses "stale". The presence of "total" proves that fetchJson got a new
        // guest token and retried, and the token no longer being "stale" proves it was stored.
        Utility.setXAccessToken(app, "stale");
        JSONObject answer = Utility.fetchJson(Url.searchCountUrl + "?adType=forsale", null);
        assertTrue(answer.toString(), answer.has("total"));
        assertNotEquals("stale", Utility.getXAccessToken(app));
    }

    @Test
    public void refusedUserTokenIsRefreshedWithTheRefreshToken() throws Exception {
        logIn();
        String refresh = Utility.getRefreshToken(app);
        Utility.setXAccessToken(app, "stale");
        // This address needs the user's token. Passing means there is no invalid_token error, the
        // refresh token was rotated, a login token exists and the auth timeout lies more than a
        // minute ahead.
        JSONObject answer = Utility.fetchJson(Url.internalUserUrl + "?uuid=x", null);
        assertFalse(answer.toString(), "invalid_token".equals(answer.optString("error")));
        assertNotEquals(refresh, Utility.getRefreshToken(app));
        assertTrue(Utility.getLoginToken(app).length() > 0);
        assertTrue(Utility.getAuthTimeOut(app) > System.currentTimeMillis() + 60_000);
    }

    @Test
    public void failedRefreshReportsFailure() throws Exception {
        logIn();
        // Url.clientSecret is static, so it is restored in finally and the later steps and tests
        // see the real secret even if the assertion fails.
        String secret = Url.clientSecret;
        Url.clientSecret = "not-the-secret";
        try {
            assertFalse(Utility.refreshAccessToken());
        } finally {
            Url.clientSecret = secret;
        }
        // An unknown refresh token plus an auth timeout of now means the timeout has passed by the
        // time the refresh is refused.
        Utility.setRefreshToken(app, "unknown");
        Utility.setAuthTimeOut(app, System.currentTimeMillis());
        assertFalse(Utility.refreshAccessToken());
        assertEquals("a refused refresh past the auth timeout ends the session", "", Utility.getLoginToken(app));
    }
}
