/*
 * Shows the connection-timeout string as a long toast using the activity field, which must be set
 * before run; any exception is only printed.
 */
package com.galmetra.util;

import android.app.Activity;
import android.widget.Toast;

import com.garvolix.galmetra.R;

class TimeoutToast implements Runnable{
    Activity activity;
    @Override
    public void run() {
        try {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.contimeout), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
