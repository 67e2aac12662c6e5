/*
 * Starts an event-sync engine and keeps it fed for as long as the returned Completable runs. run
 * waits briefly for identify aliases, then creates one engine and loads it once. It takes the
 * first script, the session ids, the stored or freshly fetched events, and the query states,
 * third-party data, lookalike data and segment state, and persists the fetched events. After that,
 * several long-lived streams run in parallel against the same engine: script reloads, data
 * updates, event fetching and processing, and publishing and storing of query states. State shared
 * between stages goes through the repository of (user id, query states), queryStatesSubject and
 * the segment processor, and the engine's own scheduler is where every engine update runs.
 */
package com.welredor.android.engine

import arrow.core.None
import arrow.core.Some
import arrow.core.Tuple4
import arrow.core.Tuple7
import arrow.core.Tuple9
import arrow.core.getOrElse
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.event.db.model.mapToEvent
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.db.model.AliasInfo
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.Metric
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.rhinoengine.RhinoEventSyncEngine
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import com.squareup.moshi.Moshi
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Orchestrates the engine's lifecycle; the single engine instance is handed to collaborators under
 * several interface types, such as EventSyncEngineStateTracker and EngineScheduler, so all reads
 * and writes hit the same object.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class EventSyncManager(
    private val moshi: Moshi,
    private val queryStatesSubject: BehaviorSubject<Pair<String, Map<String, QueryState>>>,
    private val sessionIdProvider: SessionIdProvider,
    private val scriptProvider: ScriptProvider,
    private val configProvider: ConfigProvider,
    private val eventFetcher: EventFetcher,
    private val eventProcessor: EventProcessor,
    private val segmentEventProcessor: SegmentEventProcessor,
    private val lookalikeProvider: LookalikeDataProvider,
    private val thirdPartyDataProcessor: ThirdPartyDataProcessor,
    private val thirdPartyDataEventProcessor: ThirdPartyDataEventProcessor,
    private val eventDao: EventDao,
    private val aliasPublisher: AliasPublisher,
    private val aliasPropertiesPublisher: AliasPropertiesPublisher,
    private val repository: NamedRepositoryAdapter<Pair<String, Map<String, QueryState.EventSyncQueryState>>>,
    private val latestFetchedEventTimeRepository: LatestEventTimeRepository,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val metricTracker: MetricTracker,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    private val engineFactory: EngineImplementationFactory
) : EngineManager {
    /**
     * Exposed through hide() so consumers cannot cast it back to the subject and push values;
     * because the subject is a BehaviorSubject, late subscribers still receive the latest (user
     * id, query states) pair.
     */
    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>> =
        queryStatesSubject.hide()

    /**
     * Errors from any merged stage end the whole run, and disposing the run disposes the
     * Observable.using in createEngine, which closes the engine.
     */
    override fun run(): Completable {
        // The three Completables merged beside createEngine emit no items, so only the engine
        // reaches initializeEngine; they still run concurrently, and since the engine stream never
        // completes, their completion does not end the merge.
        return waitForIdentify().flatMapCompletable { aliases ->
            Observable.merge(
                createEngine(),
                thirdPartyDataProcessor.process().toObservable(),
                aliasPublisher.publishChanges(aliases).toObservable(),
                aliasPropertiesPublisher.publish().toObservable()
            )
                .doOnNext { logger.v { "Created engine..." } }
                .compose(initializeEngine())
                .doOnNext { logger.v { "Initialized engine..." } }
                .flatMapCompletable { (engine, tpd, lookalikes, segments) ->
                    Completable.defer {
                        // Built inside defer so these streams are assembled only once
                        // initialisation has produced the engine and its baseline data; mergeArray
                        // subscribes to all at once, and the first error cancels the rest. The
                        // third-party event processor receives the stored user id and its
                        // segments, or an empty id and list when nothing is stored.
                        Completable.mergeArray(
                            // publish updated query states
                            engine.handleQueryStatesChange(),
                            // update the engine when the script changes
                            handleScriptChanges(engine, engine),
                            engine.serializeQueryStates(),
                            eventFetcher.monitor(engine, engine),
                            eventProcessor.process(engine, engine, engine),
                            segmentEventProcessor.process(engine.queryStateProvider()),
                            thirdPartyDataEventProcessor.process(
                                repository.get().toOption()
                                    .map { (userId, queryStates) -> userId to queryStates.segments() }
                                    .getOrElse { "" to emptyList() },
                                engine
                            ),
                            handleDataChange(
                                engine,
                                engine,
                                tpd,
                                lookalikes,
                                segments
                            )
                        )
                    }
                }
        }
    }

    /**
     * A fresh engine is built for each subscription, with EventSyncEngine::close registered as its
     * disposer; the stream stays open, so the engine is closed only when the run ends.
     */
    private fun createEngine(): Observable<EventSyncEngine> = Observable.using(
        { RhinoEventSyncEngine(moshi, engineFactory, errorReporter, logger) },
        { Observable.just<EventSyncEngine>(it).concatWith(Observable.never()) },
        EventSyncEngine::close
    )

    /**
     * For each engine, reads the current session ids, gathers everything the first updateScript
     * needs, and emits the engine together with the third-party, lookalike and segment values it
     * was loaded with, which handleDataChange uses as its baseline.
     */
    private fun initializeEngine():
    ObservableTransformer<EventSyncEngine, Tuple4<EventSyncEngine, Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>> =
        ObservableTransformer { upstream ->
            upstream
                .flatMapSingle { engine ->
                    sessionIdProvider.sessionIdObservable()
                        .firstOrError()
                        .flatMap { ids ->
                            val scriptSingle = scriptProvider.script
                                .firstOrError()
                                .printDeveloperMessageOnError(logger, "fetching script")
                                .printDeveloperMessageOnSuccess(logger) { "Fetched segment information" }

                            // The segment processor must be initialised with the user and stored
                            // query states and fed the cached plus unprocessed events before its
                            // first segment state is read, otherwise that state would not reflect
                            // these events.
                            val initialSync = getEventsAndQueryStatesForUser(ids.userId)
                                .doOnSuccess { (queryStates, userEvents) ->
                                    segmentEventProcessor.initialiseWithUser(ids.userId, queryStates)
                                    // Cached events are listed before unprocessed ones, so the
                                    // processor sees them in that order.
                                    val unprocessed = userEvents.cached + userEvents.unprocessed
                                    segmentEventProcessor.processEvents(ids.userId, unprocessed)
                                }
                                .flatMap { (queryStates, userEvents) ->
                                    segmentEventProcessor.segmentStateObservable().firstOrError()
                                        .map { segments -> Triple(queryStates, userEvents, segments) }
                                }

                            // Each of these takes only the first value, so initialisation uses a
                            // single snapshot and does not wait for later changes.
                            val thirdPartyData = thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError()
                            val lookalikeData = lookalikeProvider.lookalikeData().firstOrError()
                            // Any status other than NOT_CONNECTED counts as online; the value only
                            // feeds the initialisation metric.
                            val isOnline = networkConnectivityProvider.observable
                                .firstOrError()
                                .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                            val cacheLimits = configProvider.configuration.firstOrError().map { it.eventsCacheSizeLimit }

                            // Singles.zip subscribes to all six sources together and continues
                            // only when every one succeeds; a failure in any of them fails
                            // initialisation and therefore the run.
                            Singles.zip(
                                scriptSingle,
                                initialSync,
                                thirdPartyData,
                                lookalikeData,
                                isOnline,
                                cacheLimits
                            ) { script, (queryStates, userEvents, segments), tpd, lookalikes, online, maxCachedEvents ->
                                Tuple9(script, ids, queryStates, userEvents, tpd, lookalikes, segments, online, maxCachedEvents)
                            }.observeOn(engine.engineScheduler())
                                .doOnSuccess { (script, userIdAndSessionId, queryStates, userEvents, tpd, lookalikes, segments, online, maxCachedEvents) ->
                                    metricTracker.trackTime(
                                        {
                                            // Runs on the engine's scheduler because of the
                                            // observeOn above, and is timed as the
                                            // initialisation-time metric. segments.second is the
                                            // segment set; its user id part is not passed.
                                            engine.updateScript(
                                                userIdAndSessionId.userId,
                                                userIdAndSessionId.sessionId,
                                                script,
                                                queryStates,
                                                userEvents.cached.map(EventEntity::mapToEvent),
                                                userEvents.unprocessed.map(EventEntity::mapToEvent),
                                                tpd,
                                                segments.second,
                                                lookalikes,
                                                maxCachedEvents
                                            )
                                        },
                                        { metric -> Metric.initialisationTime(metric) }
                                    )

                                    // Memory, the online flag and query state size are recorded
                                    // once the script is loaded.
                                    metricTracker.trackMemory()
                                    metricTracker.trackMetric(Metric.initialisation(online))
                                    trackQueryStateSize()

                                    // Cached events are written back only when the fetcher asks
                                    // for it, while unprocessed events are always inserted, both
                                    // bounded by the configured cache size limit.
                                    if (userEvents.persistCachedEvents) {
                                        eventDao.insertEvents(maxCachedEvents, *userEvents.cached.toTypedArray())
                                    }
                                    // If an insert throws, the error leaves doOnSuccess before the
                                    // latest event time is stored, so the time never advances past
                                    // events that were not saved.
                                    eventDao.insertEvents(maxCachedEvents, *userEvents.unprocessed.toTypedArray())

                                    // now we know events were saved, save the time
                                    latestFetchedEventTimeRepository.setLatestEventTime(
                                        userIdAndSessionId.userId,
                                        userEvents.latestFetchedEventTime
                                    )
                                }
                        }
                        .observeOn(Schedulers.io())
                        .map { (_, _, _, _, tpd, lookalikes, segments) -> Tuple4(engine, tpd, lookalikes, segments) }
                }
        }

    /**
     * Stored query states are reused only when the repository holds the same user id. Any other
     * case, whether nothing is stored or another user is stored, counts as a new user. For
     * example, with ("u1", states) stored and currentUserId "u2", the repository is overwritten
     * with ("u2", empty) and events are fetched as for a new user.
     */
    private fun getEventsAndQueryStatesForUser(currentUserId: String):
            Single<Pair<Map<String, QueryState.EventSyncQueryState>, EventFetcher.UserEvents>> {
        // The repository read and the store for a new user happen when this method is called, not
        // when the returned Single is subscribed.
        return repository.get()
            .toOption()
            .filter { it.first == currentUserId }
            .let { option ->
                when (option) {
                    is None -> {
                        // store the new user id with empty query states
                        repository.store(currentUserId to mapOf())

                        // A new user starts from an empty query state map paired with whatever
                        // events the fetcher returns.
                        eventFetcher
                            .fetchEventsForNewUser(currentUserId, cacheOnly = false)
                            .map { emptyMap<String, QueryState.EventSyncQueryState>() to it }
                    }
                    is Some -> {
                        // An existing user keeps the stored query states.
                        val queryState = option.value.second
                        eventFetcher
                            .fetchEventsForExistingUser(currentUserId, cacheOnly = false)
                            .map { queryState to it }
                    }
                }
            }
    }

    /**
     * combineLatest emits only after all three sources have emitted. The injected baseline plus
     * distinctUntilChanged drops a first real emission equal to what the engine was loaded with,
     * and skip(1) then drops the baseline itself. For example, if the first combined value equals
     * the initial triple, nothing reaches the engine; the next differing value triggers
     * updateData.
     */
    private fun handleDataChange(
        engine: EventSyncEngineStateTracker,
        engineScheduler: EngineScheduler,
        initialMetrics: Map<String, List<String>>,
        initialLookalike: LookalikeData,
        initialSegments: Pair<String, Set<String>>
    ): Completable = Observables.combineLatest(
        thirdPartyDataProcessor.thirdPartyDataObservable(),
        lookalikeProvider.lookalikeData(),
        segmentEventProcessor.segmentStateObservable()
    )
        .startWith(Triple(initialMetrics, initialLookalike, initialSegments)) // inject current state...
        .distinctUntilChanged() // ... distinct will remove actual current state, hence why we add it differently above
        .skip(1) // ignore the injected one...
        .observeOn(engineScheduler.engineScheduler()) // move to the engine's thread
        .doOnNext {
            // The segments pair is split: its user id goes first and its set last, with
            // third-party data and lookalikes in between.
            engine.updateData(
                it.third.first,
                it.first,
                it.second,
                it.third.second
            )
        }
        .ignoreElements()

    /**
     * skip(1) drops the first script this subscription sees; initializeEngine loads from the first
     * script of its own subscription, so only later scripts cause a reload here. switchMapSingle
     * cancels a reload whose inputs are still loading when a newer script arrives.
     */
    private fun handleScriptChanges(engine: EventSyncEngineStateTracker, engineScheduler: EngineScheduler): Completable =
        scriptProvider.script
            .skip(1)
            .switchMapSingle { script ->
                val userEvents = sessionIdProvider.sessionIdObservable()
                    .firstOrError()
                    .flatMap { ids ->
                        eventDao.processedEventsForUser(ids.userId).map { it.map(EventEntity::mapToEvent) }.map { ids to it }
                    }
                // As in initialisation, each source contributes only its current value for this
                // reload.
                val thirdPartyData = thirdPartyDataProcessor.thirdPartyDataObservable().firstOrError()
                val lookalikeData = lookalikeProvider.lookalikeData().firstOrError()
                val isOnline = networkConnectivityProvider.observable
                    .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                    .firstOrError()
                val cacheLimitSize = configProvider.configuration.map { it.eventsCacheSizeLimit }.firstOrError()

                Singles.zip(
                    userEvents,
                    thirdPartyData,
                    lookalikeData,
                    isOnline,
                    cacheLimitSize
                ) { (ids, events), thirdParty, lookalike, isConnected, cacheLimit ->
                    Tuple7(script, ids, events, thirdParty, lookalike, isConnected, cacheLimit)
                }
            }
            .observeOn(engineScheduler.engineScheduler())
            .doOnNext { (script, ids, events, thirdParty, lookalike, isConnected, cacheLimitSize) ->
                metricTracker.trackTime({
                    // Query states are taken from the repository only when they belong to the
                    // current user; otherwise the engine reloads with an empty map.
                    val queryStates = repository.get().toOption()
                        .filter { it.first == ids.userId }
                        .map { it.second }
                        .getOrElse { mapOf() }
                    // blockingFirst waits on the engine scheduler until the segment processor
                    // emits a state; a state belonging to another user is replaced by an empty
                    // set.
                    val segmentState = segmentEventProcessor.segmentStateObservable()
                        .blockingFirst()
                        .toOption()
                        .filter { it.first == ids.userId }
                        .map { it.second }
                        .getOrElse { setOf() }

                    // Processed events from the DAO are passed in the cached-events position, and
                    // the unprocessed list is empty because none are re-fed on a script reload.
                    engine.updateScript(
                        ids.userId,
                        ids.sessionId,
                        script,
                        queryStates, // pull from repository
                        events,
                        listOf(),
                        thirdParty,
                        segmentState,
                        lookalike,
                        cacheLimitSize
                    )
                }, { metric ->
                    Metric.initialisationTime(metric)
                })

                // The same initialisation metrics as the first load are recorded for every reload.
                metricTracker.trackMetric(Metric.initialisation(isConnected))
                metricTracker.trackMemory()
            }.ignoreElements()

    /**
     * Stores every query state emission from the engine, on the io scheduler, so a restart can
     * reuse it through getEventsAndQueryStatesForUser.
     */
    private fun EventSyncQueryStateProvider.serializeQueryStates() = queryStatesObservable
        .observeOn(Schedulers.io())
        .doOnNext {
            // The size metric is taken after the store so it measures the value just written.
            repository.store(it)
            trackQueryStateSize()
        }
        .ignoreElements()

    /**
     * Forwards every engine query state emission into queryStatesSubject, which backs
     * queryStatesObservable for outside consumers.
     */
    private fun EventSyncQueryStateProvider.handleQueryStatesChange() =
        this.queryStatesObservable
            .observeOn(Schedulers.io())
            .doOnNext(queryStatesSubject::onNext)
            .ignoreElements()

    /**
     * Reports the byte length of the raw stored value, or 0 when the repository has none; called
     * after initialisation and after every store.
     */
    private fun trackQueryStateSize() {
        metricTracker.trackMetric(Metric.queryStateSizeTotalInBytes(repository.getRaw()?.length ?: 0))
    }

    /**
     * Re-exposes the engine's query state stream as a QueryStateProvider for the segment event
     * processor, rebuilding each (user id, states) pair.
     */
    private fun EventSyncEngine.queryStateProvider() = object : QueryStateProvider {
        override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState>>>
            get() = this@queryStateProvider.queryStatesObservable.map { it.first to it.second }
    }

    /**
     * Wait for identify but don't wait too much.
     * Emit after [TIMEOUT_FOR_IDENTIFY_IN_MS] milliseconds if [AliasPublisher.publishFirst] hasn't emitted.
     */
    private fun waitForIdentify(): Single<List<AliasInfo>> =
        Single.timer(1, TimeUnit.SECONDS).flatMap {
            // The fixed one-second timer runs first, so the worst case is about six seconds.
            // onErrorReturnItem turns any error, not only the timeout, into an empty alias list,
            // so run always proceeds.
            aliasPublisher
                .publishFirst()
                .timeout(TIMEOUT_FOR_IDENTIFY_IN_MS, TimeUnit.MILLISECONDS)
                .onErrorReturnItem(emptyList())
        }

    companion object {
        /**
         * The timeout, in milliseconds, applies to publishFirst only, after the initial one-second
         * delay.
         */
        private const val TIMEOUT_FOR_IDENTIFY_IN_MS = 5_000L
    }
}
