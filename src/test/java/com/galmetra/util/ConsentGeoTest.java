/*
 * Checks that a pending location becomes a stored city and region, and that a later results page's
 * tracking event carries them. The test first asks the GraphQL endpoint itself for the point at
 * 60.17, 24.94 to learn the expected values. It then stores audience consent, feeds a GPS fix with
 * the same coordinates into GPSTracker and starts Search. Next it clicks the count button, starts
 * the SearchResult it opens, and polls the server's recorded events for the current user until one
 * arrives. post serves both the point query and the event poll.
 */
package com.galmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galmetra.TestServer;
import com.galmetra.main.MyApplication;
import com.galmetra.main.Search;
import com.galmetra.main.SearchResult;
import com.garvolix.galmetra.R;
import com.garvolix.nettiauto.MyAlmaPointQuery;
import com.pelveria.ConsentStartTest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Geo lookup: Search's resume with a pending location runs the GraphQL point query; results pages then carry the place. */
@RunWith(RobolectricTestRunner.class)
public class ConsentGeoTest {
    /**
     * Sends the request with X-Workspace-Id "test". A null body leaves output off, so
     * HttpURLConnection sends a GET, while a JSON body turns the request into a POST. Returns the
     * response body decoded as UTF-8; on an error status, getInputStream throws an IOException
     * that reaches the caller.
     */
    static String post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-Workspace-Id", "test");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void resumeWithPendingLocationStoresPlaceThatPageTrackingCarries() throws Exception {
        TestServer.base();
        // The expected place comes from the same endpoint and operation document the app uses,
        // read from data.getPointLocation.location, so no place names are hard-coded.
        JSONObject expected = new JSONObject(post(Url.ALMAGEO_GRAPHQL_ENDPOINT, new JSONObject()
                .put("operationName", MyAlmaPointQuery.OPERATION_NAME)
                .put("variables", new JSONObject().put("mylat", 60.17).put("mylong", 24.94))
                .put("query", MyAlmaPointQuery.Companion.getOPERATION_DOCUMENT())))
                .getJSONObject("data").getJSONObject("getPointLocation").getJSONObject("location");
        // Consent to the audience SDK, as CMPWebView stores it, so that results pages are tracked.
        Utility.getPreferences(MyApplication.getInstance()).edit()
                .putString("IABTCF_currentstate_purposes_consent", "[1,3,4]")
                .putString("IABTCF_currentstate_whiteListVendors_consent", "[361]")
                .putString("IABTCF_currentstate_specialFeatures", "[2]")
                .putString("IABTCF_currentstate_customPurposes_consent", "[1]").commit();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        // The fix uses the query's coordinates; the finally below clears the static
        // pending-location fields whether or not building Search throws, so no later test sees
        // them.
        new GPSTracker(MyApplication.getInstance(), MyApplication.getInstance()).onLocationChanged(fix);
        Search search;
        try {
            search = Robolectric.buildActivity(Search.class).setup().get();
        } finally {
            Utility.pendingLocation = null;
            Utility.pendingLocationValue = null;
        }
        // The lookup's city and state must land in pref_city and pref_region.
        assertEquals(expected.getString("city"), Utility.preferences.getString("pref_city", ""));
        assertEquals(expected.getString("state"), Utility.preferences.getString("pref_region", ""));

        // The click makes Search start SearchResult; ConsentStartTest.started waits for that
        // Intent and discards other started activities.
        search.findViewById(R.id.btncount).performClick();
        Intent results = ConsentStartTest.started(SearchResult.class);
        Robolectric.buildActivity(SearchResult.class, results).setup();
        // TestServer.base() returns the server's base address here, and since=0 asks for the
        // user's events from the start.
        String events = TestServer.base() + "sdk/users/" + MyApplication.getInstance().getWelredor().currentUserId() + "/events?since=0";
        // A one-element array lets the lambda hand its result out, because locals captured by a
        // lambda must be effectively final.
        JSONObject[] universal = new JSONObject[1];
        // An empty array means no event yet, so the poll keeps going. The first event's properties
        // is a JSON string that is parsed again to reach universal. Checked exceptions are
        // rethrown unchecked because the lambda cannot throw them.
        assertTrue(TestServer.await(() -> {
            try {
                JSONArray sent = new JSONArray(post(events, null));
                if (sent.length() == 0) return false;
                universal[0] = new JSONObject(sent.getJSONObject(0).getString("properties")).getJSONObject("universal");
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        assertEquals(expected.getString("city"), universal[0].getString("locationApproximationCity"));
        assertEquals(expected.getString("state"), universal[0].getString("locationApproximationRegion"));
    }
}
