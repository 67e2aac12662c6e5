/*
 * Formats the current time in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z', keeping one formatter per
 * thread.
 */
package com.welredor.android.ads

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats the current time in UTC, using one SimpleDateFormat per thread since it holds mutable state.
 * */

internal object CurrentTimeAdapter {

    private val formatter =
        object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return createFormatter()
            }
        }

    @SuppressLint("SimpleDateFormat")
    private fun createFormatter(): SimpleDateFormat {
        // Locale.US keeps the digits fixed whatever the device locale; the literal Z is right only
        // because the zone is set to UTC.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    private fun getFormatter(): SimpleDateFormat {
        var simpleDateFormat: SimpleDateFormat? = formatter.get()

        // initialValue normally supplies the formatter; this branch rebuilds and stores one if the
        // thread holds null.
        if (simpleDateFormat == null) {
            simpleDateFormat = createFormatter()
            formatter.set(simpleDateFormat)
        }

        return simpleDateFormat
    }

    fun currentTimeAsString(): String = getFormatter().format(Date())
}
