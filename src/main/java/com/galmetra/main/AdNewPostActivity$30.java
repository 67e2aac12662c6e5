package com.galmetra.main;

import android.view.View;

import com.galmetra.util.Utility;
import com.rey.material.app.Dialog;
import com.rey.material.widget.RadioButton;

class AdNewPostActivity$30 implements View.OnClickListener {
    AdNewPostActivity owner;
    com.rey.material.app.Dialog dialog;

    @Override
    public void onClick(View view) {

        dialog.dismiss();

        // Finds the button tagged with the current user's id and checks it. If no such button
        // exists, nothing happens.
        RadioButton rButton = (RadioButton) owner.accessoriesRowContainer
                .findViewWithTag(Utility.getUserId(owner));
        if (rButton != null) {
            rButton.setCheckedImmediately(true);
        }

    }
}
