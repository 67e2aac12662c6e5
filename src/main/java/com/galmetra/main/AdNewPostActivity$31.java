package com.galmetra.main;

import android.view.View;

import com.rey.material.app.Dialog;

import org.json.JSONObject;

class AdNewPostActivity$31 implements View.OnClickListener {
    AdNewPostActivity owner;
    com.rey.material.app.Dialog dialog;
    JSONObject response;

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // Saves the response this listener was given, after the dialog closes.
        owner.saveDraft(response);
    }
}
