package com.pelveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.appnexus.opensdk.ANGDPRSettings;
import com.appnexus.opensdk.SDKSettings;
import com.galmetra.TestServer;
import com.galmetra.main.MyApplication;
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

/** Consent at start: GetCMPData against the stand-in consent config, and saving in CMPWebView. */
@RunWith(RobolectricTestRunner.class)
public class ConsentStartTest {
    /**
     * The message the consent page's save() hands the app when everything is accepted, with the
     * page's own TC string format and version. Its nontcfdata disagrees with currentstate on
     * purpose: the app must take the non-TCF consent from currentstate on save and on restart.
     */
    static String saveMessage(String pageUrl) throws Exception {
        String page = new Scanner(new URL(pageUrl).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher version = Pattern.compile("var VERSION=\"?([^\",]*)").matcher(page);
        assertTrue(version.find());
        String choices = "{\"p\":[1,2,3,4,5,6,7,8,9,10,11],\"sf\":[1,2],\"v\":[361,394,755],\"n\":[1,3],\"c\":[1]}";
        String tc = "GS" + version.group(1) + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(choices.getBytes("UTF-8"));
        return "{\"type\":\"save\",\"nontcfdata\":\"[]\","
                + "\"inAppTCData\":{\"tcString\":\"" + tc + "\",\"purpose\":{\"consents\":\"11111111111\"}},"
                + "\"currentstate\":{\"purposes\":{\"consent\":{\"1\":true,\"2\":true,\"3\":true,\"4\":true,\"5\":true,"
                + "\"6\":true,\"7\":true,\"8\":true,\"9\":true,\"10\":true,\"11\":true}},"
                + "\"nonTCFVendors\":[{\"id\":1,\"consent\":true},{\"id\":3,\"consent\":true},{\"id\":27,\"consent\":false}],"
                + "\"whiteListVendors\":{\"consent\":{\"361\":true,\"394\":true,\"755\":true}},"
                + "\"specialFeatures\":{\"1\":true,\"2\":true},\"customPurposes\":{\"consent\":{\"1\":true}}}}";
    }

    Activity host;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        TestServer.base();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // As SplashScreen does at start: the addresses follow the setting TestServer made.
        new Url(host, Utility.getApiEnvironment(host));
        prefs = Utility.getPreferences(host);
        prefs.edit().clear().commit();
    }

    void askConfig() throws Exception {
        new GetCMPData(host).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
    }

    @Test
    public void displayCmpOpensConsentPageAndSavingStoresAndApplies() throws Exception {
        askConfig();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CMPWebView.class.getName(), started.getComponent().getClassName());
        CMPWebView cmp = Robolectric.buildActivity(CMPWebView.class, started).setup().get();
        WebView web = cmp.findViewById(R.id.web_viewer);
        assertEquals(started.getStringExtra("shareurl"), shadowOf(web).getLastLoadedUrl());

        String save = saveMessage(started.getStringExtra("shareurl"));
        cmp.new WebAppInterface(cmp).getValueFromWebView(save);

        String tc = new JSONObject(save).getJSONObject("inAppTCData").getString("tcString");
        assertEquals(tc, prefs.getString("IABTCF_TCString", ""));
        assertEquals("[1,2,3,4,5,6,7,8,9,10,11]", prefs.getString("IABTCF_currentstate_purposes_consent", ""));
        assertEquals(save, cmp.new WebAppInterface(cmp).getValueFromStorage());
        assertEquals(tc, ANGDPRSettings.getConsentString(cmp));
        assertFalse(MyApplication.getInstance().getUserReport().isAnonymousTracking());
        assertFalse(SDKSettings.getDoNotTrack());
        assertFalse(GoogleAnalytics.getInstance(cmp).getAppOptOut());
        assertTrue(Utility.isFacebookLoginEnabled(cmp));
        assertFalse(Utility.isAppleLoginEnabled(cmp));
        assertTrue(cmp.isFinishing());
    }

    @Test
    public void consentOkReappliesStoredConsent() throws Exception {
        askConfig();
        Intent started = shadowOf(host).getNextStartedActivity();
        CMPWebView cmp = Robolectric.buildActivity(CMPWebView.class, started).setup().get();
        cmp.new WebAppInterface(cmp).getValueFromWebView(saveMessage(started.getStringExtra("shareurl")));
        MyApplication.getInstance().getUserReport().setAnonymousTracking(true);
        SDKSettings.setDoNotTrack(true);
        GoogleAnalytics.getInstance(host).setAppOptOut(true);
        Utility.setGoogleLoginEnabled(host, false);

        askConfig();

        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertFalse(MyApplication.getInstance().getUserReport().isAnonymousTracking());
        assertFalse(SDKSettings.getDoNotTrack());
        assertFalse(GoogleAnalytics.getInstance(host).getAppOptOut());
        assertTrue(Utility.isGoogleLoginEnabled(host));
    }

    @Test
    public void failedAnswerDeniesAnalytics() throws Exception {
        GoogleAnalytics.getInstance(host).setAppOptOut(false);
        String config = Url.initConfigUrl;
        Url.initConfigUrl = TestServer.base() + "cmp/no-such-config";
        try {
            askConfig();
        } finally {
            Url.initConfigUrl = config;
        }
        assertTrue(GoogleAnalytics.getInstance(host).getAppOptOut());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }
}
