/*
 * Runs the favourites screens against the server as a guest or signed-in user, and checks each
 * change on screen and through the server's search and count endpoints. Most tests seed favourites
 * with signInWithManyFavourites, which also stores each for-sale ad's price in the prices map that
 * cheapestFirst reads. Two tests hold background work on a CountDownLatch. One replaces
 * Utility.favouriteIds with a list whose add blocks off the main thread; the other queues a
 * blocking task on AsyncTask's serial executor. Either way, a sort or a teardown happens while a
 * load or a removal is still pending. awaitRelease keeps waiting through interrupts, so a
 * cancelled task stays blocked until it is released.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Favourites (guest prompt, the lists, removing, the dealer setting, the push). */
@RunWith(RobolectricTestRunner.class)
public class AccountFavouritesTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    /**
     * Maps ad id to price for each for-sale favourite; optInt gives 0 for an ad with no price.
     * JUnit makes a new test instance per test, so the map starts empty each time.
     */
    private final Map<String, Integer> prices = new HashMap<>();

    @Before
    public void freshProcess() {
        AccountSession.freshProcess();
    }

    /** Signs in as a seed user whose favourites are every ad for sale and the closed ones. */
    private void signInWithManyFavourites() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(2));
        // rows=100 on page 1 takes at most 100 ads for sale, so no more than that many become
        // for-sale favourites.
        JSONArray forSale = AccountSession.getArray(Url.searchUrl + "?status=forsale&rows=100&page=1");
        for (int i = 0; i < forSale.length(); i++) {
            prices.put(forSale.getJSONObject(i).getString("id"), forSale.getJSONObject(i).optInt("price"));
        }
        List<String> ids = new ArrayList<>(prices.keySet());
        // Closed ads are added too, so the sold tab has items; they get no entry in prices.
        ids.addAll(AccountSession.adIds("status=sold,expired,removed"));
        AccountSession.setFavourites(ids);
    }

    private boolean cheapestFirst(List<BoatObjBean> boats) {
        for (int i = 1; i < boats.size(); i++) {
            // Only for-sale ids may be passed, because a closed ad has no price entry and unboxing
            // its null would throw. Equal neighbouring prices pass.
            if (prices.get(boats.get(i - 1).getId()) > prices.get(boats.get(i).getId())) {
                return false;
            }
        }
        return true;
    }

    private static Dialog dialog(Favourites favourites) {
        // The cast and getDialog need a DialogFragment shown under the tag dialog; if none is
        // shown, the lookup gives null.
        return ((DialogFragment) favourites.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static int favouriteCount(String status) throws Exception {
        // Counts on the server with isMyFavorite=true, so the checks do not depend on the screen.
        // status may be a comma list such as sold,expired,removed.
        return AccountSession.get(Url.searchCountUrl + "?status=" + status + "&isMyFavorite=true").getInt("total");
    }

    private static FavMainActivity openFavourites() throws Exception {
        FavMainActivity favourites = Robolectric.buildActivity(FavMainActivity.class).setup().get();
        // forSalePage exists once its pager page is made, and a non-empty adapter means the first
        // page has loaded.
        AccountSession.waitUntil(() -> favourites.forSalePage != null && favourites.forSalePage.adapter.getCount() > 0);
        return favourites;
    }

    private static void sort(FavoritePager page, int position) {
        // Opens the sort dialog and clicks the given row; the callers' 4 and 6 are positions in
        // that list.
        page.sortButton.performClick();
        ListView sortList = ShadowDialog.getLatestDialog().findViewById(R.id.sortlistView);
        sortList.performItemClick(null, position, position);
    }

    /** Waits for the latch on a background thread, through the interrupt that a cancel sends. */
    private static void awaitRelease(CountDownLatch release) {
        boolean interrupted = false;
        // Loops until the count is zero; an interrupt only sets the flag, and the wait starts
        // again.
        while (release.getCount() > 0) {
            try {
                release.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Puts the interrupt flag back afterwards, so the cancelled task still sees it once
        // released.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void aGuestSeesTheEmptyStateAndTheLoginGoesOnToTheFavourites() throws Exception {
        Favourites favourites = Robolectric.buildActivity(Favourites.class).setup().get();
        // With no user signed in, both the empty view and the login prompt are shown.
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.nofavourite).getVisibility());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.llloginaskinfo).getVisibility());

        favourites.findViewById(R.id.favourityheadertext3).performClick();
        // Idling the main looper lets the fragment transaction commit before dialog() looks up the
        // fragment.
        ShadowLooper.idleMainLooper();
        dialog(favourites).findViewById(R.id.btnWelcomeLogin).performClick();
        ShadowLooper.idleMainLooper();
        // The login dialog takes over the same tag, which is why dialog() is called again.
        Dialog login = dialog(favourites);
        JSONObject seed = AccountSession.seedUser(0);
        ((EditText) login.findViewById(R.id.edtEmail)).setText(seed.getString("username"));
        ((EditText) login.findViewById(R.id.edtPassword)).setText(seed.getString("password"));
        login.findViewById(R.id.btn_logemail).performClick();
        // A successful login finishes this screen and starts FavMainActivity.
        AccountSession.waitUntil(favourites::isFinishing);
        assertEquals(FavMainActivity.class.getName(), shadowOf(favourites).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListComesInPagesOf15InTheChosenOrderWithASoldTab() throws Exception {
        signInWithManyFavourites();
        int total = favouriteCount("forsale");
        FavMainActivity favourites = openFavourites();
        FavoritePager forSale = favourites.forSalePage;
        // The first load shows one page of 15 rows, while the count label already shows the
        // server's total.
        assertEquals(15, forSale.adapter.getCount());
        assertEquals(total + " kpl", forSale.kplCountText.getText().toString());

        // Selecting past the last row scrolls to the end, which loads further pages until all
        // total rows are in.
        forSale.favouriteListView.setSelection(forSale.adapter.getCount());
        AccountSession.waitUntil(() -> forSale.adapter.getCount() == total);

        sort(forSale, 4); // "Hinta: halvin ensin"
        // Checks the first 15 items, one page, for ascending prices after the re-sort.
        AccountSession.waitUntil(() -> forSale.boatItems.size() >= 15 && cheapestFirst(forSale.boatItems.subList(0, 15)));

        int closed = favouriteCount("sold,expired,removed");
        // Tab 1 holds the closed favourites; its count must match the server's, and each status
        // must be sold, expired or removed.
        favourites.mainPager.setCurrentItem(1);
        AccountSession.waitUntil(() -> favourites.soldPage != null && favourites.soldPage.adapter.getCount() == closed);
        for (int i = 0; i < closed; i++) {
            assertTrue(Arrays.asList("sold", "expired", "removed").contains(((BoatObjBean) favourites.soldPage.adapter.getItem(i)).getStatus()));
        }
    }

    @Test
    public void aSortChosenWhileTheFirstPageIsStillReadReplacesItWhole() throws Exception {
        signInWithManyFavourites();
        // The first page's load is held in the middle of its rows until the new sort is chosen.
        CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        // Kept so that the finally block can put the real list back for later tests.
        ArrayList<String> favouriteIds = Utility.favouriteIds;
        Utility.favouriteIds = new ArrayList<String>() {
            @Override
            public boolean add(String id) {
                // Blocks only the first add made off the main thread, which is the background load
                // of page one; adds on the main thread and any later adds pass straight through.
                if (Looper.myLooper() != Looper.getMainLooper() && reached.getCount() > 0) {
                    reached.countDown();
                    awaitRelease(release);
                }
                return super.add(id);
            }
        };
        try {
            FavMainActivity favourites = Robolectric.buildActivity(FavMainActivity.class).setup().get();
            // Waits until the load is parked inside its rows and the page exists, so the sort
            // below overlaps the load.
            AccountSession.waitUntil(() -> reached.getCount() == 0 && favourites.forSalePage != null);
            FavoritePager forSale = favourites.forSalePage;
            sort(forSale, 4); // "Hinta: halvin ensin"
            // The held load can finish only after the sort is chosen, and the result must still be
            // exactly 15 rows in price order.
            release.countDown();
            AccountSession.waitUntil(() -> forSale.boatItems.size() == 15 && cheapestFirst(forSale.boatItems));
        } finally {
            // Released again here, so that a failed check cannot leave a background thread
            // blocked; countDown at zero does nothing.
            release.countDown();
            Utility.favouriteIds = favouriteIds;
        }
    }

    @Test
    public void aClosestSortWithoutALocationKeepsTheOrderOfTheNextPages() throws Exception {
        signInWithManyFavourites();
        int total = favouriteCount("forsale");
        FavoritePager forSale = openFavourites().forSalePage;
        sort(forSale, 4); // "Hinta: halvin ensin"
        AccountSession.waitUntil(() -> forSale.boatItems.size() == 15 && cheapestFirst(forSale.boatItems));
        sort(forSale, 6); // "Lähellä sijaintiani", with no location permission
        // Pages loaded after this sort must keep the price order already shown; the check below
        // compares them with the server's own price-ascending ids.
        forSale.favouriteListView.setSelection(forSale.adapter.getCount());
        AccountSession.waitUntil(() -> forSale.adapter.getCount() == total);
        List<String> shown = new ArrayList<>();
        for (BoatObjBean boat : forSale.boatItems) {
            shown.add(boat.getId());
        }
        // Compares ids in order, so any row out of order, or any missing or repeated row, fails.
        assertEquals(AccountSession.adIds("status=forsale&isMyFavorite=true&sortBy=price&sortOrder=asc"), shown);
    }

    @Test
    public void leavingWhileARemovalRunsRemovesItQuietly() throws Exception {
        signInWithManyFavourites();
        int total = favouriteCount("forsale");
        ActivityController<FavMainActivity> screen = Robolectric.buildActivity(FavMainActivity.class).setup();
        AccountSession.waitUntil(() -> screen.get().forSalePage != null && screen.get().forSalePage.adapter.getCount() > 0);
        CountDownLatch release = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this task keeps the removal queued until
        // release.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> awaitRelease(release)); // the removal waits behind this
        screen.get().forSalePage.favouriteListView.getChildAt(1).findViewById(R.id.tvcnfdelete).performClick();
        // The screen is destroyed while the removal is still queued; release then lets it run with
        // no screen.
        screen.pause().stop().destroy();
        release.countDown();
        // Runs the queued tasks to the end, so the count below sees the finished removal, one
        // fewer.
        AccountSession.drainTasks();
        assertEquals(total - 1, favouriteCount("forsale"));
    }

    @Test
    public void oneIsRemovedByTheStarOrBySwipeAndTheRestAllAtOnce() throws Exception {
        signInWithManyFavourites();
        int total = favouriteCount("forsale");
        FavMainActivity favourites = openFavourites();
        FavoritePager forSale = favourites.forSalePage;
        ListView list = forSale.favouriteListView;

        // The star asks first; the list row 0 is the header, so the first ad is child 1.
        list.getChildAt(1).findViewById(R.id.favouritestar).performClick();
        // The positive action confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AccountSession.waitUntil(() -> favouriteCount("forsale") == total - 1);
        // The delete text that a swipe reveals removes at once.
        list.getChildAt(1).findViewById(R.id.tvcnfdelete).performClick();
        AccountSession.waitUntil(() -> favouriteCount("forsale") == total - 2);
        // The count label follows the server's total, total - 2 after the two removals.
        AccountSession.waitUntil(() -> (total - 2 + " kpl").equals(forSale.kplCountText.getText().toString()));

        shadowOf(favourites).clickMenuItem(R.id.action_favoptions);
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnFavDelExp) != null);
        // btnFavDelExp removes only the closed favourites, so the for-sale count stays at total -
        // 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFavDelExp).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AccountSession.waitUntil(() -> favouriteCount("sold,expired,removed") == 0);
        assertEquals(total - 2, favouriteCount("forsale"));

        shadowOf(favourites).clickMenuItem(R.id.action_favoptions);
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnFavDelAll) != null);
        // btnFavDelAll removes every favourite; the empty layout shows and Utility.favouriteIds is
        // emptied too.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFavDelAll).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        AccountSession.waitUntil(() -> forSale.adapter.getCount() == 0);
        assertEquals(0, favouriteCount("forsale"));
        assertEquals(View.VISIBLE, forSale.emptyLayout.getVisibility());
        assertTrue(Utility.favouriteIds.isEmpty()); // the result lists mark their stars from these
    }

    @Test
    public void theShowToDealerSwitchIsSaved() throws Exception {
        JSONObject user = AccountSession.signIn(AccountSession.seedUser(2));
        // Read from the sign-in reply, so that the poll below waits for the opposite value,
        // whatever the seed user has.
        boolean shown = user.getJSONObject("Galmetra").getBoolean("showFavoriteListToDealer");
        FavMainActivity favourites = Robolectric.buildActivity(FavMainActivity.class).setup().get();
        shadowOf(favourites).clickMenuItem(R.id.action_favoptions);
        AccountSession.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sw_allowoffer) != null);
        // The tap goes to the label, not to the switch itself, and it still flips the setting.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvallowofferlbl).performClick();
        String me = Url.internalUserUrl + "?uuid=" + user.getString("uuid") + "&sites=Galmetra";
        // Polls the user record on the server until the flag differs from the value at sign-in.
        AccountSession.waitUntil(() -> AccountSession.get(me).getJSONObject("Galmetra").getBoolean("showFavoriteListToDealer") != shown);
    }

    @Test
    public void aFavouritePushOpensTheAd() throws Exception {
        AccountSession.signIn(AccountSession.seedUser(0));
        // A favourites intent carrying fullAdId makes the screen start the ad view as soon as it
        // is set up.
        Intent push = new Intent(AccountSession.context(), FavMainActivity.class).putExtra("fullAdId", "1002");
        FavMainActivity favourites = Robolectric.buildActivity(FavMainActivity.class, push).setup().get();
        Intent ad = shadowOf(favourites).getNextStartedActivity();
        assertEquals(CarAdviewSingle.class.getName(), ad.getComponent().getClassName());
        assertEquals("1002", ad.getStringExtra("fullAdId"));
    }
}
