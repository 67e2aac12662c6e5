package com.welredor.android.engine.model

/**
 * What the script knows about the user besides events; a null field leaves the script's value as it is.
 */
data class Environment(
    val sessionId: String? = null,
    val traits: Map<String, Map<String, Boolean>>? = null,
    val entities: Map<String, Map<String, Map<String, Double>>>? = null
)

/**
 * One tracked event as the script sees it.
 */
data class Event(
    val id: String,
    val name: String,
    val time: Long,
    val sessionId: String,
    val properties: Map<String, Any?>
)

data class LookalikeModel(val id: String, val weights: Map<String, Double>)

data class LookalikeData(val models: List<LookalikeModel>)

sealed class QueryState {
    /**
     * A query's state in the segment script: the segments it places the user in, and the script's own data.
     */
    data class EventSyncQueryState(
        val segments: List<Int> = emptyList(),
        val data: Map<String, Any?> = emptyMap()
    ) : QueryState()
}

fun Map<String, QueryState.EventSyncQueryState>.segments(): List<Int> =
    values.flatMap { it.segments }.distinct().sorted()
