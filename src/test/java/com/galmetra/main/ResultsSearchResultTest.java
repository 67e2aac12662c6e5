/*
 * Tests the SearchResult activity against the test server by fetching the expected answer directly
 * with RestClient, using the query string the activity should send, and comparing it with what the
 * activity loads. launch starts the activity with the criteria as a JSON string extra; count and
 * getArray fetch the reference totals and ad lists; the two ids helpers turn either loaded beans
 * or raw JSON ads into id lists that can be compared. Loading is asynchronous, so every check
 * after launch first waits through waitFor. One test changes server state by hiding an ad and
 * restores it in a finally block.
 */
package com.galmetra.main;

import static com.galmetra.main.ResultsTestSupport.app;
import static com.galmetra.main.ResultsTestSupport.getArray;
import static com.galmetra.main.ResultsTestSupport.getObject;
import static com.galmetra.main.ResultsTestSupport.signIn;
import static com.galmetra.main.ResultsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetra.models.BoatObjBean;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The result list of a search, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ResultsSearchResultTest {
    @Before
    public void onTheStandInServer() {
        app();
    }


    /**
     * The activity reads its criteria from search_url as a JSON string, and classname names the
     * screen it came from; setup() drives create, start and resume before returning.
     */
    static SearchResult launch(JSONObject params) {
        Intent intent = new Intent(app(), SearchResult.class).putExtra("classname", "Search")
                .putExtra("search_url", params.toString());
        return Robolectric.buildActivity(SearchResult.class, intent).setup().get();
    }

    /**
     * Asks the count endpoint with the same query string the activity builds and reads its total
     * field.
     */
    static int count(JSONObject params) throws Exception {
        return getObject(Url.searchCountUrl + Utility.buildQueryString(params)).getInt("total");
    }

    /**
     * Keeps only fast-lane beans or only regular ones, in list order, so the two parts of the
     * mixed list can be compared separately.
     */
    static List<String> ids(List<BoatObjBean> boats, boolean fastLane) {
        List<String> ids = new ArrayList<>();
        for (BoatObjBean boat : boats)
            if (boat.isFastLane() == fastLane)
                ids.add(boat.getId());
        return ids;
    }

    /**
     * Ids of a raw server ad array, in server order.
     */
    static List<String> ids(JSONArray ads) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++)
            ids.add(ads.getJSONObject(i).getString("id"));
        return ids;
    }

    @Test
    public void anInterruptedLocationRequestLeavesTheScreenOpen() throws Exception {
        SearchResult result = launch(new JSONObject("{\"adType\":\"forsale\"}"));
        // the system answers a request that the user did not get to with empty arrays
        result.onRequestPermissionsResult(CheckPermission.locationRequestCode, new String[0], new int[0]);
        // An answer with empty arrays must not be treated as a denial that closes the screen.
        assertFalse(result.isFinishing());
    }

    @Test
    public void listShowsTheCountPagesOf15AsItScrollsAndTheFastLaneOnTop() throws Exception {
        // Sorting by price ascending gives a fixed server order, so page 1 and page 2 can be
        // compared id for id.
        JSONObject params = new JSONObject("{\"adType\":\"forsale\",\"sortOrder\":\"asc\",\"sortBy\":\"price\"}");
        int total = count(params);
        String query = Utility.buildQueryString(params);
        List<String> lane = ids(getArray(Url.fastlaneSearchUrl + query + "&rows=15&page=1&resultSize=2"));
        // Pins the data set: more than one page of 15 but at most two, plus at least one fast-lane
        // ad, so the scroll below loads exactly one more page; with a total of 22, page 1 holds 15
        // regular ads and page 2 holds 7.
        assertTrue(total > 15 && total <= 30 && lane.size() > 0);

        SearchResult activity = launch(params);
        waitFor(() -> activity.boatList.size() > 0);
        assertEquals(total + " kpl", ((TextView) activity.findViewById(R.id.search_kpl)).getText().toString());
        // The first lane.size() entries must be exactly those fast-lane ads in server order; the
        // regular ads are then checked on their own against page 1.
        assertEquals(lane, ids(activity.boatList.subList(0, lane.size()), true));
        assertEquals(ids(getArray(Url.searchUrl + query + "&rows=15&page=1")), ids(activity.boatList, false));

        ListView list = activity.findViewById(R.id.searchresult_listView);
        // Selecting the last row stands for scrolling to the end; afterwards regular entries 15 up
        // to total must equal page 2.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> ids(activity.boatList, false).size() == total);
        assertEquals(ids(getArray(Url.searchUrl + query + "&rows=15&page=2")),
                ids(activity.boatList, false).subList(15, total));
    }

    @Test
    public void noHitsShowsTheEmptyTextWhoseLinksGoBackOrSave() throws Exception {
        // A price floor no ad reaches gives zero hits, so the empty view is shown.
        JSONObject params = new JSONObject("{\"adType\":\"forsale\",\"priceFrom\":999999999}");
        SearchResult activity = launch(params);
        waitFor(() -> activity.findViewById(R.id.llzerosearchresult).getVisibility() == View.VISIBLE);
        TextView empty = activity.findViewById(R.id.tvEmptyDesc);
        // The empty text carries two clickable spans: the second shows a dialog fragment tagged
        // "dialog", the first finishes the activity.
        ClickableSpan[] links = ((Spanned) empty.getText()).getSpans(0, empty.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        links[1].onClick(empty);
        // Fragment transactions are committed asynchronously, so the main looper is idled before
        // the fragment is looked up.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("WelcomeFragment", activity.getSupportFragmentManager().findFragmentByTag("dialog").getClass().getSimpleName());
        links[0].onClick(empty);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachSortReloadsPageOneInThatOrderAndIsStored() throws Exception {
        JSONObject params = new JSONObject("{\"adType\":\"forsale\"}");
        SearchResult activity = launch(params);
        waitFor(() -> activity.boatList.size() > 0);
        // Walks each sort option by index; sortFields and sortOrders are parallel arrays matching
        // the dialog list and searchsort_array.
        for (int i = 0; i < Utility.sortFields.length; i++) {
            activity.findViewById(R.id.btnsortsearch).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView options = dialog.findViewById(R.id.sortlistView);
            shadowOf(options).performItemClick(i);
            View loading = activity.findViewById(R.id.myrelative_layout);
            if ("closest".equals(Utility.sortFields[i])) {
                // no location permission: the location dialog asks first and nothing reloads
                assertNotEquals(dialog, ShadowDialog.getLatestDialog());
                assertEquals(View.GONE, loading.getVisibility());
                continue;
            }
            // Any other sort shows the loading overlay at once and reloads page 1; the reference
            // query is built on a copy of params, so params stays unchanged between iterations.
            assertEquals(View.VISIBLE, loading.getVisibility());
            waitFor(() -> loading.getVisibility() == View.GONE);
            JSONObject sorted = new JSONObject(params.toString()).put("sortBy", Utility.sortFields[i])
                    .put("sortOrder", Utility.sortOrders[i]);
            assertEquals(Utility.sortFields[i], ids(getArray(Url.searchUrl + Utility.buildQueryString(sorted) + "&rows=15&page=1")),
                    ids(activity.boatList, false));
            // The choice is stored as order##field, for example desc##dateCreated, and the sort
            // button shows the matching label.
            assertEquals(Utility.sortOrders[i] + "##" + Utility.sortFields[i], Utility.getUserSortOpt(activity));
            assertEquals(activity.getResources().getStringArray(R.array.searchsort_array)[i],
                    ((TextView) activity.findViewById(R.id.btnsortsearch)).getText().toString());
        }
    }

    @Test
    public void ownHiddenAdsToggleReloadsWithAndWithoutThem() throws Exception {
        signIn("matti", "vene2024");
        JSONObject params = new JSONObject("{\"adType\":\"forsale\"}");
        int total = count(params);
        // Picks the first forsale ad; the call on hiddenAdUrl for its id hides it for the
        // signed-in user, which the total - 1 count below confirms.
        String adId = getArray(Url.searchUrl + "?adType=forsale&rows=1&page=1").getJSONObject(0).getString("id");
        new RestClient(Url.hiddenAdUrl + "/" + adId).fetchPreparedGet(0);
        try {
            SearchResult activity = launch(params);
            waitFor(() -> activity.boatList.size() > 0);
            // The toggle sits in the list header view, not in the activity layout.
            View toggle = activity.listHeaderView.findViewById(R.id.llexcludehidden);
            assertEquals(View.VISIBLE, toggle.getVisibility());
            TextView kpl = activity.findViewById(R.id.search_kpl);
            assertEquals((total - 1) + " kpl", kpl.getText().toString());
            assertFalse(ids(activity.boatList, false).contains(adId));

            // The first click includes hidden ads: the count returns to total and the eye icon
            // switches to hdr_eye_visible; the second click excludes them again.
            toggle.performClick();
            waitFor(() -> kpl.getText().toString().equals(total + " kpl"));
            assertEquals(R.drawable.hdr_eye_visible,
                    shadowOf(((ImageView) toggle.findViewById(R.id.imgeye)).getDrawable()).getCreatedFromResId());

            toggle.performClick();
            waitFor(() -> kpl.getText().toString().equals((total - 1) + " kpl"));
        } finally {
            // Deletes the hidden mark even when an assertion fails, since this server state
            // outlives the test.
            new RestClient(Url.hiddenAdUrl + "/" + adId).deleteItem(Url.hiddenAdUrl + "/" + adId, false);
        }
    }
}
