package com.welredor.android.logging

import android.util.Log

/**
 * Writes to logcat under the tag "Welredor". Verbose and debug messages only in developer mode.
 */
internal class LogcatLogger : Logger {
    @Volatile
    var developerMode = false

    override fun v(msg: () -> String) {
        if (developerMode) Log.v(TAG, msg())
    }

    override fun d(msg: () -> String) {
        if (developerMode) Log.d(TAG, msg())
    }

    override fun i(msg: () -> String) {
        Log.i(TAG, msg())
    }

    override fun e(t: Throwable?, msg: () -> String) {
        Log.e(TAG, msg(), t)
    }

    private companion object {
        const val TAG = "Welredor"
    }
}
