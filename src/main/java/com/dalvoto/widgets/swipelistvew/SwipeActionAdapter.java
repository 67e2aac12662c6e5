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
public class SwipeActionAdapter extends BaseAdapter implements View.OnTouchListener {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    private static final float NORMAL_FRACTION = 0.25f;
    private static final float FAR_FRACTION = 0.5f;

    private final BaseAdapter adapter;
    private SwipeActionListener listener;
    private ListView listView;
    private boolean dimBackgrounds;
    private final Map<SwipeDirection, Integer> backgrounds = new HashMap<>();

    private int touchPosition = ListView.INVALID_POSITION;
    private FrameLayout touchRow;
    private float downX, downY;
    private boolean swiping;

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

    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(this);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row = (FrameLayout) convertView;
        View content = adapter.getView(position, row == null ? null : row.getChildAt(row.getChildCount() - 1), parent);
        if (row == null) {
            row = new FrameLayout(parent.getContext());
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
        }
        content.setTranslationX(0);
        showBackground(row, SwipeDirection.DIRECTION_NEUTRAL);
        return row;
    }

    private void showBackground(FrameLayout row, SwipeDirection direction) {
        for (int i = 0; i < row.getChildCount() - 1; i++) {
            View background = row.getChildAt(i);
            background.setVisibility(background.getTag() == direction ? View.VISIBLE : View.GONE);
            boolean far = direction == SwipeDirection.DIRECTION_FAR_LEFT || direction == SwipeDirection.DIRECTION_FAR_RIGHT;
            background.setAlpha(dimBackgrounds && !far ? 0.5f : 1f);
        }
    }

    private SwipeDirection directionOf(float dx, int width) {
        if (width <= 0 || Math.abs(dx) < width * NORMAL_FRACTION)
            return SwipeDirection.DIRECTION_NEUTRAL;
        boolean far = Math.abs(dx) >= width * FAR_FRACTION;
        if (dx > 0)
            return far ? SwipeDirection.DIRECTION_FAR_RIGHT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
        return far ? SwipeDirection.DIRECTION_FAR_LEFT : SwipeDirection.DIRECTION_NORMAL_LEFT;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                touchPosition = listView.pointToPosition((int) downX, (int) downY);
                View child = touchPosition == ListView.INVALID_POSITION ? null
                        : listView.getChildAt(touchPosition - listView.getFirstVisiblePosition());
                touchRow = child instanceof FrameLayout ? (FrameLayout) child : null;
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchRow == null)
                    return false;
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    touchRow.getChildAt(touchRow.getChildCount() - 1).setTranslationX(dx);
                    showBackground(touchRow, directionOf(dx, touchRow.getWidth()));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchRow == null || !swiping)
                    return false;
                final FrameLayout row = touchRow;
                final int position = touchPosition;
                final View content = row.getChildAt(row.getChildCount() - 1);
                final SwipeDirection direction = event.getActionMasked() == MotionEvent.ACTION_UP
                        ? directionOf(event.getX() - downX, row.getWidth()) : SwipeDirection.DIRECTION_NEUTRAL;
                touchRow = null;
                swiping = false;
                final boolean acts = listener != null && direction != SwipeDirection.DIRECTION_NEUTRAL
                        && listener.hasActions(position, direction);
                if (acts && listener.shouldDismiss(position, direction)) {
                    content.animate().translationX(direction.isRight() ? row.getWidth() : -row.getWidth())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                                    content.setTranslationX(0);
                                    showBackground(row, SwipeDirection.DIRECTION_NEUTRAL);
                                }
                            });
                } else {
                    content.animate().translationX(0).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            showBackground(row, SwipeDirection.DIRECTION_NEUTRAL);
                        }
                    });
                    if (acts)
                        listener.onSwipe(new int[]{position}, new SwipeDirection[]{direction});
                }
                return true;
            }
            default:
                return false;
        }
    }
}
