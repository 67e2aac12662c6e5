/*
 * Opens one ad in CarAdviewSingle by three routes and checks what it shows against the ad that
 * AdviewTesting.ad reads back. The routes are an id typed into Search's id dialog, a view link
 * handed to Search, and an id passed straight in the intent. An unknown id must end in a no-data
 * toast and a finishing activity. One test parses an ad without its twoEngine field and checks
 * that the engine make and power still fill.
 */
package com.galmetra.main;

import static com.galmetra.main.AdviewTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullBoatObj;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One ad opened by its id, from Search's id dialog or a link; an unknown id closes. */
@RunWith(RobolectricTestRunner.class)
public class AdviewSingleTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    private static CarAdviewSingle open(Intent intent) {
        return Robolectric.buildActivity(CarAdviewSingle.class, intent).setup().get();
    }

    /**
     * The fragment in carframe appears only after the ad loads in the background. Title and seller
     * need only start with the expected text, while the description must match exactly.
     */
    private static void assertShowsAd(CarAdviewSingle single, String id) throws Exception {
        JSONObject ad = AdviewTesting.ad(id);
        waitUntil(() -> single.getSupportFragmentManager().findFragmentById(R.id.carframe) != null);
        CarPager page = (CarPager) single.getSupportFragmentManager().findFragmentById(R.id.carframe);
        String title = ((TextView) page.getView().findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith(ad.getJSONObject("make").getString("name") + " " + ad.getString("model")));
        assertEquals(ad.getString("description"), ((TextView) page.getView().findViewById(R.id.tvDescription)).getText().toString());
        String seller = ((TextView) page.getView().findViewById(R.id.tvSeller)).getText().toString();
        assertTrue(seller, seller.startsWith(ad.getJSONObject("adContactInfo").getString("userName")));
    }

    @Test
    public void searchIdDialogOpensTheAd() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        search.findViewById(R.id.searchid).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSearchId)).setText("1001");
        // Confirming the dialog is what makes Search start the ad screen for the typed id.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok).performClick();
        Intent next = SearchRig.nextStarted(search); // past the consent page that GetCMPData may start late
        assertEquals(CarAdviewSingle.class.getName(), next.getComponent().getClassName());
        assertShowsAd(open(next), "1001");
    }

    @Test
    public void linkOpensTheAd() throws Exception {
        // Search gets a view intent whose last path segment is the ad id, and it must pass that ad
        // on to CarAdviewSingle.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.galmetra.example/ilmoitus/1002"));
        Search search = Robolectric.buildActivity(Search.class, link).setup().get();
        Intent next = SearchRig.nextStarted(search); // past the consent page that GetCMPData may start late
        assertEquals(CarAdviewSingle.class.getName(), next.getComponent().getClassName());
        assertShowsAd(open(next), "1002");
    }

    @Test
    public void anEngineWithoutTheTwoEngineFlagKeepsTheFieldsAfterIt() throws Exception {
        JSONObject ad = AdviewTesting.ad("1001");
        // With the flag gone, the parser must still read the engine fields that follow it.
        ad.remove("twoEngine");
        BoatObjBean boat = new FullBoatObj().parseBoat(ad);
        assertEquals(ad.getJSONObject("engineMake").getString("name"), boat.getEngineMake());
        // Power is expected as the integer with " Hv" appended; for example, engPower 150 must
        // give "150 Hv".
        assertEquals(ad.getInt("engPower") + " Hv", boat.getEnginePower());
    }

    @Test
    public void unknownIdSaysNoDataAndCloses() throws Exception {
        // An id with no ad behind it: the activity must finish by itself and toast the nodatafound
        // string.
        CarAdviewSingle single = open(new Intent().putExtra("fullAdId", "999999"));
        waitUntil(single::isFinishing);
        assertEquals(single.getString(R.string.nodatafound), ShadowToast.getTextOfLatestToast());
    }
}
