/*
 * Checks the "why this ad" dialog from stored consent values through to closing it. The test
 * stores a TC string, purpose consent and non-TCF vendor data, then loads a banner with placement
 * 4711. It calls Utility.showDsaInfo and asserts on the URL loaded into the dialog's WebView,
 * which is built from the ad id, the auction id, the DSA params and the consent data. It checks
 * that this URL answers 200 and that a CloseModal message through the page's JavaScript interface
 * dismisses the dialog.
 */
package com.galmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.appnexus.opensdk.BannerAdView;
import com.galmetra.TestServer;
import com.garvolix.galmetra.R;
import com.ralrevio.AlmaGDPR;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** "Why this ad": the DSA dialog opens the info page for the banner and closes on its message. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDsaTest {
    @Before
    public void server() {
        TestServer.base();
        // As SplashScreen does at start: the addresses follow the setting TestServer made.
        new Url(RuntimeEnvironment.getApplication(), Utility.getApiEnvironment(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void dsaDialogOpensInfoPageAndClosesOnMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These values reappear in the expected URL: purposes "[2]" gives dsaParams=2, vendors 3
        // and 15 (both consent true) give nonTcfVendorConsented=3%2C15 with the comma URL-encoded,
        // and TCSTRING1 ends up as tcString.
        Utility.getPreferences(activity).edit().putString("IABTCF_TCString", "TCSTRING1")
                .putString("IABTCF_currentstate_purposes_consent", "[2]")
                .putString("IABTCF_nontcfdata", "[{\"id\":3,\"consent\":true},{\"id\":15,\"consent\":true}]").commit();
        // As ConsentRulesTest shows, this call also fills the SDK's DSA transparency list, so it
        // must come before the banner loads.
        AlmaGDPR.getUserParameterIDForDSA(activity);
        BannerAdView banner = new BannerAdView(activity);
        banner.setPlacementID("4711");
        banner.loadAd();
        // Runs the main-looper tasks queued by loadAd before the dialog is built; the assertion
        // below reads the auction id from the banner's response info.
        shadowOf(Looper.getMainLooper()).idle();

        Utility.showDsaInfo(activity, banner);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webviewDSA);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the start and the end are fixed, because the auction id in the middle comes from
        // the banner's response.
        assertTrue(url, url.startsWith(Url.dsaUrl + "adId=4711&auctionId=" + banner.getAdResponseInfo().getAuctionId()));
        assertTrue(url, url.endsWith("&advertiser=null&publisher=null&dsaParams=2&isNative=true&appId=YOUR_APP_ID"
                + "&nonTcfVendorConsented=3%2C15&tcString=TCSTRING1"));
        // Opens a real connection to the loaded address, so the page has to exist on the server
        // and not merely be well formed.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        ((Utility.WebAppInterface) shadowOf(web).getJavascriptInterface("AppBannerAdDsaAlmaModalHandler"))
                .postMessage("{\"type\":\"CloseModal\"}");
        // The dialog must be dismissed as a direct result of the CloseModal message, without any
        // looper idling in between.
        assertFalse(dialog.isShowing());
    }
}
