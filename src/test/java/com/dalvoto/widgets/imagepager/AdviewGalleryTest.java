/*
 * A Robolectric test that walks an ad's image gallery end to end. It opens the single-ad screen
 * for id 1001, taps its second image and checks the started gallery against the image list a
 * search returns, then pages, pinches and shares inside the gallery. waitUntil pumps the main
 * looper while background work finishes, touch builds multi-finger events, and counter reads the
 * page label.
 */
package com.dalvoto.widgets.imagepager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetra.TestServer;
import com.galmetra.main.CarAdviewSingle;
import com.galmetra.util.RestClient;
import com.galmetra.util.Url;
import com.garvolix.galmetra.R;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The gallery opens at the tapped image, counts "n / N", wraps, zooms and shares a file. */
@RunWith(RobolectricTestRunner.class)
public class AdviewGalleryTest {
    @BeforeClass
    public static void server() {
        TestServer.base();
    }

    interface Check {
        boolean holds();
    }

    /**
     * Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s; the final assert
     * fails the test if the check never held.
     */
    private static void waitUntil(Check done) throws Exception {
        for (int i = 0; i < 1000 && !done.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.holds());
    }

    private static String counter(ImageViewPager gallery) {
        return ((TextView) gallery.findViewById(R.id.imagecounter)).getText().toString();
    }

    /**
     * xy holds x, y pairs, one per finger, so four numbers make two pointers with ids 0 and 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void galleryOpensAtTheTappedImageWrapsZoomsAndShares() throws Exception {
        CarAdviewSingle single = Robolectric.buildActivity(CarAdviewSingle.class,
                new Intent().putExtra("fullAdId", "1001")).setup().get();
        // The ad's fragment arrives after background loading, so the test waits for it before
        // touching the image row.
        waitUntil(() -> single.getSupportFragmentManager().findFragmentById(R.id.carframe) != null);
        ViewGroup images = single.findViewById(R.id.llImages);
        images.getChildAt(1).performClick();
        // getNextStartedActivity removes the intent from the queue, so later reads see only newer
        // starts.
        Intent opened = shadowOf(single).getNextStartedActivity();
        assertEquals(ImageViewPager.class.getName(), opened.getComponent().getClassName());
        String url = Url.searchUrl + "?identificationList=1001";
        JSONArray served = new JSONArray(new RestClient(url).getJsonArrayText(url)).getJSONObject(0).getJSONArray("images");
        String[] urls = opened.getStringArrayExtra("imgUrls");
        assertEquals(served.length(), urls.length);
        assertEquals(served.getJSONObject(1).getJSONObject("largeThumbnail").getString("url"), urls[1]);

        ImageViewPager gallery = Robolectric.buildActivity(ImageViewPager.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        // Tapping the second image opens at index 1, shown as 2 / 3; next from 3 wraps to 1, and
        // two prev taps from 1 go to 3 then 2.
        assertEquals("2 / 3", counter(gallery));
        gallery.findViewById(R.id.imageNext).performClick();
        assertEquals("3 / 3", counter(gallery));
        gallery.findViewById(R.id.imageNext).performClick();
        assertEquals("1 / 3", counter(gallery));
        gallery.findViewById(R.id.imagePrev).performClick();
        gallery.findViewById(R.id.imagePrev).performClick();
        assertEquals("2 / 3", counter(gallery));

        ImageViewPager.ImageFragment page = null;
        // The loop keeps the last fragment in the list that has a view.
        for (Fragment f : gallery.getSupportFragmentManager().getFragments())
            if (f instanceof ImageViewPager.ImageFragment && f.getView() != null) page = (ImageViewPager.ImageFragment) f;
        View zoomView = page.mZoomView;
        // Gives the view 300 by 400 bounds so the touch points fall inside it.
        zoomView.layout(0, 0, 300, 400);
        zoomView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second finger's index 1 is shifted into the action's pointer-index bits. The fingers
        // start 50 px apart on each axis and move to 100 apart, doubling their distance, which the
        // assert expects as zoom 2 within 0.01.
        zoomView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
        zoomView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 75, 75, 175, 175));
        assertEquals(2f, page.mZoomControl.getZoomState().getZoom(), 0.01f);

        gallery.findViewById(R.id.ivShrImage).performClick();
        // peek waits without taking the intent, so the next line still gets it.
        waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(gallery.getString(R.string.file_provider_authority), file.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new String[]{"image/*"}, new String[]{share.getType()});

        // A permission answer shares once when every permission is granted, and not when one is denied.
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // 0 and -1 are Android's granted and denied codes, so this first answer denies the write
        // permission.
        gallery.onRequestPermissionsResult(com.galmetra.main.CheckPermission.storageRequestCode, storage, new int[]{0, -1});
        gallery.onRequestPermissionsResult(com.galmetra.main.CheckPermission.storageRequestCode, storage, new int[]{0, 0});
        waitUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        // Every share either answer started runs on the serial executor: let them all end.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks one by one in order, so the latch falls only after every
        // share queued before it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(30, java.util.concurrent.TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
        // Taking one chooser and then null shows the denied answer started no share.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
    }
}
