package com.galmetra.util;

import static org.junit.Assert.assertEquals;

import com.galmetra.TestServer;
import com.garvolix.nettiauto.MyAlmaPointQuery;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The geo lookup runs the GraphQL point query and stores the city and region. */
@RunWith(RobolectricTestRunner.class)
public class ConsentGeoTest {
    @Before
    public void server() {
        TestServer.base();
        // As SplashScreen does at start: the addresses follow the setting TestServer made.
        new Url(RuntimeEnvironment.getApplication(), Utility.getApiEnvironment(RuntimeEnvironment.getApplication()));
    }

    static JSONObject pointLocation(double lat, double lng) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Url.ALMAGEO_GRAPHQL_ENDPOINT).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("operationName", MyAlmaPointQuery.OPERATION_NAME)
                    .put("variables", new JSONObject().put("mylat", lat).put("mylong", lng))
                    .put("query", MyAlmaPointQuery.Companion.getOPERATION_DOCUMENT()).toString().getBytes("UTF-8"));
        }
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getJSONObject("data").getJSONObject("getPointLocation").getJSONObject("location");
    }

    @Test
    public void lookupStoresCityAndRegion() throws Exception {
        JSONObject expected = pointLocation(60.17, 24.94);

        new AlmaLocationInfo().setGeoAlmaLocationPref("60.17", "24.94");

        assertEquals(expected.getString("city"), Utility.preferences.getString("pref_city", ""));
        assertEquals(expected.getString("state"), Utility.preferences.getString("pref_region", ""));
    }
}
