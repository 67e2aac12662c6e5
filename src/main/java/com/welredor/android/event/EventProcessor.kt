/*
 * Sends each batch of tracked events through the engine, the device store and the server, in that
 * order. Batches are processed only after the engine has produced its first query state. Engine
 * calls and the insert run on the engine's scheduler. Server sends are grouped per user and never
 * fail the stream.
 */
package com.welredor.android.event

import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.EngineScheduler
import com.welredor.android.engine.EventSyncEngine
import com.welredor.android.engine.EventSyncQueryStateProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Once the engine runs for a user, each tracked event goes into the engine (on its thread), is
 * stored on the device and is sent to the server.
 */
internal class EventProcessor(
    private val aggregator: EventAggregator,
    private val dao: EventDao,
    private val api: EventApi,
    private val configProvider: ConfigProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {
    /**
     * Until the first query state arrives getEvents is not subscribed, so the aggregator keeps
     * events pending and hands them over in one batch once the engine is ready.
     */
    fun process(engine: EventSyncEngine, scheduler: EngineScheduler, queryStates: EventSyncQueryStateProvider): Completable =
        queryStates.queryStatesObservable.firstOrError().flatMapCompletable {
            aggregator.getEvents()
                .observeOn(scheduler.engineScheduler())
                .doOnNext { events ->
                    engine.processEvents(events.map(EventEntity::mapToEvent))
                    // The configuration subject always has a value, so this reads the current
                    // cache limit without waiting.
                    dao.insertEvents(configProvider.configuration.blockingFirst().eventsCacheSizeLimit, *events.toTypedArray())
                }
                .flatMapCompletable { events -> Observable.fromIterable(events.groupBy { it.userId }.entries).flatMapCompletable { send(it.key, it.value) } }
        }

    /**
     * toSingleDefault makes a Single so the retry transformer applies. A failure left after
     * retrying is logged and swallowed, so later batches still go out. A batch for users u1, u1
     * and u2 makes two calls.
     */
    private fun send(userId: String, events: List<EventEntity>): Completable = api.sendEvents(userId, events)
        .toSingleDefault(true)
        .compose(networkErrorHandler.retryWhenConnected())
        .ignoreElement()
        .doOnError { logger.e(it) { "Could not send ${events.size} events" } }
        .onErrorComplete()
}
