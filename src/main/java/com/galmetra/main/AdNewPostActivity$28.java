package com.galmetra.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.rey.material.app.Dialog;

class AdNewPostActivity$28 implements View.OnClickListener {
    AdNewPostActivity owner;
    com.rey.material.app.Dialog dialog;

    @Override
    public void onClick(View view) {

        // Every pending task is cancelled before leaving, so none of them delivers its result to a
        // finished screen. Then the own-ads list opens.
        dialog.dismiss();

        try {
            for (AsyncTask task : owner.pendingTasks) {
                task.cancel(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(owner, OwnAdActivity.class);
        owner.startActivity(intent);
        owner.finish();
    }
}
