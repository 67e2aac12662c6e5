package com.dalvoto.widgets.zoom;

/**
 * Changes a ZoomState by gestures: zooming about a point of the view and panning, kept within
 * zoom 1..MAX_ZOOM and within the image's edges.
 */
public class DynamicZoomControl {

    static final float MAX_ZOOM = 8f;

    private final ZoomState zoomState = new ZoomState();
    private AspectQuotient aspectQuotient = new AspectQuotient();

    public ZoomState getZoomState() {
        return zoomState;
    }

    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        this.aspectQuotient = aspectQuotient;
    }

    /**
     * Multiplies the zoom by factor, keeping the image point under (x, y) (0..1 of the view) in
     * place.
     */
    public void zoom(float factor, float x, float y) {
        float q = aspectQuotient.get();
        float oldZoomX = zoomState.getZoomX(q), oldZoomY = zoomState.getZoomY(q);
        zoomState.setZoom(Math.max(1f, Math.min(MAX_ZOOM, zoomState.getZoom() * factor)));
        float newZoomX = zoomState.getZoomX(q), newZoomY = zoomState.getZoomY(q);
        zoomState.setPanX(zoomState.getPanX() + (x - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
        zoomState.setPanY(zoomState.getPanY() + (y - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
        limitPan();
        zoomState.notifyObservers();
    }

    /** Moves the shown part by dx, dy (fractions of the view). */
    public void pan(float dx, float dy) {
        float q = aspectQuotient.get();
        zoomState.setPanX(zoomState.getPanX() + dx / zoomState.getZoomX(q));
        zoomState.setPanY(zoomState.getPanY() + dy / zoomState.getZoomY(q));
        limitPan();
        zoomState.notifyObservers();
    }

    private void limitPan() {
        float q = aspectQuotient.get();
        zoomState.setPanX(limit(zoomState.getPanX(), zoomState.getZoomX(q)));
        zoomState.setPanY(limit(zoomState.getPanY(), zoomState.getZoomY(q)));
    }

    /** A pan point that keeps the image's edge at or beyond the view's edge (centred if smaller). */
    private static float limit(float pan, float zoom) {
        float half = 0.5f / zoom;
        if (half >= 0.5f)
            return 0.5f;
        return Math.max(half, Math.min(1f - half, pan));
    }
}
