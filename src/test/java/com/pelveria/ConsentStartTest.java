/*
 * Tests consent at startup and its reuse. Starting Search makes the app open CMPWebView with a
 * share URL. The test feeds a save message built from that page into CMPWebView's JavaScript
 * bridge, then checks the stored IAB strings, the ad and analytics SDK settings, the login toggles
 * and that the activity finishes. A second start must restore settings that the test has switched
 * to denied, and a missing config must make analytics opt out. The static helpers are shared:
 * ConsentGeoTest uses started.
 */
package com.pelveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.appnexus.opensdk.ANGDPRSettings;
import com.appnexus.opensdk.SDKSettings;
import com.galmetra.TestServer;
import com.galmetra.main.MyApplication;
import com.galmetra.main.Search;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consent at start: Search's start asks the stand-in consent config (GetCMPData); saving in CMPWebView. */
@RunWith(RobolectricTestRunner.class)
public class ConsentStartTest {
    /**
     * The message the consent page's save() hands the app when everything is accepted, with the
     * page's own TC string format and version. Its nontcfdata disagrees with currentstate on
     * purpose: the app must take the non-TCF consent from currentstate on save and on restart.
     */
    static String saveMessage(String pageUrl) throws Exception {
        // The \A delimiter makes the Scanner's single token the whole page.
        String page = new Scanner(new URL(pageUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Captures the text after var VERSION=, with or without a quote, up to the next quote or
        // comma: var VERSION="3" and var VERSION=3, both give 3.
        Matcher version = Pattern.compile("var VERSION=\"?([^\",]*)").matcher(page);
        assertTrue(version.find());
        String choices = "{\"p\":[1,2,3,4,5,6,7,8,9,10,11],\"sf\":[1,2],\"v\":[361,394,755],\"n\":[1,3],\"c\":[1]}";
        // The TC string is "GS", the page's version, a dot, and the choices JSON in URL-safe
        // Base64 without padding.
        String tc = "GS" + version.group(1) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(choices.getBytes("UTF-8"));
        // Every purpose 1 to 11 is true in currentstate, which is why the test expects
        // "[1,2,3,4,5,6,7,8,9,10,11]" to be stored; non-TCF vendors 1 and 3 consent and 27 does
        // not.
        return "{\"type\":\"save\",\"nontcfdata\":\"[]\","
                + "\"inAppTCData\":{\"tcString\":\"" + tc + "\",\"purpose\":{\"consents\":\"11111111111\"}},"
                + "\"currentstate\":{\"purposes\":{\"consent\":{\"1\":true,\"2\":true,\"3\":true,\"4\":true,\"5\":true,"
                + "\"6\":true,\"7\":true,\"8\":true,\"9\":true,\"10\":true,\"11\":true}},"
                + "\"nonTCFVendors\":[{\"id\":1,\"consent\":true},{\"id\":3,\"consent\":true},{\"id\":27,\"consent\":false}],"
                + "\"whiteListVendors\":{\"consent\":{\"361\":true,\"394\":true,\"755\":true}},"
                + "\"specialFeatures\":{\"1\":true,\"2\":true},\"customPurposes\":{\"consent\":{\"1\":true}}}}";
    }

    /** Starts Search as the app does; its start asks the consent config. */
    static Search startSearch() {
        return Robolectric.buildActivity(Search.class).setup().get();
    }

    /** The next activity the app starts of the given class, skipping others; waits for it. */
    public static Intent started(Class<?> type) {
        // Drains every started activity recorded so far and keeps the last one matching type.
        // Non-matching Intents are consumed, so a later call will not see them.
        Intent[] found = new Intent[1];
        TestServer.await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (new ComponentName(RuntimeEnvironment.getApplication(), type).equals(i.getComponent())) found[0] = i;
            return found[0] != null;
        });
        // Fails here if the wait ended without a match, instead of returning null to the caller.
        assertNotNull(type.getSimpleName() + " started", found[0]);
        return found[0];
    }

    @Before
    public void setUp() {
        TestServer.base();
    }

    @Test
    public void startOpensConsentPageSavingAppliesItAndNextStartReappliesIt() throws Exception {
        startSearch();
        Intent opened = started(CMPWebView.class);
        CMPWebView cmp = Robolectric.buildActivity(CMPWebView.class, opened).setup().get();
        WebView web = cmp.findViewById(R.id.web_viewer);
        // The consent page must be loaded from exactly the address handed over in the shareurl
        // extra.
        assertEquals(opened.getStringExtra("shareurl"), shadowOf(web).getLastLoadedUrl());

        String save = saveMessage(opened.getStringExtra("shareurl"));
        // Calls the bridge directly, as the page's save() would.
        cmp.new WebAppInterface(cmp).getValueFromWebView(save);

        SharedPreferences prefs = Utility.getPreferences(cmp);
        String tc = new JSONObject(save).getJSONObject("inAppTCData").getString("tcString");
        assertEquals(tc, prefs.getString("IABTCF_TCString", ""));
        assertEquals("[1,2,3,4,5,6,7,8,9,10,11]", prefs.getString("IABTCF_currentstate_purposes_consent", ""));
        // The stored value is the saved message unchanged, character for character.
        assertEquals(save, cmp.new WebAppInterface(cmp).getValueFromStorage());
        // With full consent the AppNexus consent string is the TC string and tracking is on in
        // every SDK checked. Facebook login is enabled and Apple login is not, and the activity
        // closes.
        assertEquals(tc, ANGDPRSettings.getConsentString(cmp));
        assertFalse(MyApplication.getInstance().getUserReport().isAnonymousTracking());
        assertFalse(SDKSettings.getDoNotTrack());
        assertFalse(GoogleAnalytics.getInstance(cmp).getAppOptOut());
        assertTrue(Utility.isFacebookLoginEnabled(cmp));
        assertFalse(Utility.isAppleLoginEnabled(cmp));
        assertTrue(cmp.isFinishing());

        // The next start: the config finds the stored consent current (CONSENT_OK) and re-applies it.
        MyApplication.getInstance().getUserReport().setAnonymousTracking(true);
        // Each setting is switched to its denied state, so the wait below can pass only if the
        // second start re-applies the stored consent.
        SDKSettings.setDoNotTrack(true);
        GoogleAnalytics.getInstance(cmp).setAppOptOut(true);
        Utility.setGoogleLoginEnabled(cmp, false);
        startSearch();
        assertTrue(TestServer.await(() -> !MyApplication.getInstance().getUserReport().isAnonymousTracking()
                && !SDKSettings.getDoNotTrack() && !GoogleAnalytics.getInstance(cmp).getAppOptOut()
                && Utility.isGoogleLoginEnabled(cmp)));
    }

    @Test
    public void failedAnswerDeniesAnalytics() {
        // Opt-out starts false, so a true value afterwards can only come from the failed config
        // answer.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setAppOptOut(false);
        String config = Url.initConfigUrl;
        // Points the config request at an address with no config; the static is restored in
        // finally.
        Url.initConfigUrl = TestServer.base() + "cmp/no-such-config";
        try {
            startSearch();
            assertTrue(TestServer.await(() -> GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getAppOptOut()));
        } finally {
            Url.initConfigUrl = config;
        }
    }
}
