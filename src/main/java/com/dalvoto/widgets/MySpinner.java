package com.dalvoto.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.rey.material.widget.Spinner;

/** The app's spinner, as declared in its layouts. */
public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
