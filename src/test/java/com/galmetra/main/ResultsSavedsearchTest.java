/*
 * Exercises the Savedsearch screen end to end against the server. It covers listing agents from
 * the cache and then from the server, the guest prompt, toggling notifications, deleting through
 * the menu and by a far swipe, and opening an agent's results. It also covers editing through
 * Search and ActSaveSearchAgent, saving a new agent from a result list, and opening results from a
 * pushed agent. Most tests sign in, create their own agent with createAgent, drive the screen,
 * then check both the adapter and the server's list through serverAgent. The static helpers find
 * an agent's adapter index and its visible row.
 */
package com.galmetra.main;

import static com.galmetra.main.ResultsTestSupport.app;
import static com.galmetra.main.ResultsTestSupport.getArray;
import static com.galmetra.main.ResultsTestSupport.signIn;
import static com.galmetra.main.ResultsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galmetra.models.BeanSaveSearchList;
import com.galmetra.util.RestClient;
import com.galmetra.util.SavedSrchCache;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;
import com.rey.material.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Saved searches (agents): the list, notifications, delete, results, edit, save and the push. */
@RunWith(RobolectricTestRunner.class)
public class ResultsSavedsearchTest {
    @Before
    public void onTheStandInServer() {
        // app() is the shared setup from ResultsTestSupport and runs before every test.
        app();
        // ActSaveSearchAgent leaves these set for Search; a new start has neither
        com.galmetra.util.Utility.reloadPending = false;
        com.galmetra.util.Utility.closeSearchOnResume = false;
    }


    /** A new agent of the signed-in user, made on the server; its id. */
    static String createAgent(String name) throws Exception {
        // Every agent made here is a for-sale search with priceTo 60000; the edit test later looks
        // for 60000 in Search's price summary.
        JSONObject body = new JSONObject().put("name", name).put("adType", "forsale").put("priceTo", 60000);
        return new RestClient(Url.agentListUrl).postJson(Url.agentListUrl, body).getString("id");
    }

    /**
     * Reads the server's agent list afresh on each call and returns the entry with this id, or
     * null once it is gone; the delete tests poll for that null.
     */
    static JSONObject serverAgent(String id) throws Exception {
        JSONArray agents = getArray(Url.agentListUrl);
        for (int i = 0; i < agents.length(); i++)
            if (agents.getJSONObject(i).getString("id").equals(id))
                return agents.getJSONObject(i);
        return null;
    }

    static Savedsearch open(Intent intent) {
        // The load is finished only when both the full-screen loading layout and the header
        // progress are gone.
        Savedsearch activity = Robolectric.buildActivity(Savedsearch.class, intent).setup().get();
        waitFor(() -> activity.loadingLayout.getVisibility() == View.GONE
                && activity.findViewById(R.id.llHdrProgress).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The index in the adapter's items, or -1 when absent; the delete and swipe tests read -1 as
     * removed.
     */
    static int position(Savedsearch activity, String id) {
        for (int i = 0; i < activity.adapter.items.size(); i++)
            if (activity.adapter.items.get(i).getId().equals(id))
                return i;
        return -1;
    }

    /** The row of an agent as the list shows it (the list's rows wrap the adapter's). */
    static View row(Savedsearch activity, String id) {
        ListView list = activity.findViewById(R.id.savedsearch_listView);
        // Header views shift list positions, so the adapter index is offset by their count.
        // setSelection scrolls the row into view, the looper pass lays it out, and the child index
        // is then relative to the first visible position. For example, one header and the agent at
        // index 2 give position 3; with first visible position 1, child 2 is taken.
        int position = position(activity, id) + list.getHeaderViewsCount();
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        ViewGroup wrapper = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Each list row is a group wrapping the adapter's own view as its last child.
        return wrapper.getChildAt(wrapper.getChildCount() - 1);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheCacheFirstThenTheServerRowsAndCounts() throws Exception {
        signIn("matti", "vene2024");
        createAgent("Listan haku");
        JSONArray server = getArray(Url.agentListUrl);
        new SavedSrchCache().writeCache(app(), "[{\"id\":\"1\",\"name\":\"Vanha haku\",\"adType\":\"forsale\",\"agentInfo\":"
                + "{\"searchResults\":\"3\",\"searchResultsLastSevenDays\":\"1\",\"emailFrequency\":\"daily\",\"isActive\":false}}]");
        // Background tasks run only when runAll is called on this executor, so the state between
        // the two loads can be seen. The first run yields only the one cached agent, and the
        // second yields the server's agents.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Savedsearch activity = Robolectric.buildActivity(Savedsearch.class).setup().get();

        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.adapter.items.size());
        assertEquals("Vanha haku", text(row(activity, "1"), R.id.tvAgentName));

        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(server.length(), activity.adapter.items.size());
        int active = 0;
        for (int i = 0; i < server.length(); i++) {
            JSONObject agent = server.getJSONObject(i);
            JSONObject info = agent.getJSONObject("agentInfo");
            View row = row(activity, agent.getString("id"));
            assertEquals(agent.getString("name"), text(row, R.id.tvAgentName));
            assertEquals(info.getString("searchResults"), text(row, R.id.tvtotalAds));
            assertEquals(activity.getString(R.string.lastsevendyupdt, info.getString("searchResultsLastSevenDays")),
                    text(row, R.id.tvlastSvnDyAds));
            assertEquals(info.getBoolean("isActive"), ((Switch) row.findViewById(R.id.SwichNotificationStatus)).isChecked());
            active += info.getBoolean("isActive") ? 1 : 0;
        }
        // The header count must start with the number of agents and the number active, counted
        // from isActive in the loop above.
        assertTrue(Savedsearch.searchCountText.getText().toString().startsWith(server.length() + " tallennettua hakua, " + active + " aktiivi"));
        // After the server load, the cache file holds exactly the server's array in place of the
        // seeded one.
        assertEquals(server.toString(), new SavedSrchCache().readCache(new SavedSrchCache().getCacheFile(app())).toString());
    }

    @Test
    public void guestSeesTheSignInPrompt() {
        app();
        // With no sign-in, the screen must show the sign-in header and the empty-list view.
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agentlistheadersignview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nosavedsearch).getVisibility());
        activity.findViewById(R.id.agentlistheadertext2).performClick();
        ShadowLooper.idleMainLooper();
        // The sign-in link shows a dialog fragment tagged "dialog"; only its simple class name is
        // checked.
        assertEquals("WelcomeFragment", activity.getSupportFragmentManager().findFragmentByTag("dialog").getClass().getSimpleName());
    }

    @Test
    public void notificationsSwitchPutsTheStateAndGoesBackOnAnError() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Ilmoitushaku");
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        Switch notifications = row(activity, id).findViewById(R.id.SwichNotificationStatus);
        // A newly created agent comes back active, so its switch starts checked.
        assertTrue(notifications.isChecked());

        notifications.setChecked(false);
        // The item's isActive turns off only after the server has answered, so the test waits for
        // it and then checks that the server agrees.
        waitFor(() -> !activity.adapter.items.get(position(activity, id)).isActive());
        assertFalse(serverAgent(id).getJSONObject("agentInfo").getBoolean("isActive"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // the agent is gone from the server when the user turns it on again
        new RestClient(Url.agentUrl + id).deleteItem(Url.agentUrl + id, false);
        // The dialog that is latest before the toggle is kept so the wait below can tell a new one
        // from it.
        Dialog before = ShadowDialog.getLatestDialog();
        notifications.setChecked(true);
        // the loading dialog first, then the message
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Since the server call fails, both the switch and the item must stay off.
        assertFalse(row(activity, id).<Switch>findViewById(R.id.SwichNotificationStatus).isChecked());
        assertFalse(activity.adapter.items.get(position(activity, id)).isActive());
    }

    @Test
    public void deleteFromTheMenuRemovesTheAgentHereAndOnTheServer() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Poistettava haku");
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        row(activity, id).findViewById(R.id.btn_delsvs).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first menu item deletes the agent: the row goes at once, and the server's deletion
        // is then polled for.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(-1, position(activity, id));
        waitFor(() -> {
            try {
                return serverAgent(id) == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void swipeFarRight(Savedsearch activity, String id) {
        ListView list = activity.findViewById(R.id.savedsearch_listView);
        // The parent is the row's wrapper, whose bounds give the vertical middle for the touch.
        View row = (View) row(activity, id).getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The gesture starts 5 px from the left, makes a short move, then goes to 5 px from the
        // right edge and lifts, at 10 ms steps.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        // A far swipe takes the row out at once, before the confirming dialog is answered.
        waitFor(() -> position(activity, id) == -1);
    }

    @Test
    public void farSwipeAsksFirstCancelPutsItBackOkDeletes() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Pyyhkäistävä haku");
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));

        swipeFarRight(activity, id);
        // Cancel must put the row back and leave the agent on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();
        waitFor(() -> position(activity, id) >= 0);
        assertNotNull(serverAgent(id));

        swipeFarRight(activity, id);
        // OK must delete the agent on the server, and the row must stay out of the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok).performClick();
        waitFor(() -> {
            try {
                return serverAgent(id) == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(-1, position(activity, id));
    }

    @Test
    public void rowOpensTheAgentsResults() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Tuloshaku");
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        row(activity, id).performClick();
        Intent results = shadowOf(activity).getNextStartedActivity();
        // The classname extra tells the results screen that it runs an agent's search. Its count
        // label must equal the agent's searchResults followed by " kpl".
        assertEquals("SearchAgentdetailsforedit", results.getStringExtra("classname"));

        SearchResult list = Robolectric.buildActivity(SearchResult.class, results).setup().get();
        waitFor(() -> list.boatList.size() > 0);
        assertEquals(serverAgent(id).getJSONObject("agentInfo").getString("searchResults") + " kpl",
                ((TextView) list.findViewById(R.id.searchlist_kpl)).getText().toString());
    }

    @Test
    public void editOpensTheFilledFormAndSavesThroughTheAgentScreen() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Muokattava haku");
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        row(activity, id).findViewById(R.id.btn_edtsvs).performClick();
        // The edit screen is started after background work, so the wait is for a queued intent
        // before it is taken.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Search.class.getName(), edit.getComponent().getClassName());

        Search search = Robolectric.buildActivity(Search.class, edit).setup().get();
        // Search opened for editing must show its edit button and have the agent's price filled.
        // The 60000 from createAgent is found by stripping non-digits from the summary.
        assertEquals(View.VISIBLE, search.findViewById(R.id.btnEdtSrchAgts).getVisibility());
        assertTrue(((TextView) search.findViewById(R.id.hinsubtxt)).getText().toString().replaceAll("\\D", "").contains("60000"));
        // Search starts ActSaveSearchAgent during its own setup, with no tap, passing the agent's
        // id and name.
        Intent save = shadowOf(search).getNextStartedActivity();
        assertEquals(id, save.getStringExtra("id"));
        assertEquals("Muokattava haku", save.getStringExtra("name"));

        ActSaveSearchAgent agent = Robolectric.buildActivity(ActSaveSearchAgent.class, save).setup().get();
        ((EditText) agent.findViewById(R.id.edtAgentName)).setText("Muokattu haku");
        agent.findViewById(R.id.btnSaveAgent).performClick();
        // Saving finishes the agent screen; by then the server must hold the new name.
        waitFor(agent::isFinishing);
        assertEquals("Muokattu haku", serverAgent(id).getString("name"));
    }

    @Test
    public void newAgentSavedFromTheResultsIsThenInTheList() throws Exception {
        signIn("matti", "vene2024");
        SearchResult results = ResultsSearchResultTest.launch(new JSONObject("{\"adType\":\"forsale\",\"priceFrom\":20000}"));
        // The save button on the results must start the agent screen that stores this search as a
        // new agent.
        results.findViewById(R.id.btntallenna).performClick();
        Intent save = shadowOf(results).getNextStartedActivity();

        ActSaveSearchAgent agent = Robolectric.buildActivity(ActSaveSearchAgent.class, save).setup().get();
        ((EditText) agent.findViewById(R.id.edtAgentName)).setText("Uusi tallennettu haku");
        agent.findViewById(R.id.btnSaveAgent).performClick();
        waitFor(agent::isFinishing);

        // Reopening the list reloads it from the server, where the new agent must appear by name.
        Savedsearch activity = open(new Intent(app(), Savedsearch.class));
        List<String> names = new ArrayList<>();
        for (BeanSaveSearchList item : activity.adapter.items)
            names.add(item.getName());
        assertTrue(names.contains("Uusi tallennettu haku"));
    }

    @Test
    public void searchAgentPushOpensTheNewResultsSinceItsDate() throws Exception {
        signIn("matti", "vene2024");
        String id = createAgent("Vahtihaku");
        JSONObject agent = serverAgent(id);
        String query = "?" + agent.getString("queryString");
        JSONArray newest = getArray(Url.searchUrl + query + "&sortBy=lastModified&sortOrder=desc&rows=15&page=1");
        // Takes the lastModified of the middle ad among the 15 newest, index 7, so some matching
        // ads are older and the expected count falls below the agent's total.
        String since = newest.getJSONObject(newest.length() / 2).getString("lastModified");

        BeanSaveSearchList pushed = new BeanSaveSearchList();
        pushed.setId(id);
        pushed.setName("Vahtihaku");
        // The pushed agent names the date field and value to filter by; Savedsearch must start the
        // results with them on its own.
        pushed.setDateField("lastModifiedFrom");
        pushed.setDateValue(since);
        Savedsearch activity = Robolectric.buildActivity(Savedsearch.class,
                new Intent(app(), Savedsearch.class).putExtra("notifAgent", pushed)).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent results = shadowOf(activity).getNextStartedActivity();

        SearchResult list = Robolectric.buildActivity(SearchResult.class, results).setup().get();
        waitFor(() -> list.boatList.size() > 0);
        // The expected count comes from the count endpoint, with the same query plus
        // lastModifiedFrom set to that date.
        int expected = ResultsTestSupport.getObject(Url.searchCountUrl + query + "&lastModifiedFrom=" + since).getInt("total");
        assertTrue(expected < agent.getJSONObject("agentInfo").getInt("searchResults"));
        assertEquals(expected + " kpl", ((TextView) list.findViewById(R.id.searchlist_kpl)).getText().toString());
    }
}
