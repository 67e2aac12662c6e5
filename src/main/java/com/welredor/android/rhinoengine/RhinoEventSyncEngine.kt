/*
 * Drives a JavaScript rule engine through an EngineImplementation by evaluating JSON-argument
 * calls such as init, process_events, update_environment and query_ids, and publishes the query
 * states the engine reports back as Rx streams keyed by user id. updateScript builds a fresh
 * engine, evaluates the script and runs startEngine. startEngine pauses emissions, trims stored
 * states to the engine's current query ids, initializes the engine, replays unprocessed events,
 * sends the environment, then resumes emissions for the user. processEvents, updateData,
 * updateSession and updateUser reuse the stored engine; when none is installed and they get past
 * any user check, they throw IllegalStateException. The engine's onStateChange callback merges
 * deltas into queryStateSubject, and the public methods apart from engineScheduler and
 * querySegmentsObservable are synchronized on the instance.
 */
package com.welredor.android.rhinoengine

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.engine.EngineExecutionThrowable
import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EventSyncEngine
import com.welredor.android.engine.WelredorOutOfMemoryException
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.engine.model.segments
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.logging.Logger
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.subjects.BehaviorSubject
import kotlin.math.max

@Suppress("TooManyFunctions")
internal class RhinoEventSyncEngine(
    moshi: Moshi,
    private val engineFactory: EngineImplementationFactory,
    private val errorReporter: ErrorReporter,
    private val logger: Logger
) : EventSyncEngine {

    private val environmentAdapter = moshi.adapter(Environment::class.java)
    /**
     * When non-null, the tracker records each call name with the same JSON strings handed to the
     * engine.
     */
    private val engineTracker = engineFactory.getEngineTracker()

    private val eventListAdapter = moshi.adapter<List<Event>>(
        Types.newParameterizedType(
            List::class.java, Event::class.java
        )
    )
    private val queryStatesAdapter = moshi.adapter<Map<String, QueryState.EventSyncQueryState>>(
        Types.newParameterizedType(
            Map::class.java, String::class.java, QueryState.EventSyncQueryState::class.java
        )
    )

    /**
     * Replaced only after a new engine has fully started in updateScript; close() clears it.
     */
    private var engine: EngineImplementation? = null
    /**
     * Inputs last sent as the environment, compared in updateData so unchanged data is not resent.
     */
    private var lastLookalike: LookalikeData? = null
    private var lastSegments: Set<String>? = null
    private var lastTpd: Map<String, List<String>>? = null

    /**
     * Holds None before any start and while startEngine runs; queryStatesObservable emits only
     * while it holds Some.
     */
    private val userIdSubject: BehaviorSubject<Option<String>> = BehaviorSubject.createDefault(
        None
    )
    /**
     * Query id to state map, seeded by startEngine and merged with engine deltas in onStateChange.
     */
    private val queryStateSubject: BehaviorSubject<Map<String, QueryState.EventSyncQueryState>> =
        BehaviorSubject.createDefault(emptyMap())

    /**
     * Each es* helper turns an OutOfMemoryError into WelredorOutOfMemoryException. Other
     * Throwables from the engine arrive as EngineExecutionThrowable.
     */
    private fun esProcessEvents(engine: EngineImplementation, events: List<Event>) {
        try {
            val eventsJson = eventListAdapter.toJson(events)
            // The tracker and the engine receive the same serialized events.
            engineTracker?.trackCall("process_events", mapOf("events" to eventsJson))
            evaluateAndLog(engine, "process_events($eventsJson)")
        } catch (e: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(e)
        }
    }

    private fun esUpdateEnvironment(engine: EngineImplementation, environment: Environment) {
        try {
            val jsonEnvironment = environmentAdapter.toJson(environment)
            engineTracker?.trackCall("update_environment", mapOf("environment" to jsonEnvironment))
            evaluateAndLog(engine, "update_environment($jsonEnvironment)")
        } catch (e: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(e)
        }
    }

    /**
     * Any Throwable from engine.evaluate is rethrown as EngineExecutionThrowable with the
     * evaluated source attached, so the failing call is visible to callers.
     */
    private fun evaluateAndLog(engine: EngineImplementation, js: String): Any? {
        logger.d { "JAVASCRIPT: $js" }
        try {
            return engine.evaluate(js)
        } catch (t: Throwable) {
            throw EngineExecutionThrowable(js, t)
        }
    }

    private fun initialize(
        engine: EngineImplementation,
        queryStates: Map<String, QueryState.EventSyncQueryState>,
        environment: Environment,
        eventHistory: List<Event>
    ) {
        try {
            val queryStatesJson = queryStatesAdapter.toJson(queryStates)
            val environmentJson = environmentAdapter.toJson(environment)
            val eventhistoryJson = eventListAdapter.toJson(eventHistory)
            engineTracker?.trackCall(
                "init",
                mapOf(
                    "query_states" to queryStatesJson,
                    "environment" to environmentJson,
                    "event_history" to eventhistoryJson
                )
            )
            // init takes three comma-joined JSON arguments in order: query states, environment,
            // event history.
            evaluateAndLog(engine, "init($queryStatesJson,$environmentJson,$eventhistoryJson)")
        } catch (e: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(e)
        }
    }

    /**
     * True only when the subject holds Some equal to userId. If a startEngine run threw after
     * pausing emissions, the subject stays None and updateData and updateSession return without
     * effect until a later start succeeds.
     */
    private fun isUserId(userId: String): Boolean = userIdSubject.value?.orNull() == userId

    private fun mapDataToEnvironment(
        tpd: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ): Environment {
        // Each third-party list becomes a set of true flags and segments go under "1p". With tpd
        // {"a": ["x"]} and segments {"s1"}, traits are {"a": {"x": true}, "1p": {"s1": true}};
        // each lookalike model maps its id to {"1p": weights}.
        return Environment(
            traits = tpd.mapValues { (_, list) ->
                list.associateWith { true }
            }.toMutableMap().apply {
                // Written after the third-party entries, so a third-party key named "1p" is
                // replaced.
                this["1p"] = segments.associateWith { true }
            },
            entities = lookalike.models.associate { it.id to mapOf("1p" to it.weights) }
        )
    }

    // Called by the JS engine with errors.
    @Suppress("UNUSED")
    private fun onErrors(error: String) {
        errorReporter.report(error)
    }

    // Called by the JS engine with new query states
    @Suppress("UNUSED")
    private fun onStateChange(delta: String) {
        engineTracker?.trackCall("state_change", mapOf("delta" to delta))
        // BehaviorSubject always holds a value, so blockingGet returns at once. Delta keys
        // overwrite existing ones and others stay: {q1: A, q2: B} plus delta {q2: C} gives {q1: A,
        // q2: C}. A null parse adds nothing but still re-emits.
        val queryStates = queryStateSubject.first(emptyMap()).blockingGet().toMutableMap()
        queryStates.putAll(queryStatesAdapter.fromJson(delta).orEmpty())
        queryStateSubject.onNext(queryStates)
    }

    override val queryStatesObservable: Observable<Pair<String, Map<String, QueryState.EventSyncQueryState>>> =
        userIdSubject.switchMap { userIdOrNone ->
            when (userIdOrNone) {
                // switchMap drops the inner stream when the id becomes None. On Some it subscribes
                // to queryStateSubject, which replays its latest map, and distinctUntilChanged
                // suppresses repeated equal pairs.
                None -> Observable.empty()
                is Some -> queryStateSubject
                    .map { queryStates ->
                        userIdOrNone.value to queryStates
                    }
                    .distinctUntilChanged()
            }
        }

    private fun queryIds(engine: EngineImplementation): Set<String> {
        try {
            val queryIds = evaluateAndLog(engine, "query_ids()")
            // The engine result must be a List whose elements are all Strings; anything else,
            // including null, ends in IllegalArgumentException, while an empty list yields an
            // empty set.
            val singleWithGenerics: List<String>? = Option.fromNullable(queryIds as? List<*>)
                .flatMap {
                    if (it.all { ii -> ii is String }) {
                        // The unchecked cast holds because every element was just checked to be a
                        // String.
                        Some(it.toList() as List<String>) // de-erasure
                    } else None
                }
                .orNull()
            return Option.fromNullable(singleWithGenerics)
                .map { it.toSet() }
                .orNull()
                ?: throw IllegalArgumentException("queryIds is returning an incorrect type: $queryIds")
        } catch (e: OutOfMemoryError) {
            throw WelredorOutOfMemoryException(e)
        }
    }

    @Suppress("ComplexMethod", "LongParameterList")
    private fun startEngine(
        engine: EngineImplementation,
        userId: String,
        sessionId: String,
        queryStates: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        tpd: Map<String, List<String>>,
        segments: Set<String>,
        lookalikeData: LookalikeData,
        maxCachedEvents: Int
    ) {
        // Pause query state emissions while the engine is (re)started
        userIdSubject.onNext(None)

        // Get the list of queries for which we should preserve the QueryStates
        val currentQueryIds = queryIds(engine)

        // Only states for queries the new script still defines survive: states {q1, q9} with ids
        // {q1, q2} keep only q1.
        val reducedQueryStates = queryStates.filter { currentQueryIds.contains(it.key) }
        // Query ids join the segments sent as "1p" traits.
        val segmentsWithQueries = segments union currentQueryIds

        // Update our cache before the engine so it's ready for callbacks
        queryStateSubject.onNext(reducedQueryStates)

        // Initialize update state
        initialize(
            engine,
            reducedQueryStates,
            Environment(sessionId = sessionId, traits = emptyMap(), entities = emptyMap()),
            cachedEvents.takeLast(max(maxCachedEvents + MAX_API_EVENTS - unprocessedEvents.size, 0))
        )

        // Process the unprocessed events
        if (unprocessedEvents.isNotEmpty()) {
            // Before this, init received cached history trimmed to maxCachedEvents +
            // MAX_API_EVENTS minus the unprocessed count, floored at 0. With 500 and 200
            // unprocessed, the last 1300 cached events go to init; with 1600 unprocessed, none do.
            esProcessEvents(engine, unprocessedEvents)
        }

        // Initialize/Send environment
        lastTpd = tpd
        lastLookalike = lookalikeData
        // Stores the union with query ids, so a later updateData whose segments lack those ids
        // counts as changed and resends the environment without them.
        lastSegments = segmentsWithQueries
        esUpdateEnvironment(engine, mapDataToEnvironment(tpd, lookalikeData, segmentsWithQueries))

        // Resume query state emissions for this user
        userIdSubject.onNext(Some(userId))
    }

    @Synchronized
    override fun close() {
        // After this, calls that need an engine throw until updateScript installs a new one.
        engine?.close()
        engine = null
    }

    override fun engineScheduler(): Scheduler = engineFactory.scheduler()

    @Synchronized
    override fun processEvents(events: List<Event>) {
        logger.d { "JAVASCRIPT: processEvents(${events.size})" }
        esProcessEvents(engine ?: error("Engine not initialized"), events)
    }

    override fun querySegmentsObservable(): Observable<Pair<String, List<Int>>> = queryStatesObservable
        .map { (userId, queryStates) ->
            userId to queryStates.segments()
        }

    companion object {
        /**
         * Added to maxCachedEvents to size the history budget passed to init.
         */
        private const val MAX_API_EVENTS = 1000
    }

    @Synchronized
    override fun updateData(
        userId: String,
        thirdParty: Map<String, List<String>>,
        lookalike: LookalikeData,
        segments: Set<String>
    ) {
        // Updates for a user other than the one currently emitting are ignored.
        if (!isUserId(userId)) return

        val environmentChanged = thirdParty != lastTpd ||
            lookalike != lastLookalike ||
            segments != lastSegments

        if (environmentChanged) {
            lastTpd = thirdParty
            lastLookalike = lookalike
            lastSegments = segments

            logger.d { "JAVASCRIPT: updateData(userId = $userId, segments = $segments" }
            esUpdateEnvironment(
                engine ?: error("Engine not initialized"),
                mapDataToEnvironment(thirdParty, lookalike, segments)
            )
        }
    }

    @Suppress("ReturnCount", "LongParameterList")
    @Synchronized
    override fun updateScript(
        userId: String,
        sessionId: String,
        script: String,
        queryState: Map<String, QueryState.EventSyncQueryState>,
        cachedEvents: List<Event>,
        unprocessedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d {
            "JAVASCRIPT: updateScript(" +
                "userId = $userId, " +
                "sessionId = $sessionId, " +
                "cachedEvents = ${cachedEvents.size}, " +
                "unprocessedEvents = ${unprocessedEvents.size}, " +
                "maxCachedEvents = $maxCachedEvents" +
                ")"
        }
        // Built beside the current engine, which stays in use if anything below fails.
        val newEngine: EngineImplementation = engineFactory.create(engineId = 0)
        try {
            // Callbacks are set before the script runs so state changes and errors raised during
            // evaluation and init reach this instance.
            newEngine.setCallbacks(this::onStateChange, this::onErrors)

            try {
                // Evaluated directly rather than through evaluateAndLog, so errors other than
                // OutOfMemoryError propagate unwrapped and the script text is not logged.
                newEngine.evaluate(script)
            } catch (e: OutOfMemoryError) {
                throw WelredorOutOfMemoryException(e)
            }
            engineTracker?.trackCall("script", mapOf("js" to script))
            startEngine(
                engine = newEngine,
                userId = userId,
                sessionId = sessionId,
                queryStates = queryState,
                cachedEvents = cachedEvents,
                unprocessedEvents = unprocessedEvents,
                tpd = thirdParty,
                segments = segments,
                lookalikeData = lookalike,
                maxCachedEvents = maxCachedEvents
            )
        } catch (t: Throwable) {
            // The half-started engine is closed and the old one stays current; the user subject
            // may already be None from startEngine.
            newEngine.close()
            throw t
        }
        // The new engine is installed before the old one is closed.
        val oldEngine = engine
        engine = newEngine
        oldEngine?.close()

        logger.d { "JAVASCRIPT: updateScript($sessionId) end" }
    }

    @Synchronized
    override fun updateSession(userId: String, sessionId: String, events: List<Event>) {
        if (!isUserId(userId)) return

        logger.d { "JAVASCRIPT: updateSession" }
        // Send events
        val currentEngine = engine ?: error("Engine not initialized")
        // Events go to the engine before the environment carrying the new session id is sent.
        esProcessEvents(currentEngine, events)

        // Send new session id
        esUpdateEnvironment(currentEngine, Environment(sessionId = sessionId))
    }

    @Synchronized
    override fun updateUser(
        userId: String,
        sessionId: String,
        cachedEvents: List<Event>,
        thirdParty: Map<String, List<String>>,
        segments: Set<String>,
        lookalike: LookalikeData,
        maxCachedEvents: Int
    ) {
        logger.d { "JAVASCRIPT: updateUser(userId = $userId, sessionId = $sessionId, segments = $segments)" }

        val currentEngine = engine ?: error("Engine not initialized")

        // Restarts the current engine without a new script, passing empty query states so every
        // earlier state is dropped, and no unprocessed events.
        startEngine(
            currentEngine,
            userId = userId,
            sessionId = sessionId,
            queryStates = emptyMap(),
            cachedEvents = cachedEvents,
            unprocessedEvents = emptyList(),
            tpd = thirdParty,
            segments = segments,
            lookalikeData = lookalike,
            maxCachedEvents = maxCachedEvents
        )

        logger.d { "JAVASCRIPT: updateUser($sessionId) end" }
    }
}
