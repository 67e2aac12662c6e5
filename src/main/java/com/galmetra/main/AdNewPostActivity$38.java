package com.galmetra.main;

import android.view.View;

import com.rey.material.app.Dialog;

class AdNewPostActivity$38 implements View.OnClickListener {
    com.rey.material.app.Dialog dialog;

    @Override
    public void onClick(View view) {
        // This button only closes the dialog; nothing else happens.
        dialog.dismiss();

    }
}
