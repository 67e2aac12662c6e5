/*
 * Robolectric tests that open each kind of criteria picker on the Search screen, make a choice,
 * and check what lands in search.searchParams and in the row's summary text. The pickers are
 * option dialogs, activities started for a result, value dialogs and wheels. Picker activities are
 * driven through SearchRig: picker builds the activity from the intent Search started, the test
 * taps rows and the action_addpost menu item, and deliver hands the result back to the screen that
 * started it. Expected labels are read from the test server through SearchRig.options, so a row is
 * found by what the server calls an id, not by its position. Most tests end with countFollows,
 * which waits until the count button equals the server's total for the final criteria.
 */
package com.galmetra.main;

import static com.galmetra.main.SearchRig.click;
import static com.galmetra.main.SearchRig.countFollows;
import static com.galmetra.main.SearchRig.deliver;
import static com.galmetra.main.SearchRig.label;
import static com.galmetra.main.SearchRig.optionDialog;
import static com.galmetra.main.SearchRig.options;
import static com.galmetra.main.SearchRig.picker;
import static com.galmetra.main.SearchRig.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;
import com.wx.wheelview.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import com.galmetra.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.Scanner;

/** Each kind of picker fills the criteria, and the count follows. */
@RunWith(RobolectricTestRunner.class)
public class SearchPickersTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the first application, so that Url points at the stand-in
    }


    /**
     * The option dialogs share the listView id, so this one lookup serves the ad type, subtype,
     * body material, seller and engine type dialogs.
     */
    private static ListView list(Dialog dialog) {
        return dialog.findViewById(R.id.listView);
    }

    /**
     * Reads the summary shown under a criteria row; the cast throws ClassCastException if the id
     * is not a TextView.
     */
    private static String text(Search search, int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    /**
     * Ad type dialog, then the boat type activity, then the subtype dialog. The order matters,
     * because the subtypes asked for depend on the boat type chosen before.
     */
    @Test
    public void adTypeBoatTypeAndSubtype() throws Exception {
        Search search = SearchRig.start();
        click(search.findViewById(R.id.iimoitustyyppi));
        Dialog adTypes = optionDialog();
        // The rent row is matched by the app's own string, so the test does not depend on the
        // row's position.
        tapRow(list(adTypes), search.getString(R.string.adtype_rent));
        SearchRig.ok(adTypes);
        assertEquals("forrent", search.searchParams.getString("adType"));
        // Choosing rent swaps the price rows: the rent price block shows and the ordinary price
        // row is gone.
        assertEquals(View.VISIBLE, search.findViewById(R.id.llPricerent).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.rlprice).getVisibility());

        click(search.findViewById(R.id.tyyppi));
        CommonSearchbarWthSinglChk types = picker(search, CommonSearchbarWthSinglChk.class);
        ListView typeList = types.findViewById(R.id.SinglChkListView);
        // The type list is filled asynchronously, and tapRow would throw on a null adapter, so the
        // test waits for the adapter first.
        SearchRig.waitUntil(() -> typeList.getAdapter() != null);
        // label looks the option up by id, here id 1, not by its place in the list.
        String motorboat = label(options("boatType"), 1);
        tapRow(typeList, motorboat);
        // action_addpost confirms the picker and sets its result, which deliver then passes back
        // to Search.
        shadowOf(types).clickMenuItem(R.id.action_addpost);
        deliver(search, types);
        // boatType is stored as a single int, while make, region, town and subType are stored as
        // arrays.
        assertEquals(1, search.searchParams.getInt("boatType"));
        assertEquals(motorboat, text(search, R.id.tyyppitxt));

        click(search.findViewById(R.id.boatsubtype));
        Dialog subtypes = optionDialog();
        // Asked with boatTypeId=1, the type chosen above, so the expected rows match what the
        // dialog should list.
        JSONArray ofMotorboats = options("subType?boatTypeId=1");
        assertEquals(ofMotorboats.length() + 1, list(subtypes).getAdapter().getCount()); // + the "no matter" header
        // The id is kept as its raw JSON value, and the assertion below compares it with the
        // stored array element as objects.
        Object first = ofMotorboats.getJSONObject(0).get("id");
        tapRow(list(subtypes), label(ofMotorboats, first));
        SearchRig.ok(subtypes);
        // subType is stored as an array even when only one subtype is picked.
        assertEquals(first, search.searchParams.getJSONArray("subType").get(0));
        countFollows(search);
    }

    /**
     * Make is chosen through a nested picker: ActSubMakeModel starts Searchlist. Two results must
     * therefore be delivered, the inner one first, before Search sees the make.
     */
    @Test
    public void makeFromTheListAndModelText() throws Exception {
        Search search = SearchRig.start();
        click(search.findViewById(R.id.merkki));
        ActSubMakeModel makeModel = picker(search, ActSubMakeModel.class);
        Searchlist makes = SearchRig.picker(makeModel, Searchlist.class);
        ListView makeList = makes.findViewById(R.id.Lv_searchlistview);
        // Waits until Searchlist has loaded more than one item; a set adapter alone is not enough
        // here.
        SearchRig.waitUntil(() -> makes.allItems.size() > 1);
        String buster = label(options("make"), 1);
        // Rows that have the imgRight1 view are the ones tried. The loop clicks the name view of
        // the first such row whose text equals the label. If no row matches, nothing is clicked
        // and the assertion on make then fails.
        for (int i = 0; i < makes.adapter.getCount(); i++) {
            View row = makes.adapter.getView(i, null, makeList);
            if (row.findViewById(R.id.imgRight1) != null && buster.contentEquals(((TextView) row.findViewById(R.id.srchselename)).getText())) {
                click(row.findViewById(R.id.srchselename));
                break;
            }
        }
        shadowOf(makes).clickMenuItem(R.id.action_addpost);
        SearchRig.deliver(makeModel, makes); // the make-only trip ends the make and model screen too
        // The outer picker's result now carries the make to Search.
        deliver(search, makeModel);
        assertEquals(1, search.searchParams.getJSONArray("make").getInt(0));
        assertEquals(buster, text(search, R.id.mersubtxt));

        // The model is free text typed into edpinvwMalli. Confirming it also sets includeMakeModel
        // to true.
        click(search.findViewById(R.id.malli));
        ActSubMakeModel model = picker(search, ActSubMakeModel.class);
        ((EditText) model.findViewById(R.id.edpinvwMalli)).setText("XL");
        shadowOf(model).clickMenuItem(R.id.action_addpost);
        deliver(search, model);
        assertEquals("XL", search.searchParams.getString("model"));
        assertTrue(search.searchParams.getBoolean("includeMakeModel"));
        countFollows(search);
    }

    @Test
    public void regionsThenTownsAndBack() throws Exception {
        Search search = SearchRig.start();
        String uusimaa = label(options("region?countryId=73"), 1);
        click(search.findViewById(R.id.maakunta));
        // listed waits for the picker's list adapter before its rows are tapped.
        CommonSearchbarWthMultiChk regions = listed(picker(search, CommonSearchbarWthMultiChk.class));
        tapRow(regions.findViewById(R.id.multiChkListView), uusimaa);
        shadowOf(regions).clickMenuItem(R.id.action_addpost);
        deliver(search, regions);
        assertEquals(1, search.searchParams.getJSONArray("region").getInt(0));
        assertEquals(uusimaa, text(search, R.id.maasubtxt));
        // rlKunta, the town row, becomes visible once a region is chosen.
        assertEquals(View.VISIBLE, search.findViewById(R.id.rlKunta).getVisibility());

        // with no region before, the town picker follows by itself, and its back arrow returns to the regions
        CommonSearchbarWthMultiChk towns = listed(picker(search, CommonSearchbarWthMultiChk.class));
        // android.R.id.home is the toolbar back arrow. Delivering its result makes Search open the
        // region picker again, which is checked through the apiUrl extra.
        shadowOf(towns).clickMenuItem(android.R.id.home);
        deliver(search, towns);
        regions = listed(picker(search, CommonSearchbarWthMultiChk.class));
        assertTrue(regions.getIntent().getStringExtra("apiUrl").contains("region?"));
        // Confirming the regions unchanged leads to the town picker once more.
        shadowOf(regions).clickMenuItem(R.id.action_addpost);
        deliver(search, regions);

        towns = listed(picker(search, CommonSearchbarWthMultiChk.class));
        assertTrue(towns.getIntent().getStringExtra("apiUrl").contains("town?"));
        // Town id 1 from the towns of region 1, the region chosen above.
        String helsinki = label(options("town?regionId=1"), 1);
        tapRow(towns.findViewById(R.id.multiChkListView), helsinki);
        shadowOf(towns).clickMenuItem(R.id.action_addpost);
        deliver(search, towns);
        // After the town is picked the region is still kept, so both arrays hold id 1.
        assertEquals(1, search.searchParams.getJSONArray("region").getInt(0));
        assertEquals(1, search.searchParams.getJSONArray("town").getInt(0));
        assertEquals(helsinki, text(search, R.id.kunsubtxt));
        countFollows(search);
    }

    /**
     * Two regions (ids 1 and 2) are picked, but a town only from region 1. Reopening the regions
     * and confirming them without any change must keep town [1].
     */
    @Test
    public void aCheckedTownStaysWhenTheLastRegionHasNone() throws Exception {
        Search search = SearchRig.start();
        JSONArray regions = options("region?countryId=73");
        click(search.findViewById(R.id.maakunta));
        CommonSearchbarWthMultiChk regionPicker = listed(picker(search, CommonSearchbarWthMultiChk.class));
        tapRow(regionPicker.findViewById(R.id.multiChkListView), label(regions, 1));
        tapRow(regionPicker.findViewById(R.id.multiChkListView), label(regions, 2));
        shadowOf(regionPicker).clickMenuItem(R.id.action_addpost);
        deliver(search, regionPicker);

        CommonSearchbarWthMultiChk towns = listed(picker(search, CommonSearchbarWthMultiChk.class));
        tapRow(towns.findViewById(R.id.multiChkListView), label(options("town?regionId=1"), 1));
        shadowOf(towns).clickMenuItem(R.id.action_addpost);
        deliver(search, towns);
        // Comparing the JSON text checks that the array holds exactly the one id.
        assertEquals("[1]", search.searchParams.getJSONArray("town").toString());

        // the regions again, unchanged: the town stays
        click(search.findViewById(R.id.maakunta));
        regionPicker = listed(picker(search, CommonSearchbarWthMultiChk.class));
        // No row is tapped, so the regions go back as they were.
        shadowOf(regionPicker).clickMenuItem(R.id.action_addpost);
        deliver(search, regionPicker);
        assertEquals(2, search.searchParams.getJSONArray("region").length());
        assertEquals("[1]", search.searchParams.getJSONArray("town").toString());
    }

    /**
     * Returns the picker itself so it can wrap the picker call. If the adapter is not set within
     * waitUntil's limit, the test fails.
     */
    private static CommonSearchbarWthMultiChk listed(CommonSearchbarWthMultiChk picker) throws Exception {
        ListView list = picker.findViewById(R.id.multiChkListView);
        SearchRig.waitUntil(() -> list.getAdapter() != null);
        return picker;
    }

    @Test
    public void priceRangeAndLengthWheels() throws Exception {
        Search search = SearchRig.start();
        click(search.findViewById(R.id.hinta));
        // The price dialog is a rey Dialog, so its confirm button is found by ACTION_POSITIVE.
        com.rey.material.app.Dialog price = (com.rey.material.app.Dialog) ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.edtminval)).setText("1000");
        ((EditText) price.findViewById(R.id.edtmaxval)).setText("20000");
        click(price.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE));
        assertEquals(1000, search.searchParams.getLong("priceFrom"));
        assertEquals(20000, search.searchParams.getLong("priceTo"));
        // Each bound is shown with a space between thousands and a euro sign, e.g. 1000 becomes "1
        // 000 €" and 20000 becomes "20 000 €".
        assertEquals("1 000 € - 20 000 €", text(search, R.id.hinsubtxt));

        click(search.findViewById(R.id.pituus));
        Dialog wheels = ShadowDialog.getLatestDialog();
        JSONArray lengths;
        // The expected lengths are read from the app's boatLength.json asset.
        try (InputStream in = search.getAssets().open("boatLength.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            lengths = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // the min wheel lists [Min, lengths...], the max wheel [lengths..., Max]
        ((WheelView<?>) wheels.findViewById(R.id.p1)).setSelection(2);
        ((WheelView<?>) wheels.findViewById(R.id.p2)).setSelection(4);
        click(wheels.findViewById(R.id.iv_ok));
        // The min wheel has Min first, so selection 2 is lengths[1]. The max wheel ends with Max,
        // so selection 4 is lengths[4].
        JSONObject from = lengths.getJSONObject(1), to = lengths.getJSONObject(4);
        // The ids are compared as strings, so the JSON number type of the id does not matter.
        assertEquals(from.get("id").toString(), search.searchParams.get("boatLengthFrom").toString());
        assertEquals(to.get("id").toString(), search.searchParams.get("boatLengthTo").toString());
        assertEquals(from.getString("name") + " - " + to.getString("name"), text(search, R.id.pitsubtxt));
        countFollows(search);
    }

    @Test
    public void listsClosedBeforeTheirOptionsArriveLeaveTheCriteria() throws Exception {
        Search search = SearchRig.start();
        // the option lookups wait for the test to run them, which it never does
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // teho opens a dialog confirmed with iv_ok. Pressing it before any option arrived must not
        // add enginePowerFrom.
        click(search.findViewById(R.id.teho));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok));
        assertFalse(search.searchParams.has("enginePowerFrom"));

        // The steering dialog likewise: OK without options leaves sailSteering unset.
        click(search.findViewById(R.id.techinfoSteering));
        SearchRig.ok(ShadowDialog.getLatestDialog());
        assertFalse(search.searchParams.has("sailSteering"));
    }

    @Test
    public void choicesEngineMakeAndFreeText() throws Exception {
        Search search = SearchRig.start();
        click(search.findViewById(R.id.techinfoBodyMaterial));
        Dialog materials = optionDialog();
        tapRow(list(materials), label(options("bodyMaterial"), 1));
        SearchRig.ok(materials);
        // Body material is stored as an array of ids.
        assertEquals(1, search.searchParams.getJSONArray("bodyMaterial").getInt(0));

        click(search.findViewById(R.id.myyja));
        Dialog sellers = optionDialog();
        // The seller row is found by the veneliike string, and choosing it stores postedBy as
        // "dealer".
        tapRow(list(sellers), search.getString(R.string.veneliike));
        SearchRig.ok(sellers);
        assertEquals("dealer", search.searchParams.getString("postedBy"));

        click(search.findViewById(R.id.moottorinmerkki));
        CommonSearchbarMultiChkEngMk engineMakes = picker(search, CommonSearchbarMultiChkEngMk.class);
        ListView makeList = engineMakes.findViewById(R.id.multiChkListView);
        SearchRig.waitUntil(() -> makeList.getAdapter() != null);
        // The expected engine make is the first entry listed for boatTypeId=8. tapRow fails unless
        // the picker shows that name.
        JSONObject engineMake = options("make?boatTypeId=8").getJSONObject(0);
        tapRow(makeList, engineMake.getString("name"));
        shadowOf(engineMakes).clickMenuItem(R.id.action_addpost);
        deliver(search, engineMakes);
        assertEquals(engineMake.getInt("id"), search.searchParams.getJSONArray("engineMake").getInt(0));

        // Free text is entered in a rey Dialog and confirmed with its positive action.
        click(search.findViewById(R.id.tvfreeEdtSearchText));
        com.rey.material.app.Dialog freeText = (com.rey.material.app.Dialog) ShadowDialog.getLatestDialog();
        ((EditText) freeText.findViewById(R.id.etAdIDtoEdt)).setText("Yamarin");
        click(freeText.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE));
        assertEquals("Yamarin", search.searchParams.getString("searchText"));
        assertEquals("Yamarin", text(search, R.id.tvfreeEdtSearchTexttxt));
        // countFollows has already matched the button to the server. The > 0 check adds that the
        // text finds at least one ad.
        assertTrue(countFollows(search) > 0);
    }

    @Test
    public void engineTypesAndAStrokeFromOneList() throws Exception {
        Search search = SearchRig.start();
        // The list starts with the two strokes (ids 1 and 2), which go as engineStroke.
        click(search.findViewById(R.id.engineType));
        Dialog engineTypes = optionDialog();
        // Two engine types are picked by their labels. Both go into engineType and no engineStroke
        // is set.
        tapRow(list(engineTypes), "Perämoottori");
        tapRow(list(engineTypes), "Sisämoottori");
        SearchRig.ok(engineTypes);
        assertEquals(2, search.searchParams.getJSONArray("engineType").length());
        assertTrue(!search.searchParams.has("engineStroke"));
        // The count for either type is kept to compare with the narrower search below.
        int eitherType = countFollows(search);
        assertTrue(eitherType > 0);

        click(search.findViewById(R.id.engineType));
        Dialog strokes = optionDialog();
        // Picking the 4-tahti row in the same list stores engineStroke 2.
        tapRow(list(strokes), "4-tahti");
        SearchRig.ok(strokes);
        assertEquals(2, search.searchParams.getJSONArray("engineStroke").getInt(0));
        // Adding the stroke narrows the search, so the count must drop strictly.
        assertTrue(countFollows(search) < eitherType);
    }
}
