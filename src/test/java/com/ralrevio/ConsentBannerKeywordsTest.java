/*
 * Checks CustomXandr.setXandrAdCustomKeyFromObj, which turns a criteria JSON into custom keywords
 * on a BannerAdView; keywords flattens them into "key=value" strings in the banner's order.
 * Without stored purpose consent only _CT keys appear. After purposes [2,3] are stored, each
 * keyword is followed by its _RE twin.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import com.appnexus.opensdk.BannerAdView;
import com.galmetra.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search criteria become AppNexus keywords, with the _RE twins only under purpose consent. */
@RunWith(RobolectricTestRunner.class)
public class ConsentBannerKeywordsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new banner for each call keeps keywords from earlier calls out of the list.
     */
    List<String> keywords(String criteria) throws Exception {
        BannerAdView banner = new BannerAdView(context);
        List<String> out = new ArrayList<>();
        for (Pair<String, String> k : CustomXandr.setXandrAdCustomKeyFromObj(new JSONObject(criteria), banner).getCustomKeywords()) {
            out.add(k.first + "=" + k.second);
        }
        return out;
    }

    @Test
    public void criteriaBecomeKeywordsAndBuckets() throws Exception {
        String criteria = "{\"make\":[\"Buster\",\"Yamarin\"],\"priceFrom\":5000,\"priceTo\":50000,"
                + "\"yearFrom\":2012,\"yearTo\":2015}";
        // Beyond the direct keys, the price range 5000 to 50000 yields three basePrice buckets,
        // 1-9999, 10000-29999 and 30000-99999, while the years 2012 to 2015 yield productionDate
        // entries only for 2014 and 2015.
        assertEquals(List.of("nv_app_vehicleBrand_CT=Buster", "nv_app_vehicleBrand_CT=Yamarin",
                "nv_app_priceMin_CT=5000", "nv_app_priceMax_CT=50000",
                "nv_app_productionDateMin_CT=2012", "nv_app_productionDateMax_CT=2015",
                "nv_app_basePrice_CT=1-9999", "nv_app_basePrice_CT=10000-29999", "nv_app_basePrice_CT=30000-99999",
                "nv_app_productionDate_CT=2014", "nv_app_productionDate_CT=2015"), keywords(criteria));

        // Consent is written to the same preferences the keyword code reads. With it, the 2000000
        // to 3000000 range gives the single bucket 1000000-max, and each key appears in both
        // forms.
        Utility.getPreferences(context).edit().putString("IABTCF_currentstate_purposes_consent", "[2,3]").commit();
        assertEquals(List.of("nv_app_adType_CT=1", "nv_app_adType_RE=1",
                "nv_app_priceMin_CT=2000000", "nv_app_priceMin_RE=2000000",
                "nv_app_priceMax_CT=3000000", "nv_app_priceMax_RE=3000000",
                "nv_app_basePrice_CT=1000000-max", "nv_app_basePrice_RE=1000000-max"),
                keywords("{\"adType\":1,\"priceFrom\":2000000,\"priceTo\":3000000}"));
    }
}
