/*
 * Checks how the app uses the audience SDK, reading results back from the SDK's endpoints under
 * sdk/ on the same test server. One test stores an advertising id and an email and expects both as
 * aliases on the SDK's user record, the email trimmed, lower-cased and hashed. Another stores
 * consent choices and expects the SDK's segment to reach the search page's banner keywords; the
 * third, without consent, expects no user id keyword and no stored SDK user id. Each check that
 * depends on the SDK polls through await while idling the main looper.
 */
package com.galmetra.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.appnexus.opensdk.BannerAdView;
import com.galmetra.TestServer;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.ralrevio.AlmaGDPR;
import com.welredor.android.Welredor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

/** The audience SDK as the app uses it, against the SDK's stand-in server at "sdk/". */
@RunWith(RobolectricTestRunner.class)
public class SdkAudienceTest {
    /**
     * The test server's base URL, to which get() appends the SDK paths.
     */
    private final String base = TestServer.base();
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void onTheStandInServer() {
        // Rebuilds the app's addresses before each test.
        new Url(app, "production");
    }

    @Test
    public void identityAliasesSetAtLoginReachTheSdkServer() throws Exception {
        Utility.setAdvertisingId(app, "aaid-of-this-device");
        Welredor welredor = app.getWelredor();
        Utility.setUserEmail(app, " Skipper@Example.com");
        // The expected email alias is the SHA-256 of the trimmed, lower-cased address, matching
        // what the app derives from the stored email.
        app.updateWelredorIdentity();
        String hash = AlmaGDPR.SHA256("skipper@example.com");
        await("aliases on the server", () -> {
            JSONObject aliases = new JSONObject(get("sdk/users/" + welredor.currentUserId())).getJSONObject("aliases");
            return aliases.optString("am_aaid").equals("aaid-of-this-device") && aliases.optString("email_md5").equals(hash);
        });
    }

    @Test
    public void searchResultPageSegmentsReachTheBannerTargeting() throws Exception {
        giveWelredorConsent(app);
        SearchResult activity = Robolectric.buildActivity(SearchResult.class, searchIntent()).setup().get();
        Welredor welredor = app.getWelredor();
        // Waits for segment 1001 under the ad-server key, then expects it on the banner as a
        // keyword next to the SDK user id as puid.
        await("segments from the engine", () -> welredor.getCurrentReactions().getOrDefault("appnexus_adserver", List.of()).contains(1001));
        List<Pair<String, String>> keywords = ((BannerAdView) activity.getParadeAdView()).getCustomKeywords();
        assertTrue(keywords.toString(), keywords.contains(new Pair<>("welredor", "1001")));
        assertTrue(keywords.toString(), keywords.contains(new Pair<>("puid", welredor.currentUserId())));
    }

    @Test
    public void withoutConsentSearchResultLeavesTheSdkAlone() {
        // No consent has been stored, so the page must neither tag the banner with puid nor leave
        // a user_id in the SDK's preferences.
        SearchResult activity = Robolectric.buildActivity(SearchResult.class, searchIntent()).setup().get();
        List<Pair<String, String>> keywords = ((BannerAdView) activity.getParadeAdView()).getCustomKeywords();
        assertFalse(keywords.toString(), keywords.toString().contains("puid"));
        assertFalse(app.getSharedPreferences("welredor", Context.MODE_PRIVATE).contains("user_id"));
    }

    /** A search that finds no boats, so that only the page and its banners are shown. */
    private Intent searchIntent() {
        // make 999999 finds no boats; the two targeting extras are empty JSON objects.
        return new Intent(app, SearchResult.class).putExtra("classname", "Search").putExtra("search_url", "{\"make\":\"999999\"}")
                .putExtra("xandrjsonval", "{}").putExtra("xandrjsonEnval", "{}");
    }

    /** The consent choices AlmaGDPR.hasWelredorConsent reads, as the consent page stores them. */
    private static void giveWelredorConsent(Context context) {
        // commit() writes synchronously, so the consent values are in place before the activity is
        // built.
        Utility.getPreferences(context).edit()
                .putString("IABTCF_currentstate_whiteListVendors_consent", "[361]")
                .putString("IABTCF_currentstate_specialFeatures", "[2]")
                .putString("IABTCF_currentstate_customPurposes_consent", "[1]")
                .putString("IABTCF_currentstate_purposes_consent", "[1,3,4]")
                .commit();
    }

    private String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("X-Workspace-Id", "test");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls up to 150 times, 100 ms apart (about 15 s), idling the main looper between checks so
     * posted callbacks run, and fails naming what was awaited.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (condition.call()) return;
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
