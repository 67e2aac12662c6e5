/*
 * Resizes a target view's height step by step between a start and an end height, asking for a new
 * layout on each frame.
 */
package com.galmetra.main;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ShowAnim extends Animation {
    View target;
    boolean expanding;
    int startHeight;
    int endHeight;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Both branches give the same linear step; from 0 to 200 at time 0.5 the height becomes
        // 100.
        float nextHeight;
        if(expanding) {
        	nextHeight = startHeight+(endHeight - startHeight) * interpolatedTime;
        }else {
        	nextHeight = startHeight-(startHeight - endHeight) * interpolatedTime ;
        }
        
        // Truncated to whole pixels, and the target must already have layout params.
        int newHeight = (int) nextHeight;
        ViewGroup.LayoutParams p = target.getLayoutParams();
        p.height = newHeight;

        target.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
       super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
