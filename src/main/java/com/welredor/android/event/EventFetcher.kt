/*
 * Builds a UserEvents for a user from the local EventDao and the server, where fetch errors become
 * an empty list. monitor listens for user changes: it skips the first user and handles each later
 * switch in turn. For each switch it gathers events, third-party data, lookalike data and config,
 * rebuilds segments by replaying the history, and hands everything to the engine tracker. Then it
 * stores events and the newest fetched time, so the next fetch only asks for later events.
 */
package com.welredor.android.event

import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EventSyncEngineStateTracker
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import arrow.core.Tuple4
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import kotlin.math.max

/**
 * The user's event history: from the server for a user new on this device, from the device plus
 * the server's newer events for a known one. Offline, the server's part is empty.
 */
@Suppress("LongParameterList")
internal class EventFetcher(
    private val api: EventApi,
    private val dao: EventDao,
    private val latestEventTimeRepository: LatestEventTimeRepository,
    private val sessionIdProvider: SessionIdProvider,
    private val configProvider: ConfigProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val lookalikeDataProvider: LookalikeDataProvider,
    private val segmentEventProcessor: SegmentEventProcessor,
    private val logger: Logger
) {

    /**
     * [cached] the history the engine starts from, [unprocessed] events it has not seen yet;
     * [persistCachedEvents] whether the history still has to be stored on the device.
     */
    data class UserEvents(
        val cached: List<EventEntity>,
        val unprocessed: List<EventEntity>,
        val persistCachedEvents: Boolean,
        val latestFetchedEventTime: Long
    )

    /**
     * For a new user the whole server history counts as cached and must be persisted. With events
     * at 100 and 250, latestFetchedEventTime is 250; with none it is 0.
     */
    fun fetchEventsForNewUser(userId: String, cacheOnly: Boolean): Single<UserEvents> =
        serverEvents(userId, 0, cacheOnly).map { UserEvents(it, emptyList(), true, latestTime(it, 0)) }

    fun fetchEventsForExistingUser(userId: String, cacheOnly: Boolean): Single<UserEvents> {
        // Zero when no fetch was ever recorded for this user, so the server is asked for
        // everything.
        val since = latestEventTimeRepository.getLatestEventTime(userId)
        return dao.processedEventsForUser(userId).flatMap { cached ->
            serverEvents(userId, since, cacheOnly).map { fetched ->
                val known = cached.mapTo(HashSet()) { it.id }
                // Events already stored on the device are dropped by id: with cached ids a and b
                // and fetched ids b and c, only c is unprocessed.
                UserEvents(cached, fetched.filter { it.id !in known }, false, latestTime(fetched, since))
            }
        }
    }

    /**
     * When identify gives another user, the engine restarts with that user's history.
     */
    fun monitor(tracker: EventSyncEngineStateTracker, scheduler: EngineScheduler): Completable =
        sessionIdProvider.sessionIdObservable()
            .distinctUntilChanged { a, b -> a.userId == b.userId }
            .skip(1)
            .concatMapCompletable { ids ->
                Singles.zip(
                    dao.processedEventsForUser(ids.userId).flatMap { stored ->
                        if (stored.isEmpty()) fetchEventsForNewUser(ids.userId, cacheOnly = false)
                        else fetchEventsForExistingUser(ids.userId, cacheOnly = false)
                    },
                    thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError(),
                    lookalikeDataProvider.lookalikeData().firstOrError(),
                    configProvider.configuration.firstOrError()
                ) { events, thirdParty, lookalike, config -> Tuple4(events, thirdParty, lookalike, config) }
                    .observeOn(scheduler.engineScheduler())
                    .doOnSuccess { (events, thirdParty, lookalike, config) ->
                        segmentEventProcessor.initialiseWithUser(ids.userId, emptyMap())
                        // Stored history first, then the newer server events, which is the order
                        // the tracker receives them.
                        val all = events.cached + events.unprocessed
                        // The segment state is reset for this user with no segments, so none of
                        // the previous user's segments carry over. Replaying the segment entry and
                        // exit events then rebuilds the set.
                        segmentEventProcessor.processEvents(ids.userId, all)
                        // The subject already holds the value just set, so this returns at once
                        // with this user's segment set.
                        val segments = segmentEventProcessor.segmentStateObservable().blockingFirst().second
                        tracker.updateUser(
                            ids.userId, ids.sessionId, all.map(EventEntity::mapToEvent),
                            thirdParty, segments, lookalike, config.eventsCacheSizeLimit
                        )
                        // A new user's history is not on the device yet, so all of it is stored; a
                        // known user only needs the unprocessed part.
                        val toStore = if (events.persistCachedEvents) all else events.unprocessed
                        dao.insertEvents(config.eventsCacheSizeLimit, *toStore.toTypedArray())
                        // Saved after the insert, so the next fetch for this user starts from the
                        // newest time received.
                        latestEventTimeRepository.setLatestEventTime(ids.userId, events.latestFetchedEventTime)
                    }
                    .ignoreElement()
            }

    /**
     * cacheOnly skips the network entirely. A failed request is logged and then looks the same as
     * a server with no events.
     */
    private fun serverEvents(userId: String, since: Long, cacheOnly: Boolean): Single<List<EventEntity>> =
        if (cacheOnly) Single.just(emptyList())
        else api.events(userId, since)
            .doOnError { logger.e(it) { "Could not fetch events" } }
            .onErrorReturnItem(emptyList())

    /**
     * Never moves backwards: with since 300 and events at 100 and 200 the result stays 300, and an
     * empty list gives since.
     */
    private fun latestTime(events: List<EventEntity>, since: Long) = max(since, events.maxOfOrNull { it.time } ?: since)
}
