/*
 * Drives the favourite-dealers list and a dealer's search results against the server.
 * AccountSession calls sign a seed user in, seed favourites, and poll for conditions. Each test
 * resets first. Signed-in tests seed favourites before building the activity, so its first load
 * already sees them. One test checks that the dealer rows are in strictly ascending order,
 * ignoring case, and that a row tap opens SearchResult limited to that dealer's uuid, with the
 * row's ad count matching the ads listed. The last test uses one dealer's results to set and clear
 * the favourite and hidden state of an ad. Each time it checks both the server's copy of the ad
 * and how the row looks.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Favourite dealers, and favourite and hide from a result row, in a dealer's ads. */
@RunWith(RobolectricTestRunner.class)
public class AccountFavDealersTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    /** Opens the favourite dealers and taps the first row; gives the intent it starts. */
    private static Intent firstDealersAds() throws Exception {
        // setup() runs the activity through create and resume, so the list starts loading at once.
        FavDealerActivity dealers = Robolectric.buildActivity(FavDealerActivity.class).setup().get();
        RecyclerView list = dealers.findViewById(R.id.recyFavDealer);
        // Waits until every adapter item has a laid-out child, so child 0 below is the first
        // dealer.
        AccountSession.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        return shadowOf(dealers).getNextStartedActivity();
    }

    @Before
    public void freshProcess() {
        // Runs before each test, ahead of any sign-in; signedOutTheListIsEmpty relies on starting
        // with no user.
        AccountSession.freshProcess();
    }

    @Test
    public void dealersAreSortedAToZWithTheirCountAndARowListsThatDealersAds() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(2));
        // Every ad for sale becomes a favourite, so several dealers should be listed.
        AccountSession.setFavourites(AccountSession.adIds("status=forsale"));
        FavDealerActivity dealers = Robolectric.buildActivity(FavDealerActivity.class).setup().get();
        RecyclerView list = dealers.findViewById(R.id.recyFavDealer);
        AccountSession.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        // At least two rows are needed, or the ordering loop compares nothing.
        assertTrue(list.getChildCount() > 1);
        assertEquals(list.getChildCount() + " kpl", ((TextView) dealers.findViewById(R.id.search_kpl)).getText().toString());
        for (int i = 1; i < list.getChildCount(); i++) {
            String before = ((TextView) list.getChildAt(i - 1).findViewById(R.id.tvDealerName)).getText().toString();
            String after = ((TextView) list.getChildAt(i).findViewById(R.id.tvDealerName)).getText().toString();
            // Strictly less than, so two names that differ only in case, or that repeat, fail
            // here.
            assertTrue(before + " < " + after, before.compareToIgnoreCase(after) < 0);
        }

        String first = ((TextView) list.getChildAt(0).findViewById(R.id.tvDealerName)).getText().toString();
        String adCount = ((TextView) list.getChildAt(0).findViewById(R.id.tvDealerAds)).getText().toString();
        list.getChildAt(0).performClick();
        Intent ads = shadowOf(dealers).getNextStartedActivity();
        assertEquals(SearchResult.class.getName(), ads.getComponent().getClassName());
        // The dealer's name is passed as slrDlrNm; search_url holds a JSON filter whose uuid field
        // is read next.
        assertEquals(first, ads.getStringExtra("slrDlrNm"));

        String dealerUuid = new JSONObject(ads.getStringExtra("search_url")).getString("uuid");
        SearchResult result = Robolectric.buildActivity(SearchResult.class, ads).setup().get();
        ListView rows = result.findViewById(R.id.searchresult_listView);
        // The instanceof check below skips adapter items that are not ads, so only BoatObjBean
        // items count towards listed.
        AccountSession.waitUntil(() -> rows.getAdapter().getCount() > 2);
        int listed = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof BoatObjBean) {
                assertEquals(dealerUuid, ((BoatObjBean) rows.getAdapter().getItem(i)).getUuid());
                listed++;
            }
        }
        // The row's ad count text must equal fav_dealer_ads formatted with the number of ads
        // counted above; for 3 ads, the string formatted with 3.
        assertEquals(result.getString(R.string.fav_dealer_ads, listed), adCount);
    }

    @Test
    public void signedOutTheListIsEmpty() throws Exception {
        FavDealerActivity dealers = Robolectric.buildActivity(FavDealerActivity.class).setup().get();
        RecyclerView list = dealers.findViewById(R.id.recyFavDealer);
        // With no user, the load still ends with an empty adapter, so waiting only for a non-null
        // adapter is enough.
        AccountSession.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0 kpl", ((TextView) dealers.findViewById(R.id.search_kpl)).getText().toString());
    }

    /** The list position of the first ad that is not a favourite, or -1. */
    private static int firstAd(ListView rows) {
        // Scans adapter positions, not visible children; row() turns a position into a child view.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof BoatObjBean && !((BoatObjBean) item).isFavourite()) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView rows, int position) {
        // getChildAt counts from the first visible row: position 5 with first visible 2 is child
        // 3, and a row that has scrolled off gives null.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    private static JSONObject ad(String id) throws Exception {
        // Reads the ad by id straight from the search endpoint, so the checks see the server's
        // state, not the screen's.
        return AccountSession.getArray(Url.searchUrl + "?identificationList=" + id).getJSONObject(0);
    }

    private static int starArt(ListView rows, int position) {
        ImageButton star = row(rows, position).findViewById(R.id.favouritestar);
        // Identifies the star's art by the resource id Robolectric recorded when the drawable was
        // created, so it can be compared with fav_sel or fav_unsel.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aResultRowMarksAndUnmarksAFavouriteAndHidesAndUnhidesItsAd() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(2));
        // One dealer's ad is a favourite, so that dealer's other ads are not.
        AccountSession.setFavourites(AccountSession.adIds("postedBy=dealer&status=forsale").subList(0, 1));
        // The single favourite gives a single dealer row, so firstDealersAds opens that dealer's
        // ads, and the rest of them are unstarred.
        SearchResult result = Robolectric.buildActivity(SearchResult.class, firstDealersAds()).setup().get();
        ListView rows = result.findViewById(R.id.searchresult_listView);
        // Waits for an unstarred ad past position 0; position 0 is never taken as the target.
        AccountSession.waitUntil(() -> firstAd(rows) > 0);
        int position = firstAd(rows);
        String id = ((BoatObjBean) rows.getAdapter().getItem(position)).getId();

        // On an unstarred ad the star opens a choice dialog, and btnMakRmvFav makes the ad a
        // favourite.
        row(rows, position).findViewById(R.id.favouritestar).performClick();
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnMakRmvFav) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnMakRmvFav).performClick();
        // Both the server flag and the star art must change; the poll repeats until both hold.
        AccountSession.waitUntil(() -> ad(id).getBoolean("isMyFavorite") && starArt(rows, position) == R.drawable.fav_sel);

        // On a starred ad the star asks for confirmation instead, and the positive action removes
        // the favourite.
        row(rows, position).findViewById(R.id.favouritestar).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AccountSession.waitUntil(() -> !ad(id).getBoolean("isMyFavorite") && starArt(rows, position) == R.drawable.fav_unsel);

        // On the unstarred ad again, the same choice dialog offers hiding; btnHideAd hides the ad
        // and puts a cover over the row.
        row(rows, position).findViewById(R.id.favouritestar).performClick();
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnHideAd) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnHideAd).performClick();
        AccountSession.waitUntil(() -> ad(id).getBoolean("isHiddenAd")
                && row(rows, position).findViewById(R.id.llhide_cover).getVisibility() == View.VISIBLE);

        // The cover's unhide control clears the server flag and sets the cover to GONE, not
        // INVISIBLE.
        row(rows, position).findViewById(R.id.llunhide).performClick();
        AccountSession.waitUntil(() -> !ad(id).getBoolean("isHiddenAd")
                && row(rows, position).findViewById(R.id.llhide_cover).getVisibility() == View.GONE);
    }
}
