package com.dalvoto.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.rey.material.widget.Spinner;

/**
 * The app's spinner, as declared in its layouts. Its menus act on every pick, so picking the
 * item already selected reports it again (rey's Spinner reports only a change).
 */
public class MySpinner extends Spinner {
    private OnItemSelectedListener listener;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(l);
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && listener != null) listener.onItemSelected(this, getSelectedView(), position, position);
    }
}
