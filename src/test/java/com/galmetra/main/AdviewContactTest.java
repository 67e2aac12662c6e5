/*
 * Robolectric tests of the two contact screens reached from an ad: CarAdViewMail, a lead form with
 * an optional trade-in vehicle, and MailToStartInbox for a signed-in user. form taps the ad's
 * button through AdviewTesting, builds the started screen from that intent and waits for its
 * loading dialog; offerTradeIn turns the switch on and waits again. Static values in Utility are
 * cleared before each test. A successful send is read from the form finishing, Utility.leadSent
 * and a toast.
 */
package com.galmetra.main;

import static com.galmetra.main.AdviewTesting.page;
import static com.galmetra.main.AdviewTesting.tap;
import static com.galmetra.main.AdviewTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.galmetra.TestServer;
import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lead form with its trade-in vehicle, and the inbox message. */
@RunWith(RobolectricTestRunner.class)
public class AdviewContactTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    @Before
    public void noDrafts() {
        // Static fields holding typed name, phone, e-mail, message and mail draft are emptied so
        // values left by an earlier test cannot fill a new form.
        Utility.savedNameValue = Utility.savedPhoneValue = Utility.savedEmailValue = Utility.savedMessageValue = "";
        Utility.mailDraft = "";
    }

    private static <T extends Activity> T form(Class<T> screen, String adId, int button) throws Exception {
        Intent intent = tap(page(adId), button);
        // The tap's intent must target the expected screen before it is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T form = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return form;
    }

    /** Waits for the loading dialog shown last: the form's lookups (makes, then own ads) run in turn. */
    private static void settle() throws Exception {
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, in which case there is nothing to wait for.
        if (loading != null) waitUntil(() -> !loading.isShowing());
    }

    /** Turns the trade-in switch on, which loads the makes again. */
    private static void offerTradeIn(Activity form) throws Exception {
        ((Switch) form.findViewById(R.id.swtExcopt)).setChecked(true);
        settle();
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    /** The trade-in rows' text fields by their key (make, model, year, price, kilometers). */
    private static AutoCompleteTextView row(Activity form, String key) {
        LinearLayout rows = form.findViewById(R.id.llParentitemLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's field carries its key as its tag; with no match the method returns null,
            // which one test uses to wait for the kilometers row to appear.
            AutoCompleteTextView field = rows.getChildAt(i).findViewById(R.id.edtExcnmval);
            if (key.equals(field.getTag())) return field;
        }
        return null;
    }

    private static void sendAndExpectSuccess(Activity form) throws Exception {
        form.findViewById(R.id.sendMail).performClick();
        // The form closing is the first sign of success; the static leadSent flag and a toast
        // confirm the send.
        waitUntil(form::isFinishing);
        assertTrue(Utility.leadSent);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestNeedsMessageNameValidPhoneAndEmailThenTheLeadIsSent() throws Exception {
        CarAdViewMail form = form(CarAdViewMail.class, "1002", R.id.btnMail);
        // A message of a single space still counts as empty and gets an error.
        type(form, R.id.mail_body, " ");
        form.findViewById(R.id.sendMail).performClick();
        assertNotNull(error(form, R.id.mail_body));

        type(form, R.id.mail_body, "Onko vene vielä myynnissä?");
        type(form, R.id.first, "");
        // An empty name, a phone with letters and an e-mail without a domain all get errors, and
        // the form stays open.
        type(form, R.id.second, "12ab");
        type(form, R.id.third, "matti@");
        form.findViewById(R.id.sendMail).performClick();
        assertNotNull(error(form, R.id.first));
        assertNotNull(error(form, R.id.second));
        assertNotNull(error(form, R.id.third));
        assertFalse(form.isFinishing());

        type(form, R.id.first, "Matti Meikäläinen");
        type(form, R.id.second, "0401234567");
        // Fixing name and phone clears their errors on the next send, while the e-mail error
        // remains, so every field is checked again on each send.
        form.findViewById(R.id.sendMail).performClick();
        assertNull(error(form, R.id.first));
        assertNull(error(form, R.id.second));
        assertNotNull(error(form, R.id.third));

        type(form, R.id.third, "matti@example.fi");
        sendAndExpectSuccess(form);
    }

    @Test
    public void tradeInByAdIdFillsLockedRowsButNotForThisAdOrAnUnknownId() throws Exception {
        CarAdViewMail form = form(CarAdViewMail.class, "1002", R.id.btnMail);
        offerTradeIn(form);
        JSONObject offered = AdviewTesting.ad("1001");

        // Three ids in order: this ad's own id gives the sameexchangeid toast, an unknown id shows
        // a dialog without the search field that the test dismisses, and another ad's id fills the
        // rows.
        for (String id : new String[]{"1002", "999999", "1001"}) {
            form.findViewById(R.id.rlexchoisedialog).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSearchId)).setText(id);
            ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok).performClick();
            if (id.equals("1002")) {
                assertEquals(form.getString(R.string.sameexchangeid), ShadowToast.getTextOfLatestToast());
            } else if (id.equals("999999")) {
                waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.edtSearchId) == null);
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        waitUntil(() -> row(form, "make").getText().length() > 0);
        assertEquals(offered.getJSONObject("make").getString("name"), row(form, "make").getText().toString());
        assertEquals(offered.getString("model"), row(form, "model").getText().toString());
        assertEquals(offered.getString("year"), row(form, "year").getText().toString());
        // Rows filled from an ad are locked against editing.
        assertFalse(row(form, "make").isFocusable());

        type(form, R.id.mail_body, "Kiinnostaisiko vaihto?");
        type(form, R.id.first, "Liisa Virtanen");
        type(form, R.id.second, "0409876543");
        type(form, R.id.third, "liisa.virtanen@example.fi");
        sendAndExpectSuccess(form);
    }

    @Test
    public void typedTradeInNeedsMakeModelAndAPlausibleYear() throws Exception {
        CarAdViewMail form = form(CarAdViewMail.class, "1004", R.id.btnMail);
        offerTradeIn(form);
        type(form, R.id.mail_body, "Vaihdossa vene.");
        type(form, R.id.first, "Liisa Virtanen");
        type(form, R.id.second, "0409876543");
        type(form, R.id.third, "liisa.virtanen@example.fi");
        // A year of 1850 with make and model still empty keeps the form open.
        row(form, "year").setText("1850");
        form.findViewById(R.id.sendMail).performClick();
        assertFalse(form.isFinishing());

        // With make, model, a year of 2005 and a price, the lead goes through.
        row(form, "make").setText("Buster");
        row(form, "model").setText("M");
        row(form, "year").setText("2005");
        row(form, "price").setText("7000");
        sendAndExpectSuccess(form);
    }

    @Test
    public void signedInUserOffersOneOfTheirOwnAdsFromAnotherSite() throws Exception {
        AdviewTesting.signIn("matti");
        CarAdViewMail form = form(CarAdViewMail.class, "1002", R.id.btnMail);
        offerTradeIn(form);
        // The count of the user's own ads has ended (form): only then does a tap load them.
        Spinner ownAds = form.findViewById(R.id.exlstspinner);
        assertTrue(ownAds.isEnabled());
        form.findViewById(R.id.rlexchoisespiner).performClick();
        settle();
        // More than 2 entries: a site header and at least one ad.
        assertTrue(ownAds.getAdapter().getCount() > 2);
        // Row 0 is the first site's header; row 1 is that site's first ad.
        ownAds.setSelection(1);
        waitUntil(() -> row(form, "kilometers") != null);
        assertFalse(row(form, "make").getText().toString().isEmpty());
        CharSequence picked = ((android.widget.TextView) form.findViewById(R.id.tvdialogval)).getText();
        // Another site's header row is no pick: the chosen ad stays.
        ownAds.setSelection(2);
        // Idling lets any selection handler run before the picked value is compared.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(picked.toString(), ((android.widget.TextView) form.findViewById(R.id.tvdialogval)).getText().toString());
        assertNotNull(row(form, "kilometers"));
        type(form, R.id.mail_body, "Vaihtoon käy auto.");
        sendAndExpectSuccess(form);
    }

    @Test
    public void signedInUserSendsAnInboxMessage() throws Exception {
        AdviewTesting.signIn("liisa");
        MailToStartInbox form = form(MailToStartInbox.class, "1002", R.id.btnInbox);
        type(form, R.id.mail_body, "Hei, onko vene vielä myynnissä?");
        form.findViewById(R.id.sendMail).performClick();
        // Success for an inbox message is a dialog with msg_successinboxcreate plus the static
        // inboxChanged flag; confirming it finishes the form with RESULT_OK.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Utility.inboxChanged);
        assertNotNull(AdviewTesting.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                form.getString(R.string.msg_successinboxcreate)));
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(form).getResultCode());
    }
}
