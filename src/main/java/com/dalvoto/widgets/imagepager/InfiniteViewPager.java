package com.dalvoto.widgets.imagepager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for an InfinitePagerAdapter: setCurrentItem takes a real index and moves to the page
 * of that index in the middle of the virtual range, so the user can swipe both ways from there.
 * setOldCurrentItem moves to a virtual position as a plain ViewPager does.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            int realCount = ((InfinitePagerAdapter) getAdapter()).getRealCount();
            // The offset is a whole number of rounds, so virtual % realCount is the real index.
            item += (getAdapter().getCount() / 2 / realCount) * realCount;
        }
        super.setCurrentItem(item, false);
    }

    public void setOldCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
