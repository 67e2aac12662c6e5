package com.galmetra.main;

import android.view.MotionEvent;
import android.view.View;

import com.rey.material.app.Dialog;

class AdNewPostActivity$29 implements View.OnClickListener {
    AdNewPostActivity owner;
    com.rey.material.app.Dialog dialog;

    @Override
    public void onClick(View view) {

        dialog.dismiss();

        // Sends a synthetic ACTION_DOWN at 0,0. Only a touch listener on the submit button reacts
        // to it, not a click listener.
        MotionEvent tempEvent = MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
        owner.submitButton.dispatchTouchEvent(tempEvent);

    }

}
