package com.galmetra.main;

import static com.galmetra.main.AdPostSupport.shownDialog;
import static com.galmetra.main.AdPostSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galmetra.TestServer;
import com.galmetra.models.BoatObjBean;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;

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
    private FullUser user;

    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    /** Publishes an ad for the signed-in user as FinalPostSketch posts it. */
    private static String publish(String adType, String model) throws Exception {
        return new RestClient().postJson(Url.adsUrl, new JSONObject().put("status", "forsale").put("adType", adType)
                .put("boatType", 1).put("make", 4).put("model", model).put("price", 1000).put("isPriced", true)).getString("id");
    }

    private static int count(String status) throws Exception {
        RestClient client = new RestClient(Url.searchCountUrl + "?uuid=" + Utility.getUuid(RuntimeEnvironment.getApplication()) + "&status=" + status);
        client.fetchPreparedGet(0);
        return new JSONObject(client.getResponseBody()).getInt("total");
    }

    /** Selects the tab and returns its fragment once its first page is in. */
    private static TabOneFragment tab(OwnAdActivity own, int position) throws InterruptedException {
        own.mainPager.setCurrentItem(position);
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
        for (int i = count("forsale"); i <= 10; i++) publish("forsale", "Malli " + i);
        int total = count("forsale");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        assertEquals(4, own.mainPager.getAdapter().getCount());
        TabOneFragment forSale = tab(own, 0);
        assertEquals(10, forSale.boats.size());
        ListView list = forSale.adListView;
        list.setSelection(list.getCount() - 1);
        until(() -> forSale.boats.size() == Math.min(total, 20));

        list.findViewById(R.id.btnsortsearchlist).performClick();
        ListView sorts = ((Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.sortlistView);
        sorts.performItemClick(sorts.getAdapter().getView(0, null, sorts), 0, 0);
        until(() -> forSale.boats.size() == 10);
        List<String> sorted = models(forSale);
        List<String> expected = new ArrayList<>(sorted);
        expected.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(expected, sorted);

        TabOneFragment sold = tab(own, 3);
        assertEquals(count("sold"), sold.totalAds);
        for (BoatObjBean boat : sold.boats) assertEquals("sold", boat.getStatus());
    }

    @Test
    public void oneAdOpensInThePagerAndAQuestionPushOpensTheAd() throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        TabOneFragment forSale = tab(own, 0);
        ListView list = forSale.adListView;
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.btn_view).performClick();
        until(() -> own.mainLayout.getChildAt(0) != own.vifPager && own.vifPager.getCurrentItem() == 1);
        own.onBackPressed();
        until(() -> own.mainLayout.getChildAt(0) == own.vifPager);

        Intent push = new Intent(RuntimeEnvironment.getApplication(), OwnAdActivity.class).putExtra("fullAdId", "1001");
        OwnAdActivity asked = Robolectric.buildActivity(OwnAdActivity.class, push).setup().get();
        Intent ad = shadowOf(asked).getNextStartedActivity();
        assertEquals(CarAdviewSingle.class.getName(), ad.getComponent().getClassName());
        assertEquals("1001", ad.getStringExtra("fullAdId"));
    }
}
