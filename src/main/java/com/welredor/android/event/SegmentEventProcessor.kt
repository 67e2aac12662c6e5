/*
 * Keeps the user's current segments as a user id plus a set of segment ids in string form. The set
 * is rebuilt from engine query states or from replayed segment events. process compares each new
 * engine state with the previous one and tracks the difference as entry and exit events through
 * the aggregator.
 */
package com.welredor.android.event

import com.welredor.android.engine.QueryStateProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The segments the user is in. Each entry and exit the engine computes is tracked as an event, so
 * the history of another device can rebuild the set.
 */
internal class SegmentEventProcessor(private val aggregator: EventAggregatorImpl) {

    /**
     * Starts with no user, so the first engine state for a real user is taken over without
     * producing events.
     */
    private val state = BehaviorSubject.createDefault("" to emptySet<String>())

    /**
     * Subscribers see a new value only when the user or the set changes.
     */
    fun segmentStateObservable(): Observable<Pair<String, Set<String>>> = state.distinctUntilChanged()

    fun initialiseWithUser(userId: String, queryStates: Map<String, QueryState.EventSyncQueryState>) {
        state.onNext(userId to queryStates.segments().map(Int::toString).toSet())
    }

    fun processEvents(userId: String, events: List<EventEntity>) {
        // Replay continues from the current set only for the same user; for another user it starts
        // empty.
        val segments = state.value!!.takeIf { it.first == userId }?.second.orEmpty().toMutableSet()
        events.sortedBy { it.time }.forEach { event ->
            val segment = event.mapToEvent().properties[SEGMENT]?.toString() ?: return@forEach
            // Events are applied by time, so entry 5, exit 5 and then entry 7 leave the set as
            // {7}. Events without a segment property, or with another name, change nothing.
            when (event.name) {
                SEGMENT_ENTRY -> segments += segment
                SEGMENT_EXIT -> segments -= segment
            }
        }
        state.onNext(userId to segments)
    }

    fun process(provider: QueryStateProvider): Completable = provider.queryStatesObservable
        .doOnNext { (userId, queryStates) ->
            val now = queryStates.values.filterIsInstance<QueryState.EventSyncQueryState>()
                .flatMap { it.segments }.map(Int::toString).toSet()
            val (stateUserId, before) = state.value!!
            // Transitions are tracked only within one user: before {3, 5} and now {5, 8} track an
            // entry for 8 and an exit for 3. On a user switch the new set is adopted silently.
            if (stateUserId == userId) {
                (now - before).forEach { aggregator.track(SEGMENT_ENTRY, mapOf(SEGMENT to it)) }
                (before - now).forEach { aggregator.track(SEGMENT_EXIT, mapOf(SEGMENT to it)) }
            }
            // Stored even after a user switch, so the next comparison is against this user's
            // segments.
            state.onNext(userId to now)
        }
        .ignoreElements()

    private companion object {
        const val SEGMENT_ENTRY = "segment_entry"
        const val SEGMENT_EXIT = "segment_exit"
        const val SEGMENT = "segment"
    }
}
