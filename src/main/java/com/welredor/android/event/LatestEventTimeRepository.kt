package com.welredor.android.event

import android.content.SharedPreferences

/**
 * The time of the newest event fetched from the server, per user: the next fetch starts there.
 */
internal class LatestEventTimeRepository(private val prefs: SharedPreferences) {
    fun setLatestEventTime(userId: String, time: Long) {
        prefs.edit().putLong(KEY + userId, time).apply()
    }

    fun getLatestEventTime(userId: String): Long = prefs.getLong(KEY + userId, 0)

    private companion object {
        const val KEY = "latest_event_time_"
    }
}
