package com.galmetra.main;

import static com.galmetra.main.AdPostSupport.draft;
import static com.galmetra.main.AdPostSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetra.TestServer;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.wx.wheelview.widget.WheelView;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ad form: each change saved to the draft, pickers, sections, photos, publishing, leaving. */
@RunWith(RobolectricTestRunner.class)
public class AdPostFormTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the app starts, so its first calls reach the stand-in
    }

    private FullUser user;

    /** A fresh draft made as SketchOperation's CreateSketch makes it, opened as its edit button opens it. */
    private AdNewPostActivity openForm(String adType) throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        new RestClient().deleteItem(Url.deletePostUrl + "sketch-" + user.uuid, true);
        JSONObject sketch = new RestClient().postJson(Url.sketchUrl, new JSONObject()
                .put("status", "sketch").put("boatType", 1).put("adType", adType).put("hasEngine", true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdNewPostActivity.class)
                .putExtra("fullSketchObj", sketch.toString()).putExtra("adId", "sketch-" + user.uuid);
        AdNewPostActivity form = Robolectric.buildActivity(AdNewPostActivity.class, intent).setup().get();
        until(() -> true);
        return form;
    }

    private static View row(AdNewPostActivity form, int list, String sketchTag) {
        ViewGroup rows = form.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof JSONObject && sketchTag.equals(((JSONObject) tag).optString("sketchTag"))) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + sketchTag);
    }

    private static Dialog shownDialog(Dialog after) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static ListView listOf(Dialog dialog) throws InterruptedException {
        ListView list = dialog.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Picks the row with the given label in a single-choice dialog and confirms it. */
    private static void choose(View row, String label) throws InterruptedException {
        row.performClick();
        Dialog dialog = shownDialog(null);
        ListView list = listOf(dialog);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, list);
            if (label.equals(((TextView) item).getText().toString())) item.performClick();
        }
        dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    private int draftId(String key) {
        JSONObject ref = draft(user).optJSONObject(key);
        return ref == null ? -1 : ref.optInt("id");
    }

    @Test
    public void eachChangeIsSavedAndTheSectionsFollowTheBoatType() throws Exception {
        AdNewPostActivity form = openForm("forsale");
        choose(row(form, R.id.llchildBasInfo, "boatType"), "Purjevene");
        until(() -> draftId("boatType") == 3);
        until(() -> form.findViewById(R.id.llparentSailInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.llparentHeatInfo).getVisibility());

        row(form, R.id.llchildBasInfo, "make").performClick();
        Dialog makes = shownDialog(null);
        ListView list = listOf(makes);
        int last = list.getAdapter().getCount() - 1;
        String make = AdNewPostActivity.makeNames.get(last);
        list.getAdapter().getView(last, null, list).findViewById(R.id.imgRight).performClick();
        makes.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        until(() -> draftId("make") == AdNewPostActivity.makeIds.get(last));
        assertEquals(make, ((TextView) row(form, R.id.llchildBasInfo, "make").findViewById(R.id.tvncsbttl)).getText().toString());

        choose(row(form, R.id.llchildBasInfo, "boatType"), "Perämoottori");
        until(() -> draftId("boatType") == 8);
        until(() -> form.findViewById(R.id.llparentSailInfo).getVisibility() != View.VISIBLE);
        assertNotEquals(View.VISIBLE, form.findViewById(R.id.llParentDlrAcsrs).getVisibility());
        assertEquals(-1, draftId("make"));
    }

    /** The purchase ad's year range: OK saves both years to the draft, cancel saves nothing. */
    @Test
    public void yearRangePickerSavesOnOkOnly() throws Exception {
        AdNewPostActivity form = openForm("purchase");
        pickYears(form, "2005", "2010", R.id.iv_ok);
        until(() -> draft(user).optInt("yearModelFrom") == 2005);
        assertEquals(2010, draft(user).getInt("yearModelTo"));
        pickYears(form, "1999", "2001", R.id.iv_cancel);
        until(() -> ShadowDialog.getLatestDialog().isShowing() == false);
        assertEquals(2005, draft(user).getInt("yearModelFrom"));
        assertEquals("2005", form.postData.getString("yearModelFrom"));
    }

    private static void pickYears(AdNewPostActivity form, String from, String to, int button) throws Exception {
        row(form, R.id.llchildBasInfo, "yearModel").performClick();
        Dialog wheels = shownDialog(null);
        for (int[] w : new int[][]{{R.id.p1, 0}, {R.id.p2, 1}}) {
            WheelView<String> wheel = wheels.findViewById(w[0]);
            for (int i = 0; i < wheel.getWheelCount(); i++) {
                wheel.setSelection(i);
                if ((w[1] == 0 ? from : to).equals(wheel.getSelectionItem())) break;
            }
        }
        wheels.findViewById(button).performClick();
    }

}
