/*
 * Checks AlmaGDPR's consent queries against the four stored currentstate strings and
 * IABTCF_nontcfdata. With nothing stored, both checks are false and the DSA list is empty. The
 * Welredor check turns with custom purposes alone ([1] versus []), and the purpose check is true
 * for purposes [1,2,3,4] but false for [1,3,4]. The DSA ids follow a fixed order and are also
 * handed to the ad SDK, and the non-TCF vendor list keeps only entries with consent true.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.appnexus.opensdk.ANDSASettings;
import com.galmetra.util.Utility;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The consent queries answer from the stored consent state. */
@RunWith(RobolectricTestRunner.class)
public class ConsentRulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = Utility.getPreferences(context);

    /**
     * Commits all four strings together so the queries that follow read them at once.
     */
    void store(String purposes, String vendors, String special, String custom) {
        prefs.edit().putString("IABTCF_currentstate_purposes_consent", purposes)
                .putString("IABTCF_currentstate_whiteListVendors_consent", vendors)
                .putString("IABTCF_currentstate_specialFeatures", special)
                .putString("IABTCF_currentstate_customPurposes_consent", custom).commit();
    }

    @Test
    public void queriesAnswerFromStoredState() {
        // Nothing stored: no consent.
        assertFalse(AlmaGDPR.hasWelredorConsent(context));
        assertFalse(AlmaGDPR.hasPurposeConsent(context));
        assertEquals(new ArrayList<Integer>(), AlmaGDPR.getUserParameterIDForDSA(context));

        store("[1,3,4]", "[361]", "[2]", "[1]");
        assertTrue(AlmaGDPR.hasWelredorConsent(context));
        assertFalse(AlmaGDPR.hasPurposeConsent(context));
        // Only the custom purposes differ from the previous store, so custom purpose 1 is what the
        // Welredor check turned on.
        store("[1,3,4]", "[361]", "[2]", "[]");
        assertFalse(AlmaGDPR.hasWelredorConsent(context));

        store("[1,2,3,4]", "[]", "[1]", "[]");
        assertTrue(AlmaGDPR.hasPurposeConsent(context));
        // DSA ids follow the checks: purpose 2 gives 2, purpose 4 gives 1, special feature 1 gives 3.
        assertEquals(Arrays.asList(2, 1, 3), AlmaGDPR.getUserParameterIDForDSA(context));
        // The same ids appear in the SDK's first transparency entry, so the query also hands them
        // to the ad SDK.
        assertEquals(Arrays.asList(2, 1, 3), ANDSASettings.getTransparencyList().get(0).getDSAParams());

        prefs.edit().putString("IABTCF_nontcfdata", "[{\"id\":3,\"consent\":true},{\"id\":15,\"consent\":false},{\"id\":27}]").commit();
        // Vendor 15 consents false and 27 has no consent field, so only 3 remains.
        assertEquals(Arrays.asList(3), AlmaGDPR.nonTCFVendorsList(prefs, new TypeToken<ArrayList<Integer>>() {}.getType()));
    }
}
