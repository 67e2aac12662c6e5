// Stand-in for daimajia's AndroidSwipeLayout, which no registry serves. A small working form:
// the last child is the surface, the first the bottom view. Dragging the surface to the left
// reveals the bottom view; on release it snaps open past half the bottom width, else closed.
// In PullOut mode the bottom view slides in with the surface; in LayDown mode it stays put.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        moveTo(getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX());
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void open() {
        // Jumps straight to the open position, while the library's open() animates the surface
        // there.
        moveTo(-bottomWidth());
    }

    public void close() {
        moveTo(0);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int bottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getWidth();
    }

    private void moveTo(float offset) {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface == null || bottom == null) {
            return;
        }
        surface.setTranslationX(offset);
        bottom.setTranslationX(showMode == ShowMode.PullOut ? bottomWidth() + offset : 0);
        bottom.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        moveTo(getSurfaceView() == null ? 0 : getSurfaceView().getTranslationX());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a leftward drag to one bottom view is handled, while the library also supports
        // other drag edges and several bottom views.
        if (!swipeEnabled || getBottomView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurfaceView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                moveTo(Math.max(-bottomWidth(), Math.min(0, startOffset + ev.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only the dragged distance decides here, while the library also weighs the
                // release velocity.
                if (-getSurfaceView().getTranslationX() > bottomWidth() / 2f) {
                    open();
                } else {
                    close();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
