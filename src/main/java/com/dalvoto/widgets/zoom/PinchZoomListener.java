/*
 * Turns touch events into DynamicZoomControl calls: the ratio of finger spacing between moves
 * drives zoom about the fingers' midpoint, and one-finger movement, once past the touch slop,
 * drives pan. Positions are converted to fractions of the view before being passed on, and
 * setZoomControl must be called before the first move.
 */
package com.dalvoto.widgets.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling of a zoom view: two fingers pinch to zoom about their middle, one finger drags
 * the zoomed image.
 */
public class PinchZoomListener implements View.OnTouchListener {

    private final int touchSlop;
    private DynamicZoomControl zoomControl;
    /**
     * A lastDistance of 0 means there is no spacing to compare with yet, so the next two-finger
     * move only records one.
     */
    private float lastX, lastY, lastDistance;
    private boolean dragging;

    public PinchZoomListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setZoomControl(DynamicZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                    lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float d = distance(event);
                    if (lastDistance > 0 && d > 0) {
                        // For example, fingers going from 200 px apart to 220 px zoom by 1.1.
                        zoomControl.zoom(d / lastDistance, (event.getX(0) + event.getX(1)) / 2 / v.getWidth(),
                                (event.getY(0) + event.getY(1)) / 2 / v.getHeight());
                    }
                    lastDistance = d;
                } else {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    if (!dragging && Math.hypot(dx, dy) < touchSlop)
                        break;
                    dragging = true;
                    // The signs are inverted: dragging right moves the pan point left, so the
                    // image follows the finger.
                    zoomControl.pan(-dx / v.getWidth(), -dy / v.getHeight());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen drags from where it is.
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(rest);
                lastY = event.getY(rest);
                // Makes the next two-finger spacing be measured afresh before any zoom.
                lastDistance = 0;
                break;
        }
        // Every event is consumed, so the view receives the whole gesture.
        return true;
    }
}
