/*
 * Drives the UserFeedback screen through three flows: private feedback, business feedback on the
 * second tab, and the account-closing request opened with the isForAcctClose extra. Each test
 * builds the activity into the shared feedback field, and the helpers below only read that field,
 * so a test must build the activity before using them. Errors are read back from field errors or
 * the issue row's background colour. Success is judged only by a dialog showing the feedback-done
 * title.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.garvolix.galmetra.R;
import com.google.android.material.tabs.TabLayout;
import com.rey.material.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Feedback to customer service (private, business) and the account-closing request. */
@RunWith(RobolectricTestRunner.class)
public class AccountFeedbackTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    /**
     * Runs before every test, so each one starts from the state AccountSession.freshProcess sets
     * rather than from what an earlier test left, such as the sign-in done by the account-closing
     * test.
     */
    @Before
    public void freshProcess() {
        AccountSession.freshProcess();
    }

    /**
     * Assigned by each test before any helper runs; every helper dereferences it, so a null here
     * fails with NullPointerException.
     */
    private UserFeedback feedback;

    /**
     * The generic findViewById returns the rey material EditText, so callers can read getError
     * directly; a view of another class fails with ClassCastException.
     */
    private EditText field(int id) {
        return feedback.findViewById(id);
    }

    /**
     * One click runs the form's checks anew, so the first test calls it after each change to reach
     * the next error.
     */
    private void submit() {
        feedback.findViewById(R.id.btn_feedbackSubmit).performClick();
    }

    /** Picks an issue type in the app's own picker. */
    private void pickIssue(String label) throws Exception {
        feedback.findViewById(R.id.rlIssueType).performClick();
        // The picker may appear later than the click, so this polls until the latest dialog shows
        // the label before using it; reading getLatestDialog at once could give an older dialog.
        AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), label));
        Dialog picker = ShadowDialog.getLatestDialog();
        // Clicks the view in the picker whose text equals the label, found by AccountSession.find
        // in the dialog's decor view.
        AccountSession.find(picker.getWindow().getDecorView(), label).performClick();
        // The choice takes effect only after the positive button; the first test relies on this,
        // because after it the next submit reports a field error instead of the issue row.
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    private void sentAndDone() throws Exception {
        submit();
        String done = feedback.getString(R.string.feedbackdonedialogtitle);
        // Success is recognised only by the latest dialog showing the done title.
        AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), done));
    }

    @Test
    public void privateFeedbackNamesEachBadFieldInTheCodesOrderThenIsSent() throws Exception {
        feedback = Robolectric.buildActivity(UserFeedback.class).setup().get();
        // An empty form is submitted first: the issue type is checked before any text field, and
        // it is marked by the highlight background rather than by a field error.
        submit();
        assertEquals(feedback.getResources().getColor(R.color.mdtryhighlight),
                ((ColorDrawable) feedback.findViewById(R.id.rlIssueType).getBackground()).getColor());

        // With an issue chosen, each later submit shows one error, in the order username, email,
        // phone, message, and filling one field reveals the next.
        pickIssue("Muu palaute ja neuvonta");
        submit();
        assertEquals(feedback.getString(R.string.error_username), field(R.id.edtUsername).getError().toString());
        field(R.id.edtUsername).setText("Testi Käyttäjä");
        submit();
        assertEquals(feedback.getString(R.string.email_field_required), field(R.id.edtUserEmail).getError().toString());
        // An address with nothing after the at sign gives the invalid-email error instead of the
        // required one.
        field(R.id.edtUserEmail).setText("testi@");
        submit();
        assertEquals(feedback.getString(R.string.error_invalid_email), field(R.id.edtUserEmail).getError().toString());
        field(R.id.edtUserEmail).setText("testi@example.fi");
        // A two-digit phone number is rejected; clearing it moves the error to the message, so an
        // empty phone is accepted.
        field(R.id.edtUserphno).setText("12");
        submit();
        assertEquals(feedback.getString(R.string.invalidmobfbvw), field(R.id.edtUserphno).getError().toString());
        field(R.id.edtUserphno).setText("");
        submit();
        assertEquals(feedback.getString(R.string.mandatoryt_field_require), field(R.id.edtUserfeedbackMsg).getError().toString());
        field(R.id.edtUserfeedbackMsg).setText("Hakutulokset latautuvat hitaasti.");
        // With every field valid, the same submit sends the feedback and the done dialog follows.
        sentAndDone();
    }

    @Test
    public void businessFeedbackOffersTheBusinessIssuesAndIsSent() throws Exception {
        feedback = Robolectric.buildActivity(UserFeedback.class).setup().get();
        ((TabLayout) feedback.findViewById(R.id.tabs)).getTabAt(1).select();
        // After the tab at index 1 is selected, the picker must offer this business label; the
        // phone is left empty here too.
        pickIssue("Liikkeen tietojen muutokset");
        field(R.id.edtUsername).setText("Venetalo Oy");
        field(R.id.edtUserEmail).setText("myynti@example.fi");
        field(R.id.edtUserfeedbackMsg).setText("Osoitteemme on muuttunut.");
        sentAndDone();
    }

    @Test
    public void accountClosingNeedsAnOptionThenIsSentForTheSignedInUser() throws Exception {
        // The closing request is sent for the signed-in user, so the first seed user is signed in
        // before the activity is built.
        AccountSession.signIn(AccountSession.seedUser(0));
        Intent close = new Intent(AccountSession.context(), UserFeedback.class).putExtra("isForAcctClose", true);
        feedback = Robolectric.buildActivity(UserFeedback.class, close).setup().get();
        field(R.id.edtUserfeedbackMsg).setText("Suljen tunnukseni.");
        // Submitting without ticking the deactivation checkbox shows a dialog with the
        // select_on_acctchkbox text instead of sending.
        submit();
        AccountSession.waitUntil(() -> AccountSession.shows(ShadowDialog.getLatestDialog(), feedback.getString(R.string.select_on_acctchkbox)));
        // Dismissed so that sentAndDone later sees the done dialog as the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // In closing mode no error is put on the username field, although it was never filled.
        assertNull(field(R.id.edtUsername).getError());

        // Ticking the checkbox is the only change needed before the request goes through.
        feedback.findViewById(R.id.chkdeact).performClick();
        sentAndDone();
    }
}
