/*
 * Pager adapter that presents another PagerAdapter as a fixed 5000-page strip so a ViewPager can
 * be swiped around in a loop. It maps each virtual position to a real one with a modulo over the
 * wrapped adapter's count when it creates or destroys pages. It passes the update, view-matching
 * and saved-state calls straight to the wrapped adapter.
 */
package com.dalvoto.widgets.imagepager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.galmetra.util.Log;

public class InfinitePagerAdapter extends PagerAdapter {

    private PagerAdapter wrappedAdapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        wrappedAdapter = adapter;
    }

    //just for logging real and virtual position
    private void logMessage(String message) {
        Log.debug("InfinitePagerAdapter", message);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        wrappedAdapter.startUpdate(container);
    }

    public int getRealCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public int getCount() {
        // A fixed virtual size, independent of the wrapped count.
        return 5000;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int virtualPosition) {
        // For example, with 6 real pages, virtual position 4999 maps to 4999 % 6 = 1.
        int realPosition = virtualPosition % getRealCount();
        return wrappedAdapter.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int virtualPosition, Object object) {
        int realPosition = virtualPosition % getRealCount();
        logMessage("destroyItem: real position: " + virtualPosition);
        logMessage("destroyItem: virtual position: " + realPosition);
        wrappedAdapter.destroyItem(container, realPosition, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page objects come from the wrapped adapter's instantiateItem, so it is the one that
        // can match them to views.
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        wrappedAdapter.finishUpdate(container);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        wrappedAdapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return wrappedAdapter.saveState();
    }

}
