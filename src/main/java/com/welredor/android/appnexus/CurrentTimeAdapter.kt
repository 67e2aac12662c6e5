/*
 * Formats the current time as a UTC string with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 * SimpleDateFormat keeps mutable state, so each thread gets its own formatter through a
 * ThreadLocal.
 */
package com.welredor.android.appnexus

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object CurrentTimeAdapter {

    fun currentTimeAsString(): String {
        return getFormatter().format(Date())
    }

    @SuppressLint("SimpleDateFormat")
    private fun createFormatter(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private val formatter = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return createFormatter()
        }
    }

    private fun getFormatter(): SimpleDateFormat {
        // Because initialValue is overridden, get() normally returns a formatter. If it returns
        // null, this creates a formatter and stores it for the thread.
        return formatter.get() ?: createFormatter().also {
            formatter.set(it)
        }
    }
}
