/*
 * Takes an error message and, when there is one, the throwable behind it.
 */
package com.welredor.android.errorreporting

interface ErrorReporter {
    fun report(message: String, t: Throwable? = null)
}
