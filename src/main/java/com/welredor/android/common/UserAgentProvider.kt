package com.welredor.android.common

import android.os.Build

/**
 * The user agent sent with error reports: the system's HTTP agent, or the device when it has none.
 */
internal class UserAgentProvider {
    val userAgent: String =
        System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}"
}
