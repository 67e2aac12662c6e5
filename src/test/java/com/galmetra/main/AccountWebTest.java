/*
 * Tests InAppWeb, which loads the URL given in the shareurl extra into its web view. Robolectric's
 * WebView does no loading, so the tests call the view client's onPageFinished and push history
 * entries themselves. They then check the action bar title and what back presses do.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.galmetra.AccountSession;
import com.galmetra.TestServer;
import com.garvolix.galmetra.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A web page inside the app (InAppWeb). */
@RunWith(RobolectricTestRunner.class)
public class AccountWebTest {
    @BeforeClass
    public static void server() {
        // Before the first application of the run, so that Url's addresses are the stand-in's.
        TestServer.base();
    }

    /**
     * Base URL of the test server, read before every test and joined with page paths.
     */
    private String base;

    @Before
    public void base() {
        base = TestServer.base();
    }

    /**
     * Builds InAppWeb through setup; the title extra is added only when given, so null tests the
     * screen with no title extra.
     */
    private InAppWeb open(String url, String title) {
        Intent intent = new Intent(AccountSession.context(), InAppWeb.class).putExtra("shareurl", url);
        if (title != null) {
            intent.putExtra("title", title);
        }
        return Robolectric.buildActivity(InAppWeb.class, intent).setup().get();
    }

    @Test
    public void titleIsTheExtraOrElseThePagesOwn() {
        InAppWeb named = open(base + "dsa", "Tietoa mainoksesta");
        ShadowWebView page = shadowOf((WebView) named.findViewById(R.id.web_viewer));
        // The page-finished callback is called by hand; with a title extra, the bar keeps that
        // extra.
        page.getWebViewClient().onPageFinished(named.findViewById(R.id.web_viewer), base + "dsa");
        assertEquals("Tietoa mainoksesta", named.getSupportActionBar().getTitle().toString());

        InAppWeb untitled = open(base + "dsa", null);
        WebView view = untitled.findViewById(R.id.web_viewer);
        // The view loads exactly the shareurl extra.
        assertEquals(base + "dsa", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "dsa");
        // Without the extra, the bar takes the view's own title once the page has finished.
        assertEquals(view.getTitle(), untitled.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        InAppWeb web = open(base + "dsa", null);
        WebView view = web.findViewById(R.id.web_viewer);
        // Robolectric's WebView has no engine: the pages it visits are recorded by hand.
        shadowOf(view).pushEntryToHistory(base + "dsa");
        shadowOf(view).pushEntryToHistory(base + "cmp/page?platform=android");
        // With two entries, the first back goes to the earlier page and leaves the activity open,
        // after which canGoBack is false.
        web.onBackPressed();
        assertFalse(web.isFinishing());
        assertFalse(view.canGoBack());
        // With no history left, the next back finishes the activity.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
