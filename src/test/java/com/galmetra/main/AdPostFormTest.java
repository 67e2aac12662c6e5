/*
 * Tests AdNewPostActivity against the test server. Each test signs in, deletes the user's draft,
 * creates a new one and opens the form on it, then acts on the form and reads the draft back from
 * the server to see what was saved. Photos come from a gallery provider declared here, which
 * answers each query with the URI's path in _data, so a JPEG written to the cache dir can be
 * picked. The user field is set by openForm and read by the draft helpers, so openForm must run
 * first in every test. Changes reach the server asynchronously, so checks wait through until.
 */
package com.galmetra.main;

import static com.galmetra.main.AdPostSupport.choose;
import static com.galmetra.main.AdPostSupport.draft;
import static com.galmetra.main.AdPostSupport.listOf;
import static com.galmetra.main.AdPostSupport.row;
import static com.galmetra.main.AdPostSupport.shownDialog;
import static com.galmetra.main.AdPostSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetra.TestServer;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.galmetra.util.Utility;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Spinner;
import com.wx.wheelview.widget.WheelView;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The ad form: each change saved to the draft, pickers, sections, photos, publishing, leaving. */
@RunWith(RobolectricTestRunner.class)
public class AdPostFormTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the app starts, so its first calls reach the stand-in
    }

    /**
     * User of the latest openForm; its uuid names the draft as "sketch-" plus the uuid.
     */
    private FullUser user;

    /** A fresh draft made as SketchOperation's CreateSketch makes it, opened as its edit button opens it. */
    private AdNewPostActivity openForm(String adType) throws Exception {
        // No image limit and no extra fields.
        return openForm(adType, 0);
    }

    private AdNewPostActivity openForm(String adType, int imageLimit) throws Exception {
        return openForm(adType, imageLimit, new JSONObject());
    }

    private AdNewPostActivity openForm(String adType, int imageLimit, JSONObject fields) throws Exception {
        user = AdPostSupport.signIn("matti", "vene2024");
        // A positive value overrides the maximum photo count before the form is built; 0 leaves
        // the setting as it was.
        if (imageLimit > 0) Utility.setMaxImageLimit(RuntimeEnvironment.getApplication(), imageLimit);
        // Deletes this user's earlier draft, so each test begins with one new draft and nothing
        // left by another test.
        new RestClient().deleteItem(Url.deletePostUrl + "sketch-" + user.uuid, true);
        // Creates the draft with boat type 1, the given ad type and an engine; the server's reply
        // becomes the draft JSON handed to the form.
        JSONObject sketch = new RestClient().postJson(Url.sketchUrl, new JSONObject()
                .put("status", "sketch").put("boatType", 1).put("adType", adType).put("hasEngine", true));
        // Extra fields are written onto the draft with a PUT, and its reply replaces the created
        // draft, so the form opens with them.
        if (fields.length() > 0) sketch = new RestClient().putJson(Url.adsPrefix + "sketch-" + user.uuid, fields);
        // Opens the form as the draft's edit button does, passing the whole draft and its id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdNewPostActivity.class)
                .putExtra("fullSketchObj", sketch.toString()).putExtra("adId", "sketch-" + user.uuid);
        AdNewPostActivity form = Robolectric.buildActivity(AdNewPostActivity.class, intent).setup().get();
        until(() -> true);
        return form;
    }


    /** Picks a photo from the gallery through the form's spinner; the system picker returns its URI. */
    private static void pickPhoto(AdNewPostActivity form, Color colour, String name) throws Exception {
        // The add button shows a source spinner; position 0 must start an ACTION_PICK_IMAGES
        // intent for result.
        form.findViewById(R.id.btnAddNewImg).performClick();
        ((Spinner) form.findViewById(R.id.spnOptImgSel)).setSelection(0);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        File file = new File(form.getCacheDir(), name);
        // Writes a 64 by 48 JPEG into the cache dir under the given name, so the picked URI points
        // at a real file.
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        photo.getGraphics().setColor(colour);
        photo.getGraphics().fillRect(0, 0, 64, 48);
        ImageIO.write(photo, "jpg", file);
        Intent result = new Intent();
        // The file's absolute path becomes the path of a content URI under the Gallery authority,
        // carried in ClipData.
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://" + Gallery.AUTHORITY + file.getPath())));
        // Returns the result to the form as if the picker answered OK.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /** The media store's answer for a picked URI: the file's path in the "_data" column. */
    public static class Gallery extends ContentProvider {
        /**
         * setupContentProvider registers the provider under this authority, so a test must call it
         * before picking photos.
         */
        static final String AUTHORITY = "adpost.gallery";

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // One row with the single _data column holding the URI's path, which pickPhoto made
            // the file's path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to prepare; returning true marks the provider as ready.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Chooses an action from the menu of the grid's photo at the position. */
    private static void photoAction(AdNewPostActivity form, int position, int action) {
        GridView grid = form.findViewById(R.id.grdUsrSlc);
        // The grid's child at the position is that photo's cell, and its own spinner lists the
        // actions.
        Spinner menu = grid.getChildAt(position).findViewById(R.id.spnOptReordImg);
        menu.setTag("false");
        // The action is found by its label, not by index; if no entry matches, nothing is
        // selected.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (form.getString(action).equals(menu.getAdapter().getItem(i))) menu.setSelection(i);
    }

    private JSONArray images() {
        // Reads the draft from the server on each call; with no images array it gives an empty
        // one, so length checks work before any upload.
        JSONArray images = draft(user).optJSONArray("images");
        return images == null ? new JSONArray() : images;
    }

    private String imageId(int i) {
        JSONObject image = images().optJSONObject(i);
        // Null when the draft has no image at that index.
        return image == null ? null : image.optString("id");
    }

    private static String gridId(AdNewPostActivity form, int position) {
        // Id of the photo at that grid position, from the adapter's ImageItem, compared with the
        // draft's ids.
        return ((ImageItem) ((GridView) form.findViewById(R.id.grdUsrSlc)).getAdapter().getItem(position)).getImageId();
    }

    @Test
    public void photosAndVideoLink() throws Exception {
        // Limit of 2 photos, so the add button turns off after the second one.
        AdNewPostActivity form = openForm("forsale", 2);
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        pickPhoto(form, Color.RED, "red.jpg");
        // Each upload must reach the draft before the next photo is picked.
        until(() -> images().length() == 1);
        pickPhoto(form, Color.BLUE, "blue.jpg");
        // Also waits until the grid's second cell has the id the server gave the second image, so
        // the ids compared below are the saved ones.
        until(() -> images().length() == 2 && gridId(form, 1).equals(imageId(1)));
        View add = form.findViewById(R.id.btnAddNewImg);
        assertFalse(add.isEnabled());

        String second = gridId(form, 1);
        // Setting photo 1 as main moves its id to index 0 in the draft.
        photoAction(form, 1, R.string.optSetMain);
        until(() -> second.equals(imageId(0)));
        photoAction(form, 0, R.string.optRotRight);
        // Rotating the first cell gives it a new id, so the grid's id there stops matching.
        until(() -> !second.equals(gridId(form, 0)));
        photoAction(form, 1, R.string.optDelImg);
        GridView grid = form.findViewById(R.id.grdUsrSlc);
        // Deleting one of two photos leaves one in both draft and grid, and the add button is on
        // again below the limit.
        until(() -> images().length() == 1 && grid.getAdapter().getCount() == 1);
        assertTrue(add.isEnabled());

        EditText video = form.findViewById(R.id.edtvideourl);
        // Each link is typed while the field has focus, then focus moves to the scroll view, so
        // the field's check runs as it loses focus.
        for (String link : new String[]{"https://example.com/boat.mp4", "https://www.youtube.com/watch?v=abcdefghijk"}) {
            video.requestFocus();
            video.setText(link);
            form.findViewById(R.id.scvFullAdPost).requestFocus();
        }
        // The mp4 link gives the invalid-video toast; only the YouTube link is saved, as the
        // draft's video url.
        assertEquals(form.getString(R.string.error_invalid_videourl), ShadowToast.getTextOfLatestToast());
        until(() -> draft(user).optJSONObject("video") != null);
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", draft(user).getJSONObject("video").getString("url"));
    }

    /**
     * Fields of a complete for-sale ad, with ids as the server stores them; once the terms are
     * accepted, publishing turns on.
     */
    private static final String COMPLETE = "{\"boatType\":2,\"make\":4,\"model\":\"T 400\",\"year\":2015,"
            + "\"price\":5000,\"isPriced\":true,\"description\":\"Hyvä vene\",\"country\":73,\"region\":1,\"town\":1}";

    @Test
    public void publishCreatesTheAdAndTheSuccessDialogLeadsOn() throws Exception {
        AdNewPostActivity form = openForm("forsale", 0, new JSONObject(COMPLETE));
        View publish = form.findViewById(R.id.btn_adpostfull);
        // Publishing stays off until the terms checkbox is checked.
        assertFalse(publish.isEnabled());
        ((CheckBox) form.findViewById(R.id.chkTermsCondition)).setChecked(true);
        assertTrue(publish.isEnabled());
        // Publishing reacts to the touch-down event, so a touch is dispatched instead of a click.
        publish.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Dialog success = shownDialog(null);
        TextView text = success.findViewById(R.id.tvdlgpostscssdesc);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        String adId = shadowOf(form).getNextStartedActivity().getStringExtra("selAdId");
        RestClient ad = new RestClient(Url.adsUrl + "/" + adId);
        ad.fetchPreparedGet(0);
        assertEquals("forsale", new JSONObject(ad.getResponseBody()).getString("status"));
        // Publishing deletes the draft.
        until(() -> draft(user) == null);
        success.dismiss();
        // Closing the success dialog starts OwnAdActivity.
        until(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(OwnAdActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    /** A mandatory field left empty keeps publishing off, and the section's continue button marks it. */
    @Test
    public void missingMandatoryFieldIsMarked() throws Exception {
        // The complete ad with model set to null, so exactly one mandatory field is empty.
        AdNewPostActivity form = openForm("forsale", 0, new JSONObject(COMPLETE).put("model", JSONObject.NULL));
        ((CheckBox) form.findViewById(R.id.chkTermsCondition)).setChecked(true);
        assertFalse(form.findViewById(R.id.btn_adpostfull).isEnabled());
        ViewGroup basic = form.findViewById(R.id.llchildBasInfo);
        // The last child of the basic-info section is its continue button.
        basic.getChildAt(basic.getChildCount() - 1).performClick();
        int marked = form.getResources().getColor(R.color.mdtryhighlight);
        // Only the empty model row gets the highlight; the filled make row does not.
        assertEquals(marked, ((ColorDrawable) row(form, R.id.llchildBasInfo, "model").getBackground()).getColor());
        assertNotEquals(marked, ((ColorDrawable) row(form, R.id.llchildBasInfo, "make").getBackground()).getColor());
    }

    /** Back from the form cancels its uploads; a draft keeps its photos, one without any is deleted. */
    @Test
    public void leavingCancelsUploadsAndDropsAnImagelessDraft() throws Exception {
        AdNewPostActivity form = openForm("forsale");
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        pickPhoto(form, Color.RED, "red.jpg");
        until(() -> images().length() == 1);
        // Back while uploads are queued cancels each pending task and finishes the form, yet the
        // uploaded photo stays in the draft.
        form.onBackPressed();
        assertFalse(form.pendingTasks.isEmpty());
        for (AsyncTask<?, ?, ?> task : form.pendingTasks) assertTrue(task.isCancelled());
        assertTrue(form.isFinishing());
        assertEquals(1, images().length());

        // A new draft without photos is deleted when the form is left.
        openForm("forsale").onBackPressed();
        until(() -> draft(user) == null);
    }

    private int draftId(String key) {
        JSONObject ref = draft(user).optJSONObject(key);
        // The draft stores references as objects with an id; -1 means the key is absent or not an
        // object.
        return ref == null ? -1 : ref.optInt("id");
    }

    @Test
    public void eachChangeIsSavedAndTheSectionsFollowTheBoatType() throws Exception {
        AdNewPostActivity form = openForm("forsale");
        // Choosing this boat type saves id 3 and shows the sail and heating sections.
        choose(row(form, R.id.llchildBasInfo, "boatType"), "Purjevene");
        until(() -> draftId("boatType") == 3);
        until(() -> form.findViewById(R.id.llparentSailInfo).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.llparentHeatInfo).getVisibility());

        row(form, R.id.llchildBasInfo, "make").performClick();
        Dialog makes = shownDialog(null);
        ListView list = listOf(makes);
        // The last make is picked through its right-side icon and confirmed with OK; the saved id
        // is makeIds at the index whose name is makeNames at that index.
        int last = list.getAdapter().getCount() - 1;
        String make = AdNewPostActivity.makeNames.get(last);
        list.getAdapter().getView(last, null, list).findViewById(R.id.imgRight).performClick();
        makes.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        until(() -> draftId("make") == AdNewPostActivity.makeIds.get(last));
        assertEquals(make, ((TextView) row(form, R.id.llchildBasInfo, "make").findViewById(R.id.tvncsbttl)).getText().toString());

        // Changing to id 8 hides the sail and dealer accessory sections and clears make, so
        // draftId gives -1.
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
        // OK saves both years to the draft.
        pickYears(form, "2005", "2010", R.id.iv_ok);
        until(() -> draft(user).optInt("yearModelFrom") == 2005);
        assertEquals(2010, draft(user).getInt("yearModelTo"));
        // Cancel after picking other years leaves the draft and the form's postData at 2005.
        pickYears(form, "1999", "2001", R.id.iv_cancel);
        until(() -> ShadowDialog.getLatestDialog().isShowing() == false);
        assertEquals(2005, draft(user).getInt("yearModelFrom"));
        assertEquals("2005", form.postData.getString("yearModelFrom"));
    }

    private static void pickYears(AdNewPostActivity form, String from, String to, int button) throws Exception {
        row(form, R.id.llchildBasInfo, "yearModel").performClick();
        Dialog wheels = shownDialog(null);
        // Each pair is a wheel's id and 0 for the from year or 1 for the to year.
        for (int[] w : new int[][]{{R.id.p1, 0}, {R.id.p2, 1}}) {
            WheelView<String> wheel = wheels.findViewById(w[0]);
            // Steps through positions until the item equals the wanted year; if none matches, the
            // wheel stays on its last position.
            for (int i = 0; i < wheel.getWheelCount(); i++) {
                wheel.setSelection(i);
                if ((w[1] == 0 ? from : to).equals(wheel.getSelectionItem())) break;
            }
        }
        // Closes the dialog with the given OK or cancel button.
        wheels.findViewById(button).performClick();
    }

}
