package com.dalvoto.widgets.zoom;

import java.util.Observable;

/**
 * The image's aspect ratio divided by the view's: above 1 the image is wider than the view, so at
 * zoom 1 it fits the width and leaves bands above and below.
 */
public class AspectQuotient extends Observable {

    private float quotient = 1f;

    public float get() {
        return quotient;
    }

    public void update(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0)
            return;
        float value = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        if (value != quotient) {
            quotient = value;
            setChanged();
        }
    }
}
