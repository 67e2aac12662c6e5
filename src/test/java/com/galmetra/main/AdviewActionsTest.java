/*
 * Robolectric tests of the ad view's action buttons on CarPager pages loaded through
 * AdviewTesting, checked against the test server. Favourite, call, share, map and dealer-ads taps
 * are followed by reading the started intents and polling server state: the favourite flag, event
 * counters and the dealer's ad count. countAfterApp reads a counter only after the app's own
 * counter request has run. listed counts result rows so they can be compared with the server's
 * total.
 */
package com.galmetra.main;

import static com.galmetra.main.AdviewTesting.page;
import static com.galmetra.main.AdviewTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Calling and sharing reach the server's counters; the map and the dealer's other ads. */
@RunWith(RobolectricTestRunner.class)
public class AdviewActionsTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    /** The server's count of this event for this ad after one more hit (the app's counter runs first). */
    private static int countAfterApp(String event, String adId) throws Exception {
        // Submits a no-op to AsyncTask's serial executor and waits up to 10 seconds for it to run.
        // Tasks on that executor run one at a time in order, so tasks queued earlier, such as the
        // app's counter hit, have finished by then.
        CountDownLatch sent = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // The expected value of 2 is the app's hit plus this helper's one more hit, per its
        // comment, so each event counter is expected to start at zero for the ad.
        String url = Url.counterUrl + event + "&id=" + adId;
        RestClient client = new RestClient(url);
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody()).getInt("count");
    }

    /** The result rows that are ads of the search, not banners or the fast lane's repeats. */
    private static int listed(SearchResult list) {
        // Banner slots and fast-lane repeats are left out, so the count can equal the server's
        // total for the search.
        int n = 0;
        for (BoatObjBean boat : list.boatList)
            if (!boat.isAdSlot() && !boat.isFastLane()) n++;
        return n;
    }

    @Test
    public void favouriteStarAsksAGuestToLogInAndMarksAndUnmarksForAUser() throws Exception {
        // A static flag cleared before the guest tap, which should show a WelcomeFragment under
        // the tag "dialog".
        com.galmetra.util.Utility.welcomeDialogShown = false;
        CarPager guestPage = page("1010");
        guestPage.getView().findViewById(R.id.ivFavourite).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(guestPage.getParentFragmentManager().findFragmentByTag("dialog") instanceof com.garnoro.WelcomeFragment);

        AdviewTesting.signIn("liisa");
        CarPager page = page("1010");
        page.getView().findViewById(R.id.ivFavourite).performClick();
        // Each tap toggles the favourite; the server flag is polled until it flips, then the
        // page's own model is checked.
        AdviewTesting.waitUntil(() -> AdviewTesting.ad("1010").getBoolean("isMyFavorite"));
        assertTrue(page.boat.isFavourite());
        page.getView().findViewById(R.id.ivFavourite).performClick();
        AdviewTesting.waitUntil(() -> !AdviewTesting.ad("1010").getBoolean("isMyFavorite"));
    }

    @Test
    public void callAndShareReachTheirCounters() throws Exception {
        CarPager page = page("1003");
        JSONObject seller = AdviewTesting.ad("1003").getJSONObject("adContactInfo");
        Intent call = tap(page, R.id.btnCall);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + seller.getString("mobile"), call.getDataString());
        assertEquals(2, countAfterApp("vif-phone-android", "1003"));

        tap(page, R.id.btnShare);
        // The share dialog's link button starts a chooser that wraps an intent whose text is the
        // ad's URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareLink).performClick();
        Intent share = org.robolectric.Shadows.shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(page.boat.getAdUrl(), ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, countAfterApp("send-link-to-friend-android", "1003"));
    }

    @Test
    public void mapShowsTheDealersPlaceAndTheDealersOtherAdsOpenAsAResultList() throws Exception {
        CarPager page = page("1008");
        JSONObject ad = AdviewTesting.ad("1008");
        Intent map = tap(page, R.id.btnMap);
        assertEquals(SearchMap.class.getName(), map.getComponent().getClassName());
        assertEquals(ad.getJSONObject("adContactInfo").getString("mapAddress"), map.getStringExtra("mapAddress"));
        assertEquals(ad.getJSONObject("adContactInfo").getString("userName"), map.getStringExtra("mapcname"));
        // The map gets "N" when the ad shows its exact location and "Y" otherwise.
        assertEquals(ad.getBoolean("showExactLocation") ? "N" : "Y", map.getStringExtra("mapcircle"));

        Intent others = tap(page, R.id.btnDealerAds);
        assertEquals(SearchResult.class.getName(), others.getComponent().getClassName());
        assertEquals("CarPager", others.getStringExtra("classname"));
        // The dealer-ads intent carries the ad owner's uuid inside the search_url JSON.
        assertEquals(ad.getString("uuid"), new JSONObject(others.getStringExtra("search_url")).getString("uuid"));
        assertEquals(ad.getJSONObject("adContactInfo").getString("userName"), others.getStringExtra("slrDlrNm"));

        SearchResult list = Robolectric.buildActivity(SearchResult.class, others).setup().get();
        // The server's total for that uuid; the wait ends once the list holds that many real ads.
        // The uuid check below skips banner rows only.
        String count = Url.searchCountUrl + "?uuid=" + ad.getString("uuid");
        RestClient client = new RestClient(count);
        client.fetchPreparedGet(0);
        int dealersAds = new JSONObject(client.getResponseBody()).getInt("total");
        AdviewTesting.waitUntil(() -> listed(list) == dealersAds);
        for (BoatObjBean boat : list.boatList)
            if (!boat.isAdSlot()) assertEquals(ad.getString("uuid"), boat.getUuid());
    }
}
