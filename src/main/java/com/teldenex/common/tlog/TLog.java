/*
 * Sends error messages to the Android log at error priority, keeping the tag.
 */
package com.teldenex.common.tlog;

import android.util.Log;

public final class TLog {

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

}
