package com.welredor.android.common

import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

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

/**
 * Moshi has no adapter of its own for Kotlin's Pair: it is kept as a two-element array.
 */
internal fun <A, B> pairAdapter(first: JsonAdapter<A>, second: JsonAdapter<B>) = object : JsonAdapter<Pair<A, B>>() {
    override fun toJson(writer: JsonWriter, value: Pair<A, B>?) {
        writer.beginArray()
        first.toJson(writer, value!!.first)
        second.toJson(writer, value.second)
        writer.endArray()
    }

    override fun fromJson(reader: JsonReader): Pair<A, B> {
        reader.beginArray()
        val pair = first.fromJson(reader)!! to second.fromJson(reader)!!
        reader.endArray()
        return pair
    }
}
