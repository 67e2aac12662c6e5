/*
 * Draws a bitmap through a ZoomState, redrawing whenever that state notifies. onDraw turns the pan
 * point and zoom into a source rectangle of the bitmap and a destination rectangle of the view.
 * Its AspectQuotient is refreshed on each new image and layout and can be shared through
 * getAspectQuotient; nothing is drawn until setZoomState is called.
 */
package com.dalvoto.widgets.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap as its ZoomState says: the part around the pan point, magnified by the zoom,
 * fitted and centred in the view at zoom 1.
 */
public class ImageZoomView extends View implements Observer {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect(), dst = new Rect();
    private final AspectQuotient aspectQuotient = new AspectQuotient();
    private Bitmap bitmap;
    private ZoomState zoomState;

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateAspectQuotient();
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return aspectQuotient;
    }

    public void setZoomState(ZoomState state) {
        // Detaches from the old state so it no longer invalidates this view.
        if (zoomState != null)
            zoomState.deleteObserver(this);
        zoomState = state;
        zoomState.addObserver(this);
        invalidate();
    }

    private void updateAspectQuotient() {
        if (bitmap != null) {
            aspectQuotient.update(getWidth(), getHeight(), bitmap.getWidth(), bitmap.getHeight());
            // Observers hear of it only if update recorded a changed ratio.
            aspectQuotient.notifyObservers();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateAspectQuotient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || zoomState == null || getWidth() == 0 || getHeight() == 0)
            return;
        float q = aspectQuotient.get();
        int viewW = getWidth(), viewH = getHeight(), bmW = bitmap.getWidth(), bmH = bitmap.getHeight();
        // Screen pixels per bitmap pixel. For a 1000x500 bitmap in a 500x500 view, q is 2, so at
        // zoom 1 zoomX = 1*500/1000 = 0.5 and zoomY = 0.5*500/500 = 0.5, and the width fits.
        float zoomX = zoomState.getZoomX(q) * viewW / bmW;
        float zoomY = zoomState.getZoomY(q) * viewH / bmH;

        src.left = (int) (zoomState.getPanX() * bmW - viewW / (zoomX * 2));
        src.top = (int) (zoomState.getPanY() * bmH - viewH / (zoomY * 2));
        src.right = (int) (src.left + viewW / zoomX);
        src.bottom = (int) (src.top + viewH / zoomY);
        dst.set(0, 0, viewW, viewH);

        // Parts of the source outside the bitmap leave bands in the view.
        if (src.left < 0) {
            dst.left += -src.left * zoomX;
            src.left = 0;
        }
        if (src.right > bmW) {
            dst.right -= (src.right - bmW) * zoomX;
            src.right = bmW;
        }
        // In that example at pan 0.5, src.top = 250 - 500 = -250, so the view keeps a 125 px band
        // at the top, and likewise at the bottom.
        if (src.top < 0) {
            dst.top += -src.top * zoomY;
            src.top = 0;
        }
        if (src.bottom > bmH) {
            dst.bottom -= (src.bottom - bmH) * zoomY;
            src.bottom = bmH;
        }
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only schedules a redraw; onDraw reads the current state.
        invalidate();
    }
}
