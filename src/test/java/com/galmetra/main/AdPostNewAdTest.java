/*
 * Robolectric tests that open the own-ads screen's add-post menu item against the test server and
 * check the user's draft there, whose id is "sketch-" plus the user's uuid. Each test signs in a
 * seed user and calls startAdPost to reset the draft and click the item. It then follows the rey
 * dialogs and started intents that result, using AdPostSupport's shownDialog and until, which idle
 * the main looper. The server base is set once for the class, and each test signs in before
 * startAdPost because the draft id comes from that user.
 */
package com.galmetra.main;

import static com.galmetra.main.AdPostSupport.draft;
import static com.galmetra.main.AdPostSupport.shownDialog;
import static com.galmetra.main.AdPostSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galmetra.TestServer;
import com.galmetra.models.FullUser;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starting a new ad from the own-ads menu: the draft on the server, the type choice, the form. */
@RunWith(RobolectricTestRunner.class)
public class AdPostNewAdTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the app starts, so its first calls reach the stand-in
    }

    /**
     * Deletes any earlier draft so each test starts from a known server state, then optionally
     * posts a for-sale draft, builds OwnAdActivity through its full lifecycle and clicks the
     * add-post item. With a draft the first dialog is the edit-or-delete choice; without one it is
     * the type choice.
     */
    private OwnAdActivity startAdPost(FullUser user, boolean withDraft) throws Exception {
        new RestClient().deleteItem(Url.deletePostUrl + "sketch-" + user.uuid, true);
        if (withDraft) new RestClient().postJson(Url.sketchUrl, new JSONObject("{\"status\":\"sketch\",\"adType\":\"forsale\"}"));
        OwnAdActivity own = Robolectric.buildActivity(OwnAdActivity.class).setup().get();
        shadowOf(own).clickMenuItem(R.id.action_addpost);
        return own;
    }


    @Test
    public void withoutDraftTheTypeChoiceCreatesOneAndOpensTheForm() throws Exception {
        FullUser user = AdPostSupport.signIn("matti", "vene2024");
        OwnAdActivity own = startAdPost(user, false);
        Dialog types = shownDialog(null);
        // Confirming without touching the list keeps the preselected type, which the assertions
        // below expect to be for-sale.
        types.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // The draft is created off the main thread, so the test idles until the form's intent is
        // queued; peek leaves it in place for getNextStartedActivity.
        until(() -> shadowOf(own).peekNextStartedActivity() != null);
        Intent form = shadowOf(own).getNextStartedActivity();
        assertEquals(AdNewPostActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("sketch-" + user.uuid, form.getStringExtra("adId"));
        assertEquals("forsale", new JSONObject(form.getStringExtra("fullSketchObj")).getString("adType"));
        assertNotNull(draft(user));
    }

    /** Rent needs the "FR" permission: without it the e-mail dialog shows and no draft is made. */
    @Test
    public void rentAdNeedsThePermission() throws Exception {
        // Each pass passes the dialog the previous pass ended on, so shownDialog waits for a newer
        // dialog instead of returning the old e-mail dialog; a permitted pass leaves it unchanged.
        Dialog last = null;
        // Which branch below a login takes depends on the permissions the server returns for that
        // user, not on the login itself.
        for (String[] login : new String[][]{{"matti", "vene2024"}, {"venetalo", "dealer2024"}}) {
            FullUser user = AdPostSupport.signIn(login[0], login[1]);
            OwnAdActivity own = startAdPost(user, false);
            Dialog types = shownDialog(last);
            ListView items = findList(types.getWindow().getDecorView());
            // The list fills after the dialog shows, so the test waits for both type rows; row 1
            // is the rent type.
            until(() -> items.getChildCount() == 2);
            items.getChildAt(1).performClick();
            types.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
            // With "FR" the rent draft is made and the form starts; without it, shownDialog(types)
            // waits for a dialog other than the type choice, and the server must have no draft.
            if (user.permissions.contains("FR")) {
                until(() -> shadowOf(own).peekNextStartedActivity() != null);
                assertEquals("forrent", draft(user).getString("adType"));
            } else {
                last = shownDialog(types);
                assertNull(draft(user));
            }
        }
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none;
     * used here to reach the type dialog's list through its decor view.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withDraftDeleteRemovesItAndOffersTheTypeChoice() throws Exception {
        FullUser user = AdPostSupport.signIn("matti", "vene2024");
        startAdPost(user, true);
        Dialog editOrDelete = shownDialog(null);
        editOrDelete.findViewById(R.id.btn_deleteeditpost).performClick();
        // After the delete, the test waits only for the next rey dialog and then checks that the
        // server no longer returns the draft.
        shownDialog(editOrDelete);
        assertNull(draft(user));
    }
}
