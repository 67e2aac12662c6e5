/*
 * Buffers events in pending until getEvents is subscribed, then hands each new event straight to
 * that single subscriber. All access to pending and listener is guarded by the instance lock, so a
 * track call cannot race a subscription.
 */
package com.welredor.android.event

import com.squareup.moshi.JsonAdapter
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.UUID

/**
 * Collects tracked events for the engine. Events tracked while nobody listens (before the engine
 * has started) are kept and handed over first.
 */
internal class EventAggregatorImpl(
    private val sessionIdProvider: SessionIdProvider,
    private val propertiesAdapter: JsonAdapter<Map<String, Any?>>
) : EventAggregator {

    private val pending = mutableListOf<EventEntity>()
    private var listener: ObservableEmitter<List<EventEntity>>? = null

    fun track(name: String, properties: Map<String, Any?>) {
        // Blocks the calling thread until the session provider has a user and session id.
        val ids = sessionIdProvider.sessionIdObservable().blockingFirst()
        trackEdgeOnlyEvent(
            EventEntity(UUID.randomUUID().toString(), ids.userId, ids.sessionId, name, System.currentTimeMillis(), propertiesAdapter.toJson(properties))
        )
    }

    @Synchronized
    override fun trackEdgeOnlyEvent(entity: EventEntity) {
        // With a subscriber the event goes out at once as a one-element list; without one it waits
        // in pending.
        listener?.onNext(listOf(entity)) ?: pending.add(entity)
    }

    override fun getEvents(): Observable<List<EventEntity>> = Observable.create { emitter ->
        synchronized(this) {
            // Flushing, clearing and registering happen under one lock, so no event tracked
            // meanwhile is lost or sent twice.
            if (pending.isNotEmpty()) emitter.onNext(pending.toList())
            pending.clear()
            listener = emitter
        }
        // Only the current emitter unregisters itself, so disposing an older subscription cannot
        // detach a newer one; events then go back to pending.
        emitter.setCancellable { synchronized(this) { if (listener === emitter) listener = null } }
    }
}
