package com.galmetra.main;

import android.view.View;

import com.rey.material.app.Dialog;

/**
 * Closes the dialog held in the field, which must be set before the first click.
 */
class CarPager$25 implements View.OnClickListener {
    Dialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    CarPager$25() {
    }
}
