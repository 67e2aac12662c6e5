/*
 * Follows an ad report from the ad page to the report screen. Tapping report must start an intent
 * that carries the ad id. Submitting with no type chosen shows an error dialog and highlights the
 * radio section. Choosing a tab and the first type resets that highlight. A second submit then
 * shows a dialog with a non-empty message, and its negative action finishes the screen.
 */
package com.galmetra.main;

import static com.galmetra.main.AdviewTesting.page;
import static com.galmetra.main.AdviewTesting.tap;
import static com.galmetra.main.AdviewTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galmetra.TestServer;
import com.garvolix.galmetra.R;
import com.google.android.material.tabs.TabLayout;
import com.rey.material.widget.RadioButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reporting an ad needs a type; with one, the server takes the report and its message shows. */
@RunWith(RobolectricTestRunner.class)
public class AdviewReportTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    @Test
    public void reportNeedsATypeThenTheServersMessageShowsAndTheScreenCloses() throws Exception {
        Intent intent = tap(page("1003"), R.id.btnReport);
        assertEquals("1003", intent.getStringExtra("reportAdId"));
        ReportAdActivity report = Robolectric.buildActivity(ReportAdActivity.class, intent).setup().get();
        RadioGroup sellerTypes = report.findViewById(R.id.rgrptsellerinfo);
        // The type buttons appear after background work, and getChildAt(0) below needs at least
        // one of them.
        waitUntil(() -> sellerTypes.getChildCount() > 0);

        report.findViewById(R.id.btn_reportSubmit).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(AdviewTesting.find(error.getWindow().getDecorView(), report.getString(R.string.err_select_reporttype)));
        // The highlight colour on the radio section marks the missing choice; checking a type must
        // turn it back to white.
        assertEquals(report.getColor(R.color.mdtryhighlight),
                ((ColorDrawable) report.findViewById(R.id.llreportradiosec).getBackground()).getColor());
        error.dismiss();

        TabLayout tabs = report.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        ((RadioButton) sellerTypes.getChildAt(0)).setChecked(true);
        assertEquals(report.getColor(R.color.white),
                ((ColorDrawable) report.findViewById(R.id.llreportradiosec).getBackground()).getColor());
        report.findViewById(R.id.btn_reportSubmit).performClick();
        // The error dialog stays the latest until another one appears, so the wait compares
        // against it. It also needs the success layout's text view, which rules out any other
        // dialog shown in between.
        waitUntil(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvdlgpostscssdesc) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        TextView message = done.findViewById(R.id.tvdlgpostscssdesc);
        assertEquals(false, message.getText().toString().isEmpty());
        // The negative action of the message dialog must finish the report screen.
        done.findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick();
        waitUntil(report::isFinishing);
    }
}
