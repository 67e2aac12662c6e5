package com.welredor.android.common

import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter

/**
 * Keeps one value as JSON in the SDK's preferences under [name].
 */
internal class NamedRepositoryAdapter<T>(
    private val prefs: SharedPreferences,
    private val name: String,
    private val adapter: JsonAdapter<T>
) {
    fun get(): T? = getRaw()?.let { raw -> runCatching { adapter.fromJson(raw) }.getOrNull() }

    fun store(value: T) {
        prefs.edit().putString(name, adapter.toJson(value)).apply()
    }

    fun getRaw(): String? = prefs.getString(name, null)
}
