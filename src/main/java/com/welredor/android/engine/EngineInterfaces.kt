/*
 * Contracts between the JavaScript segment engine and the rest of the SDK. An EngineImplementation
 * runs script text and hears back through two string callbacks. The state providers emit pairs
 * whose first element the segment code reads as the user id, with query states keyed by name.
 * EventSyncEngine adds event input, segment output and closing.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.QueryState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import java.io.Closeable

/**
 * A JavaScript host that runs the segment script. The script reports through two callbacks.
 */
internal interface EngineImplementation {
    fun evaluate(js: String): Any?

    fun setCallbacks(onStateChange: (String) -> Unit, onErrors: (String) -> Unit)

    fun close()
}

/**
 * Sees every call the SDK makes into the script.
 */
internal interface EngineTracker {
    fun trackCall(name: String, args: Map<String, String>)
}

interface QueryStateProvider {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
}

internal interface EngineManager : QueryStateProvider {
    fun run(): Completable
}

internal interface EngineScheduler {
    fun engineScheduler(): Scheduler
}

internal interface EventSyncQueryStateProvider {
    val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>>
}

internal interface EventSyncEngine : EventSyncEngineStateTracker, EngineScheduler, EventSyncQueryStateProvider, Closeable {
    fun processEvents(events: List<Event>)

    fun querySegmentsObservable(): Observable<Pair<String, List<Int>>>
}

/**
 * The message holds only the first MAX_JS_IN_MESSAGE (200) characters of the script; the full text
 * stays in js.
 */
class EngineExecutionThrowable(val js: String, cause: Throwable) :
    Throwable("Script failed: ${js.take(MAX_JS_IN_MESSAGE)}", cause)

class WelredorOutOfMemoryException(cause: OutOfMemoryError) : RuntimeException(cause)

private const val MAX_JS_IN_MESSAGE = 200
