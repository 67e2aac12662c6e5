package com.galmetra.util;

/**
 * The app's logger over android.util.Log. A null message is logged as "null".
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, "" + msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, "" + msg);
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, "" + msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, "" + msg);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, "" + msg);
    }

    public static void f(String tag, String msg) {
        android.util.Log.w(tag, "" + msg);
    }

    public static void c(String tag, String msg) {
        android.util.Log.v(tag, "" + msg);
    }

    public static void trace(String tag, String msg) {
        android.util.Log.v(tag, "" + msg);
    }
}
