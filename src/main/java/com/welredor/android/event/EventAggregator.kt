/*
 * Contract for tracking edge-only event entities and observing lists of events.
 */
package com.welredor.android.event

import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Observable

interface EventAggregator {
    fun trackEdgeOnlyEvent(entity: EventEntity)

    fun getEvents(): Observable<List<EventEntity>>
}
