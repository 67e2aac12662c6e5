/*
 * Wraps a BaseAdapter: data and view-type calls pass straight through and its change notifications
 * are relayed, while getView stacks each wrapped view over hidden backgrounds in a SwipeRow. The
 * row detects a sideways drag, moves its content and, through directionOf, shows the background
 * for the current offset. On release it resolves the position through the list view and asks the
 * listener. Backgrounds and the list view must be set before rows are built and swiped.
 */
package com.dalvoto.widgets.swipelistvew;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a list adapter so that its rows can be swiped sideways. While a row is dragged, the
 * background layout added for that direction shows behind it. When it is let go, the listener
 * decides whether the swipe acts and whether the row slides out before onSwipe is told.
 * Positions given to the listener are the ListView's own positions (header rows included).
 */
public class SwipeActionAdapter extends BaseAdapter {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    /**
     * Fractions of the row width: under a quarter is neutral, a quarter up to a half is normal,
     * and a half or more is far. On a 400 px row, dx -150 gives NORMAL_LEFT and dx 220 gives
     * FAR_RIGHT.
     */
    private static final float NORMAL_FRACTION = 0.25f;
    private static final float FAR_FRACTION = 0.5f;

    private final BaseAdapter adapter;
    private SwipeActionListener listener;
    private ListView listView;
    private boolean dimBackgrounds;
    /**
     * Read only when a new row is built, so backgrounds added later never reach rows already made.
     */
    private final Map<SwipeDirection, Integer> backgrounds = new HashMap<>();

    public SwipeActionAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    public SwipeActionAdapter setDimBackgrounds(Boolean dimBackgrounds) {
        this.dimBackgrounds = dimBackgrounds;
        return this;
    }

    /**
     * Without a list view no position resolves on release, so no swipe acts.
     */
    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        return this;
    }

    public SwipeActionAdapter addBackground(SwipeDirection direction, int layoutId) {
        backgrounds.put(direction, layoutId);
        return this;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view returned here is a SwipeRow, so a recycled one is cast back; its last child
        // is the wrapped view, offered to the wrapped adapter for reuse.
        SwipeRow row = (SwipeRow) convertView;
        View content = adapter.getView(position, row == null ? null : row.getChildAt(row.getChildCount() - 1), parent);
        if (row == null) {
            row = new SwipeRow(parent);
            // Backgrounds go in first, each tagged with its direction, so the content is the last
            // child, as content() and showBackground expect.
            for (SwipeDirection direction : SwipeDirection.values()) {
                Integer layoutId = backgrounds.get(direction);
                if (layoutId == null)
                    continue;
                View background = LayoutInflater.from(parent.getContext()).inflate(layoutId, row, false);
                background.setTag(direction);
                background.setVisibility(View.GONE);
                row.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            row.addView(content);
        } else if (content != row.getChildAt(row.getChildCount() - 1)) {
            row.removeViewAt(row.getChildCount() - 1);
            row.addView(content);
        }
        // A recycled row may still be shifted or showing a background from another item's swipe.
        content.setTranslationX(0);
        row.showBackground(SwipeDirection.DIRECTION_NEUTRAL);
        return row;
    }

    private SwipeDirection directionOf(float dx, int width) {
        if (width <= 0 || Math.abs(dx) < width * NORMAL_FRACTION)
            return SwipeDirection.DIRECTION_NEUTRAL;
        boolean far = Math.abs(dx) >= width * FAR_FRACTION;
        if (dx > 0)
            return far ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
        return far ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
    }

    /**
     * One row: the backgrounds under the adapter's view. A sideways drag is taken from the row's
     * own views and moves the adapter's view over the background of its direction.
     */
    private class SwipeRow extends FrameLayout {
        private final int touchSlop;
        /**
         * These hold where the gesture began; swiping turns true once a move is mostly sideways
         * beyond the touch slop, and it holds until up or cancel.
         */
        private float downX, downY;
        private boolean swiping;

        SwipeRow(ViewGroup parent) {
            super(parent.getContext());
            touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }

        private View content() {
            return getChildAt(getChildCount() - 1);
        }

        void showBackground(SwipeDirection direction) {
            for (int i = 0; i < getChildCount() - 1; i++) {
                View background = getChildAt(i);
                background.setVisibility(background.getTag() == direction ? View.VISIBLE : View.GONE);
                boolean far = direction == SwipeDirection.DIRECTION_FAR_LEFT || direction == SwipeDirection.DIRECTION_FAR_RIGHT;
                // With dimming on, a normal-distance background is drawn at half alpha and a far
                // one opaque.
                background.setAlpha(dimBackgrounds && !far ? 0.5f : 1f);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - downX;
                // With a slop of 16, dx 20 and dy 10 starts a swipe, while dx 20 and dy 25 leaves
                // the gesture to the ListView's scrolling.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            // Returning true takes the rest of the gesture from the content, which gets a cancel;
            // later events arrive at onTouchEvent.
            return swiping;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Runs the same sideways check when no child took the down, so a drag begun on
                    // the row itself still swipes.
                    onInterceptTouchEvent(event);
                    if (swiping) {
                        float dx = event.getX() - downX;
                        content().setTranslationX(dx);
                        showBackground(directionOf(dx, getWidth()));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel releases as neutral, so the row springs back without acting.
                    if (swiping)
                        release(event.getActionMasked() == MotionEvent.ACTION_UP
                                ? directionOf(event.getX() - downX, getWidth()) : SwipeDirection.DIRECTION_NEUTRAL);
                    swiping = false;
                    return true;
                default:
                    return false;
            }
        }

        private void release(final SwipeDirection direction) {
            // The position is read at release; INVALID_POSITION or a neutral direction keeps the
            // listener from being asked.
            final int position = listView == null ? ListView.INVALID_POSITION : listView.getPositionForView(this);
            final View content = content();
            final boolean acts = listener != null && position != ListView.INVALID_POSITION
                    && direction != SwipeDirection.DIRECTION_NEUTRAL && listener.hasActions(position, direction);
            // For a dismiss the content slides a full width toward the swipe, and onSwipe runs
            // only when that ends; the row is then reset for reuse.
            if (acts && listener.shouldDismiss(position, direction)) {
                content.animate().translationX(direction.isRight() ? getWidth() : -getWidth()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                        content.setTranslationX(0);
                        showBackground(SwipeDirection.DIRECTION_NEUTRAL);
                    }
                });
            } else {
                content.animate().translationX(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showBackground(SwipeDirection.DIRECTION_NEUTRAL);
                    }
                });
                // Here onSwipe runs at once, while the content is still sliding back.
                if (acts)
                    listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
            }
        }
    }
}
