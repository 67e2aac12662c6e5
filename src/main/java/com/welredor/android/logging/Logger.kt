package com.welredor.android.logging

/**
 * The SDK's log. Messages are built lazily, so a level that is off costs nothing.
 */
interface Logger {
    fun v(msg: () -> String)
    fun d(msg: () -> String)
    fun i(msg: () -> String)
    fun e(t: Throwable?, msg: () -> String)
}
