/*
 * Drives a SearchResult list through its ad pager. It opens a search, waits for the first ads,
 * checks that the adapter has one page more than the loaded ads, and swipes to page 1 to compare
 * its title with that ad's make and model. It then moves to the last loaded ad and waits for the
 * list to grow. The page after it must then hold the newly loaded ad. pageAt is the lookup that
 * all these steps share.
 */
package com.galmetra.main;

import static com.galmetra.main.AdviewTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetra.TestServer;
import com.garvolix.galmetra.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Swiping through a result list's ad pages; the list's next page loads at its last ad. */
@RunWith(RobolectricTestRunner.class)
public class AdviewPagerTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    /**
     * Scans the activity's fragments for the CarPager at this position that already has a view. It
     * returns null while that page is not yet created or has no view, so callers poll it with
     * waitUntil.
     */
    private static CarPager pageAt(SearchResult list, int position) {
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof CarPager && ((CarPager) f).adPosition == position && f.getView() != null) return (CarPager) f;
        return null;
    }

    @Test
    public void swipingShowsTheNextAdAndTheLastLoadedAdLoadsTheNextPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResult.class)
                .putExtra("classname", "Search").putExtra("search_url", "{}");
        SearchResult list = Robolectric.buildActivity(SearchResult.class, intent).setup().get();
        // The ads and the adapter are filled in the background, so both must exist before the
        // count is read.
        waitUntil(() -> list.boatList.size() > 0 && list.viewPager.getAdapter() != null);
        int loaded = list.boatList.size();
        // One more page than the ads loaded: the placeholder while the list has more.
        assertEquals(loaded + 1, list.viewPager.getAdapter().getCount());

        list.viewPager.setCurrentItem(1);
        waitUntil(() -> pageAt(list, 1) != null);
        String title = ((TextView) pageAt(list, 1).getView().findViewById(R.id.tvTitle)).getText().toString();
        // Both sides pass through Html.fromHtml, so markup or entities in make or model compare
        // alike; startsWith lets the title carry more text after them.
        assertTrue(title, title.startsWith(Html.fromHtml(list.boatList.get(1).getMake() + " " + list.boatList.get(1).getModel()).toString()));

        // Landing on index loaded-1 is what makes the list fetch its next page.
        list.viewPager.setCurrentItem(loaded - 1);
        waitUntil(() -> list.boatList.size() > loaded);
        // The adapter may lag behind the list, so index loaded is only shown once the count has
        // caught up; for example, 15 loaded ads need a count of at least 16 before
        // setCurrentItem(15).
        waitUntil(() -> list.viewPager.getAdapter().getCount() >= list.boatList.size());
        list.viewPager.setCurrentItem(loaded);
        waitUntil(() -> pageAt(list, loaded) != null);
        // Identity rather than equals: the page must hold the very object that boatList stores at
        // that index.
        assertTrue(pageAt(list, loaded).boat == list.boatList.get(loaded));
    }
}
