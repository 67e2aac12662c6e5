package com.welredor.android.event.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.welredor.android.engine.model.Event

/**
 * A tracked event as stored on the device and sent to the server; properties are JSON text.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val sessionId: String,
    val name: String,
    val time: Long,
    val properties: String
)

private val propertiesAdapter = Moshi.Builder().build()
    .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

fun EventEntity.mapToEvent(): Event =
    Event(id, name, time, sessionId, propertiesAdapter.fromJson(properties).orEmpty())
