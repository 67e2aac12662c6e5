/*
 * Robolectric tests of OwnAdActivity's own-ads screen against the test server, covering the status
 * tabs of TabOneFragment lists, paging, sort, the single-ad pager, editing, status buttons, the
 * reactivation SMS and promotion. Ads are created directly through the REST client (publish) and
 * read back through it (ad, count), while the screen is driven by clicks and AdPostSupport.until,
 * which idles the main looper until a condition holds. The helpers chain together: tab waits for a
 * fragment's first page, row pages on until a given ad is loaded and binds its row, and
 * changeStatus confirms that row's dialog and waits for the ad to leave the list. Most tests sign
 * in before building the activity; the signed-out test only checks that a tab opens.
 */
package com.galmetra.main;

import static com.galmetra.main.AdPostSupport.choose;
import static com.galmetra.main.AdPostSupport.shownDialog;
import static com.galmetra.main.AdPostSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Own ads: the status tabs, paging and sort, the ad pager, editing, status changes, SMS and promotion. */
@RunWith(RobolectricTestRunner.class)
public class AdPostOwnAdsTest {
    /**
     * Set by each signing-in test; only the reactivation test reads it, for the activation code in
     * the SMS body.
     */
    private FullUser user;

    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    /** Publishes an ad for the signed-in user as FinalPostSketch posts it. */
    private static String publish(String adType, String model) throws Exception {
        // Returns the id from the server's reply; the model and price of 1000 are what later
        // checks read back.
        return new RestClient().postJson(Url.adsUrl, new JSONObject().put("status", "forsale").put("adType", adType)
                .put("boatType", 1).put("make", 4).put("model", model).put("price", 1000).put("isPriced", true)).getString("id");
    }

    private static int count(String status) throws Exception {
        // The server's count of the stored uuid's ads in one status, taken from the reply's
        // "total"; tests compare the screen against it.
        RestClient client = new RestClient(Url.searchCountUrl + "?uuid=" + Utility.getUuid(RuntimeEnvironment.getApplication()) + "&status=" + status);
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody()).getInt("total");
    }

    /** Selects the tab and returns its fragment once its first page is in. */
    private static TabOneFragment tab(OwnAdActivity own, int position) throws InterruptedException {
        // Setting the item lets the adapter create the fragment. The loop rescans all fragments
        // each round because the fragment may not exist yet or may still be empty. An empty tab
        // never satisfies the wait and ends in "timed out", so only tabs that have ads can be
        // fetched this way.
        own.mainPager.setCurrentItem(position);
        // A one-element array so the lambda can hand the fragment out.
        TabOneFragment[] shown = new TabOneFragment[1];
        until(() -> {
            for (Fragment f : own.getSupportFragmentManager().getFragments())
                if (f instanceof TabOneFragment && ((TabOneFragment) f).tabPosition == position && !((TabOneFragment) f).boats.isEmpty())
                    shown[0] = (TabOneFragment) f;
            return shown[0] != null;
        });
        return shown[0];
    }

    private static List<String> models(TabOneFragment tab) {
        List<String> models = new ArrayList<>();
        for (BoatObjBean boat : tab.boats) models.add(boat.getMake() + " " + boat.getModel());
        return models;
    }

    @Test
    public void adsByStatusInPagesOfTenWithSort() throws Exception {
        user = AdPostSupport.signIn("venetalo", "dealer2024");
        // Tops the for-sale ads up to at least 11, so the first page of 10 cannot hold them all
        // and a second page must load. For example, with 4 ads already there, i runs from 4 to 10,
        // publishing 7 ads for 11 in all; with 11 or more, nothing is published.
        for (int i = count("forsale"); i <= 10; i++) publish("forsale", "Malli " + i);
        int total = count("forsale");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        // Four status tabs; the sold tab is at position 3.
        assertEquals(4, own.mainPager.getAdapter().getCount());
        TabOneFragment forSale = tab(own, 0);
        assertEquals(10, forSale.boats.size());
        ListView list = forSale.adListView;
        // Selecting the last row scrolls to the end, which makes the fragment fetch the next page.
        // The wait allows for a total under 20: 11 ads give 11 rows, and 25 ads give 20.
        list.setSelection(list.getCount() - 1);
        until(() -> forSale.boats.size() == Math.min(total, 20));

        // Back at the top, where the header's sort button is; a list left at its end pages on by itself.
        list.setSelection(0);
        list.findViewById(R.id.btnsortsearchlist).performClick();
        // The sort dialog is taken directly as ShadowDialog's latest dialog, not through
        // shownDialog.
        ListView sorts = ((Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.sortlistView);
        // Picking a sort reloads from the first page, so the wait is for 10 rows again.
        sorts.performItemClick(sorts.getAdapter().getView(0, null, sorts), 0, 0);
        until(() -> forSale.boats.size() == 10);
        List<String> sorted = models(forSale);
        List<String> expected = new ArrayList<>(sorted);
        // Option 0 is expected to order rows by make and model as text, ignoring case; the rows
        // are compared with a copy sorted that way.
        expected.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, sorted);

        TabOneFragment sold = tab(own, 3);
        // The sold tab's total must equal the server's count, and each loaded row must have status
        // "sold".
        assertEquals(count("sold"), sold.totalAds);
        for (BoatObjBean boat : sold.boats) assertEquals("sold", boat.getStatus());
    }

    @Test
    public void oneAdOpensInThePagerAndAQuestionPushOpensTheAd() throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        TabOneFragment forSale = tab(own, 0);
        ListView list = forSale.adListView;
        // Adapter positions include the header rows, so header count plus 1 is the second ad; its
        // view button should open the pager on item 1.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.btn_view).performClick();
        // The test tells pager from list by whether vifPager is mainLayout's first child: while
        // the ad is open it is not, and after back it is again.
        until(() -> own.mainLayout.getChildAt(0) != own.vifPager && own.vifPager.getCurrentItem() == 1);
        own.onBackPressed();
        until(() -> own.mainLayout.getChildAt(0) == own.vifPager);

        // A push-style intent carrying fullAdId should make the screen start CarAdviewSingle for
        // that id during setup.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OwnAdActivity.class).putExtra("fullAdId", "1001");
        OwnAdActivity asked = Robolectric.buildActivity(OwnAdActivity.class, push).setup().get();
        Intent ad = shadowOf(asked).getNextStartedActivity();
        assertEquals(CarAdviewSingle.class.getName(), ad.getComponent().getClassName());
        assertEquals("1001", ad.getStringExtra("fullAdId"));
    }

    @Test
    public void signedOutTheTabsOpenAndTurn() throws Exception {
        // No sign-in; the wait needs only tab 1's list view to exist, because that tab may have no
        // rows.
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        own.mainPager.setCurrentItem(1);
        until(() -> {
            for (Fragment f : own.getSupportFragmentManager().getFragments())
                if (f instanceof TabOneFragment && ((TabOneFragment) f).tabPosition == 1 && ((TabOneFragment) f).adListView != null)
                    return true;
            return false;
        });
    }

    /** The row of the ad in the tab, after paging on until it is loaded. */
    private static View row(TabOneFragment tab, String adId) throws InterruptedException {
        ListView list = tab.adListView;
        // A one-element array so the lambda can report the index it found.
        int[] at = {-1};
        until(() -> {
            // Each round looks for the ad among the loaded rows; if it is missing, selecting the
            // last row pulls the next page. An ad that never loads times out.
            for (int i = 0; i < tab.boats.size(); i++) if (adId.equals(tab.boats.get(i).getAdId())) at[0] = i;
            if (at[0] < 0) list.setSelection(list.getCount() - 1);
            return at[0] >= 0;
        });
        // The row is bound from the adapter at the ad's position plus the header count, so the ad
        // does not need to be scrolled into view.
        return list.getAdapter().getView(at[0] + list.getHeaderViewsCount(), null, list);
    }

    private static JSONObject ad(String id) {
        RestClient client = new RestClient(Url.adsUrl + "/" + id);
        client.fetchPreparedGet(0);
        try {
            // A 200 reply gives the ad; any other code, as after a delete, gives null.
            return client.getResponseCode() == 200 ? new JSONObject(client.getResponseBody()) : null;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void changeStatus(OwnAdActivity own, int tab, String adId, int button) throws Exception {
        TabOneFragment list = tab(own, tab);
        // Each status button opens a rey dialog. Only some dialogs have a selling-price field;
        // when it is present, 9000 is entered and checked later as the sold price.
        row(list, adId).findViewById(button).performClick();
        Dialog dialog = shownDialog(null);
        EditText price = dialog.findViewById(R.id.etSellingPrice);
        if (price != null) price.setText("9000");
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Done once the ad is no longer among the tab's loaded rows, which is how the screen
        // reflects the change.
        until(() -> {
            for (BoatObjBean boat : list.boats) if (adId.equals(boat.getAdId())) return false;
            return true;
        });
    }

    @Test
    public void statusChangesLeaveTheTabAndReachTheServer() throws Exception {
        user = AdPostSupport.signIn("venetalo", "dealer2024");
        // Four new ads, one for each status action. The rent and purchase ads are also looked up
        // on tab 0 below.
        String sold = publish("forsale", "A-myyty"), held = publish("forsale", "A-tauko"),
                rent = publish("forrent", "A-vuokra"), wanted = publish("purchase", "A-osto");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        changeStatus(own, 0, sold, R.id.btn_mark_sold);
        assertEquals("sold", ad(sold).getString("status"));
        assertEquals(9000, ad(sold).getJSONObject("soldInfo").getInt("soldPrice"));
        changeStatus(own, 0, held, R.id.btn_mark_hold);
        assertEquals("onhold", ad(held).getString("status"));
        // The ad put on hold is then found on tab 1 and put back for sale from there.
        changeStatus(own, 1, held, R.id.btn_mark_sale);
        assertEquals("forsale", ad(held).getString("status"));
        changeStatus(own, 0, rent, R.id.btn_mark_notforrent);
        // Taking a rent ad off rent leaves it with status "sold" on the server.
        assertEquals("sold", ad(rent).getString("status"));
        changeStatus(own, 0, wanted, R.id.btn_delAd);
        // After the delete button, the ad lookup returns no ad.
        assertEquals(null, ad(wanted));
    }

    @Test
    public void editingAPublishedAdSavesTheWholeAd() throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        String id = publish("forsale", "A-muokkaus");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        // The edit button starts the form carrying the ad's id, and the form is built from that
        // same intent.
        row(tab(own, 0), id).findViewById(R.id.btn_edit).performClick();
        until(() -> shadowOf(own).peekNextStartedActivity() != null);
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertEquals(id, edit.getStringExtra("adId"));
        AdNewPostActivity form = Robolectric.buildActivity(AdNewPostActivity.class, edit).setup().get();
        // In a published ad the make row takes no clicks.
        assertFalse(AdPostSupport.row(form, R.id.llchildBasInfo, "make").hasOnClickListeners());
        // Picking a colour saves without a separate submit, so the test polls the server until a
        // colour appears. It expects id 2 for this label, with the model and price unchanged.
        choose(AdPostSupport.row(form, R.id.llchildBasInfo, "color"), "Sininen");
        until(() -> ad(id).optJSONObject("color") != null);
        JSONObject saved = ad(id);
        assertEquals(2, saved.getJSONObject("color").getInt("id"));
        assertEquals("A-muokkaus", saved.getString("model"));
        assertEquals(1000, saved.getInt("price"));
    }

    /** The server's text under the key, as the messages list gives it. */
    private static String message(String key) throws Exception {
        // Reads the server's message list and returns the "fi" text for the key. Literal
        // backslash-n pairs become newlines so the text matches the dialog. A missing key fails
        // with the key as the message.
        JSONArray messages = new JSONArray(new RestClient().getJsonArrayText(Url.restInternalUrl + "messages"));
        for (int i = 0; i < messages.length(); i++)
            if (key.equals(messages.getJSONObject(i).getString("key"))) return messages.getJSONObject(i).getString("fi").replace("\\n", "\n");
        throw new AssertionError(key);
    }

    @Test
    public void reactivationSmsAndPromotionCarryTheAd() throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        TabOneFragment expired = tab(own, 1);
        // The first expired ad; tab has already waited until the list is non-empty.
        String adId = expired.boats.get(0).getAdId();
        row(expired, adId).findViewById(R.id.btn_activateAd).performClick();
        Dialog activate = shownDialog(null);
        assertEquals(message("nv_ad_activation_description"),
                ((TextView) activate.findViewById(R.id.tvActiveAdsDesc)).getText().toString());
        // The dialog's button should start an SMS intent at once: a resource number, with a body
        // made of actsms_txt, the trimmed activation code, a space and the ad id.
        activate.findViewById(R.id.btnDlgAct).performClick();
        Intent sms = shadowOf(own).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + own.getString(R.string.promosms_recnum), sms.getDataString());
        assertEquals(own.getString(R.string.actsms_txt) + user.activationCode.trim() + " " + adId, sms.getStringExtra("sms_body"));

        TabOneFragment forSale = tab(own, 0);
        String saleId = forSale.boats.get(0).getAdId();
        // A for-sale row; shownDialog(activate) below skips the earlier activation dialog.
        View sale = row(forSale, saleId);
        sale.findViewById(R.id.btn_notforsale).performClick();
        assertEquals(message("nv_remove_ad_from_sale_notification_price"),
                ((TextView) shownDialog(activate).findViewById(R.id.tvRmSalePriceMsg)).getText().toString());
        // Promote should open the site's app-promotion page with the ad id in id_ad.
        sale.findViewById(R.id.btn_promote).performClick();
        Intent promote = shadowOf(own).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, promote.getAction());
        assertEquals(Url.siteUrl + "app-promotion?id_ad=" + saleId, promote.getDataString());
    }
}
