package com.dalvoto.widgets.zoom;

import java.util.Observable;

/**
 * What part of the image a zoom view shows: the pan point (0..1 of the image on each axis, 0.5 =
 * centred) and the zoom factor (1 = the whole image fits the view). Observers redraw on
 * notifyObservers after a change.
 */
public class ZoomState extends Observable {

    private float panX, panY, zoom = 1f;

    public float getPanX() {
        return panX;
    }

    public float getPanY() {
        return panY;
    }

    public float getZoom() {
        return zoom;
    }

    public void setPanX(float panX) {
        if (panX != this.panX) {
            this.panX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != this.panY) {
            this.panY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            setChanged();
        }
    }

    /** Zoom along x for an image whose aspect over the view's is aspectQuotient. */
    public float getZoomX(float aspectQuotient) {
        return Math.min(zoom, zoom * aspectQuotient);
    }

    public float getZoomY(float aspectQuotient) {
        return Math.min(zoom, zoom / aspectQuotient);
    }
}
