package com.galmetra.main;

import static org.junit.Assert.assertTrue;

import com.galmetra.util.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Help for the ad page tests: waiting for the app's background work, and the stand-in's answers. */
final class AdviewTesting {
    private AdviewTesting() {
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until done holds (the app's tasks run on background threads), at most ~10 s. */
    static void waitUntil(Check done) throws Exception {
        for (int i = 0; i < 1000 && !done.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.holds());
    }

    /** The stand-in's ad as its search answers it. */
    static JSONObject ad(String id) throws Exception {
        String url = com.galmetra.util.Url.searchUrl + "?identificationList=" + id;
        return new JSONArray(new RestClient(url).getJsonArrayText(url)).getJSONObject(0);
    }
}
