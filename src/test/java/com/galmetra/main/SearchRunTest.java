/*
 * Tests the actions on Search that leave it for another screen: running the search, reopening a
 * previous search, picking a quick tag, searching by id and opening the agent form. Each action is
 * checked through the next intent Search starts, taken by started. Its extras are compared with
 * searchParams or with data fetched from the test server.
 */
package com.galmetra.main;

import static com.galmetra.main.SearchRig.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galmetra.util.Utility;
import com.garnoro.WelcomeFragment;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galmetra.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Running a search, reopening a previous one, the quick tags, search by id and saving an agent. */
@RunWith(RobolectricTestRunner.class)
public class SearchRunTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the first application, so that Url points at the stand-in
    }


    /**
     * Waits, because some actions start their screen only after a server reply. nextStarted skips
     * the consent page and permission requests. The one-element array lets the lambda keep the
     * intent it found. The assertion fails if that screen is not of the given class.
     */
    private static Intent started(Search search, Class<?> screen) throws Exception {
        Intent[] next = new Intent[1];
        SearchRig.waitUntil(() -> (next[0] = SearchRig.nextStarted(search)) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void runSearchThenReopenItFromPreviousSearches() throws Exception {
        Search search = SearchRig.start();
        // Checking chkundrivenBoat adds undrivenBoat to the criteria, which the reopened search
        // must still carry.
        click(search.findViewById(R.id.chkundrivenBoat));
        // The count button runs the search. SearchResult gets the criteria as JSON text in
        // search_url.
        click(search.findViewById(R.id.btncount));
        Intent results = started(search, SearchResult.class);
        assertEquals(search.searchParams.toString(), results.getStringExtra("search_url"));
        assertEquals("Search", results.getStringExtra("classname"));
        // Running a search also records it as a previous search.
        assertTrue(Utility.isPrevSearch(search));

        click(search.findViewById(R.id.txtPrviSrch));
        Dialog previous = ShadowDialog.getLatestDialog();
        ListView rows = previous.findViewById(R.id.lvPrvSrch);
        SearchRig.waitUntil(() -> rows.getAdapter() != null);
        // Clicking row 0 of the previous searches starts SearchResult again with the stored
        // criteria.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        JSONObject reopened = new JSONObject(started(search, SearchResult.class).getStringExtra("search_url"));
        assertTrue(reopened.getBoolean("undrivenBoat"));
        assertEquals(search.searchParams.getString("adType"), reopened.getString("adType"));
    }

    @Test
    public void quickTagOpensTheResultsOfTheTag() throws Exception {
        Search search = SearchRig.start();
        click(search.findViewById(R.id.quicktxt));
        Dialog tags = SearchRig.optionDialog();
        JSONObject tag = SearchRig.options("tag").getJSONObject(0);
        // Tag labels are taken from the field named by Utility.language.
        String label = tag.getString(Utility.language);
        SearchRig.tapRow(tags.findViewById(R.id.listView), label);
        Intent results = started(search, SearchResult.class);
        // Tag results are marked by classname ResultsForTags rather than Search, and carry the tag
        // id in a tags array.
        assertEquals("ResultsForTags", results.getStringExtra("classname"));
        assertEquals(label, results.getStringExtra("hdrtagname"));
        assertEquals(tag.getInt("id"), new JSONObject(results.getStringExtra("search_url")).getJSONArray("tags").getInt(0));
    }

    /**
     * Opens the id dialog, types the id and confirms with iv_ok.
     */
    private static void searchId(Search search, String id) {
        click(search.findViewById(R.id.searchid));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSearchId)).setText(id);
        click(dialog.findViewById(R.id.iv_ok));
    }

    @Test
    public void searchByAdIdOrRegistrationNumber() throws Exception {
        Search search = SearchRig.start();
        searchId(search, "1002");
        // A numeric ad id opens the single ad screen directly.
        assertEquals("1002", started(search, CarAdviewSingle.class).getStringExtra("fullAdId"));

        searchId(search, "ABC-123"); // one ad has it
        assertEquals("ABC-123", started(search, CarAdviewSingle.class).getStringExtra("fullAdId"));

        searchId(search, "JKL-445"); // the same boat sold once and on sale again
        // A registration number with several ads opens the results instead, with the number as
        // identificationList.
        assertEquals("JKL-445", new JSONObject(started(search, SearchResult.class).getStringExtra("search_url")).getString("identificationList"));

        searchId(search, "XYZ-999");
        // An unknown number is known only after the lookup returns, so the test waits for the
        // nodatafound toast.
        SearchRig.waitUntil(() -> search.getString(R.string.nodatafound).equals(ShadowToast.getTextOfLatestToast()));
        searchId(search, "12-34-56");
        // A malformed id is rejected with the wrongID toast without waiting. Neither of the last
        // two ids starts a screen.
        assertEquals(search.getString(R.string.wrongID), ShadowToast.getTextOfLatestToast());
        assertNull(SearchRig.nextStarted(search));
    }

    @Test
    public void saveAsAgentAsksToSignInThenOpensTheAgentForm() throws Exception {
        // Clears loginDialogShown so that the sign-in prompt can appear in this test.
        Utility.loginDialogShown = false;
        Search search = SearchRig.start();
        click(search.findViewById(R.id.btnGotoSrchAgts));
        // Without a session the button shows a WelcomeFragment under the tag "dialog" and starts
        // nothing.
        assertTrue(search.getSupportFragmentManager().findFragmentByTag("dialog") instanceof WelcomeFragment);
        assertNull(SearchRig.nextStarted(search));

        // signIn stores the tokens and user id as a login would. The same button then opens
        // ActSaveSearchAgent with the criteria in editadvResponse.
        SearchRig.signIn();
        click(search.findViewById(R.id.btnGotoSrchAgts));
        Intent agent = started(search, ActSaveSearchAgent.class);
        assertEquals(search.searchParams.toString(), agent.getStringExtra("editadvResponse"));
        assertTrue(agent.hasExtra("name"));
    }
}
