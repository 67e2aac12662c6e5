/*
 * Builds and wires the analytics parts once, in field order, when Builder.build constructs it. The
 * order runs from preferences, Moshi, a Retrofit client that adds credential headers and a Room
 * database, through the config, script, identity, error and event components, to the
 * EventSyncManager. The init block then starts four background jobs and sends each failure to the
 * error reporter: refreshing the config, refreshing the script, running the engine and publishing
 * stored errors. trackPage creates a PageTrackerImpl whose events go through the shared aggregator
 * once placeholder properties are replaced with device data.
 */
package com.welredor.android

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import androidx.room.Room
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.welredor.android.aaid.AaidAliasProvider
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.common.pairAdapter
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDatabase
import com.welredor.android.config.Config
import com.welredor.android.config.ConfigApi
import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.PlatformProviderImpl
import com.welredor.android.engine.EventSyncManager
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.errorreporting.ErrorReporterImpl
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.event.EventAggregatorImpl
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.LatestEventTimeRepository
import com.welredor.android.event.SegmentEventProcessor
import com.welredor.android.event.SessionIdProvider
import com.welredor.android.event.api.EventApi
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorage
import com.welredor.android.identify.CustomAliasProvider
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identity.AliasProvider
import com.welredor.android.logging.LogcatLogger
import com.welredor.android.logging.Logger
import com.welredor.android.lookalike.LookalikeDataProvider
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.rhinoengine.RhinoEngineFactory
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessor
import com.welredor.android.thirdparty.ThirdPartyDataProcessor
import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The SDK's entry, built once per app with [Builder]. It starts the event engine (which runs the
 * server's segment script), error publishing and identify, and tracks pages.
 */
class Welredor private constructor(
    private val context: Context,
    private val workspaceId: UUID,
    apiKey: UUID
) : WelredorSdk {

    private val logger = LogcatLogger()
    /**
     * One private preferences file backs the config, script, user id, third-party data, query
     * states and latest event time.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val propertiesAdapter: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    /**
     * The base comes from the same system property the app's Url reads, with sdk/ appended, or
     * from DEFAULT_BASE_URL when the property is unset. The interceptor adds both credential
     * headers to every call made by any API created from this Retrofit, and the RxJava calls run
     * on the io scheduler.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_SETTING)?.let { it + "sdk/" } ?: DEFAULT_BASE_URL)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-Workspace-Id", workspaceId.toString())
                    .header("X-Api-Key", apiKey.toString())
                    .build()
            )
        }.build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()

    /**
     * database.eventDao is handed to the fetcher, the processor and the sync manager, so they
     * share one store of events.
     */
    private val database = Room.databaseBuilder(context, WelredorDatabase.NAME) {
        WelredorDatabase(moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)))
    }.build()

    private val network = NetworkConnectivityProvider(context)
    private val networkErrorHandler = NetworkErrorHandler(network)
    private val configApi = retrofit.create(ConfigApi::class.java)
    /**
     * The config is cached in prefs under the name config and refreshed from init. The lookalike
     * provider, fetcher, processor and sync manager all read it through this provider.
     */
    private val configProvider = ConfigProvider(configApi, NamedRepositoryAdapter(prefs, "config", moshi.adapter(Config::class.java)), networkErrorHandler)
    private val scriptProvider = ScriptProvider(configApi, prefs, networkErrorHandler)
    private val userIdProvider = UserIdProvider(prefs)
    private val sessionIdProvider = SessionIdProvider(userIdProvider)
    private val errorReporter = ErrorReporterImpl(
        configProvider, scriptProvider, database.errorDao, userIdProvider, UserAgentProvider(),
        Build.MANUFACTURER, Build.VERSION.RELEASE, context.packageName,
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(), logger, System::currentTimeMillis
    )
    /**
     * The provider attached in init writes here, customAliasProvider is built on it, and
     * AliasPublisher receives it.
     */
    private val aliasStorage = AliasStorage()
    private val customAliasProvider = CustomAliasProvider(aliasStorage)
    /**
     * Third-party data is kept under third_party_data as a map from string to a map from string to
     * a string list.
     */
    private val thirdPartyDataProcessor = ThirdPartyDataProcessor(
        NamedRepositoryAdapter(prefs, "third_party_data", moshi.adapter(Types.newParameterizedType(
            Map::class.java, String::class.java,
            Types.newParameterizedType(Map::class.java, String::class.java, Types.newParameterizedType(List::class.java, String::class.java))
        ))),
        userIdProvider
    )
    private val thirdPartyDataEventProcessor = ThirdPartyDataEventProcessor()
    /**
     * Shared: the page trackers from trackPage send events here, and the segment and event
     * processors are built on it.
     */
    private val aggregator = EventAggregatorImpl(sessionIdProvider, propertiesAdapter)

    /**
     * Built inside run so that the APIs and helpers only the engine needs stay local; the one
     * latest-event-time repository is shared by the fetcher and the manager.
     */
    private val engineManager: EventSyncManager = run {
        val eventApi = retrofit.create(EventApi::class.java)
        val identifyApi = retrofit.create(IdentifyApi::class.java)
        val segmentEventProcessor = SegmentEventProcessor(aggregator)
        val lookalikeDataProvider = LookalikeDataProvider(configProvider)
        val latestEventTimeRepository = LatestEventTimeRepository(prefs)
        EventSyncManager(
            moshi, BehaviorSubject.create(), sessionIdProvider, scriptProvider, configProvider,
            EventFetcher(
                eventApi, database.eventDao, latestEventTimeRepository, sessionIdProvider, configProvider,
                thirdPartyDataProcessor, lookalikeDataProvider, segmentEventProcessor, logger
            ),
            EventProcessor(aggregator, database.eventDao, eventApi, configProvider, networkErrorHandler, logger),
            segmentEventProcessor, lookalikeDataProvider, thirdPartyDataProcessor, thirdPartyDataEventProcessor, database.eventDao,
            AliasPublisher(identifyApi, aliasStorage, userIdProvider, database.aliasDao, thirdPartyDataProcessor, PlatformProviderImpl(context), networkErrorHandler),
            AliasPropertiesPublisher(identifyApi, moshi.adapter(RequestError::class.java), database.aliasDao, errorReporter, logger),
            NamedRepositoryAdapter(prefs, "query_states", pairAdapter(
                moshi.adapter(String::class.java),
                moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, QueryState.EventSyncQueryState::class.java))
            )),
            latestEventTimeRepository, network, MetricTracker(logger), errorReporter, logger,
            RhinoEngineFactory(logger) { logger.developerMode }
        )
    }

    /**
     * trackPage writes this on its caller's thread and viewId reads it from any thread, hence
     * volatile. It keeps the latest page's id even after that page closes.
     */
    @Volatile
    private var currentViewId: String? = null

    init {
        // Runs after every field above is initialized, since Kotlin runs property initializers and
        // init blocks in declaration order.
        attach(AaidAliasProvider(context))
        // Each start subscribes at once, so these jobs begin now; nothing here makes one wait for
        // another.
        start(configProvider.refresh(), "fetching the configuration")
        start(scriptProvider.refresh(), "fetching the script")
        start(engineManager.run(), "running the engine")
        start(ErrorPublisher(retrofit.create(ErrorApi::class.java), database.errorDao, network, networkErrorHandler, logger).publish(), "publishing errors")
    }

    /**
     * The lambda given to RhinoEngineFactory reads developerMode each time it runs, so it sees the
     * value last set here.
     */
    fun setDeveloperMode(enabled: Boolean) {
        logger.developerMode = enabled
    }

    /** The user's aliases; a null entry is left out. */
    fun setIdentity(aliases: List<Alias?>) {
        customAliasProvider.setAliases(aliases.filterNotNull())
    }

    fun trackPage(properties: EventProperties?, pageName: String?, url: String?, referrer: String?): PageTracker {
        // Each call starts a new view with a fresh random id, which becomes currentViewId even
        // while an older tracker is still open.
        val viewId = UUID.randomUUID().toString()
        currentViewId = viewId
        // Example: pageName "home" with url and referrer null gives {page=home}; null values are
        // dropped, not sent.
        val page = mapOf("page" to pageName, "url" to url, "referrer" to referrer).filterValues { it != null }
        // Keys added later win: page, url and referrer override same-named keys in properties, and
        // extra overrides event properties. deviceInfo resolves placeholders in both sets of
        // properties when they are converted.
        return PageTrackerImpl(viewId, properties?.toMap(::deviceInfo).orEmpty() + page) { name, eventProperties, extra ->
            aggregator.track(name, eventProperties?.toMap(::deviceInfo).orEmpty() + extra)
        }
    }

    override fun getCurrentReactions(): Map<String, List<Number>> = thirdPartyDataEventProcessor.currentReactions

    override fun logger(): Logger = logger

    override fun currentUserId(): String = userIdProvider.currentUserId

    override fun workspaceId(): String = workspaceId.toString()

    override fun viewId(): String? = currentViewId

    override fun sessionId(): String? = sessionIdProvider.sessionId

    /**
     * Only logs the function at verbose level and runs block on the caller's thread; an exception
     * from block propagates unchanged.
     */
    override fun <T> trackApiCall(function: ApiFunction, block: () -> T): T {
        logger.v { "API call $function" }
        return block()
    }

    private fun attach(provider: AliasProvider) {
        // Each emission is stored under the provider's tag, as null when the emitted result
        // carries no value; errors go to the reporter instead.
        provider.alias.subscribe { aliasStorage.associateIdentity(it.getOrNull(), provider.tag) }
        provider.errors.subscribe { errorReporter.report("Alias provider ${provider.tag} failed", it) }
    }

    private fun start(work: Completable, action: String) {
        // Only errors are handled: completion is ignored, and a failure is reported as Failed plus
        // the action, e.g. Failed fetching the script.
        work.subscribeBy(onError = { errorReporter.report("Failed $action", it) })
    }

    /** What ISP_INFO and GEO_INFO stand for: the network operator, and the country and time zone. */
    private fun deviceInfo(placeholder: EventProperties): Map<String, Any?> {
        // The service may be absent, so the cast is nullable and every read below falls back.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return if (placeholder === EventProperties.ISP_INFO) {
            mapOf("carrier" to telephony?.networkOperatorName.orEmpty())
        } else {
            // Country prefers the network's ISO code and falls back to the default locale's
            // country when that code is empty or unavailable; any placeholder other than ISP_INFO
            // gets this map.
            mapOf(
                "country" to (telephony?.networkCountryIso?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country),
                "timeZone" to TimeZone.getDefault().id
            )
        }
    }

    /**
     * All three values are required. build checks context, then workspaceId, then apiKey, and
     * throws IllegalArgumentException naming the first one missing.
     */
    class Builder {
        private var context: Context? = null
        private var workspaceId: UUID? = null
        private var apiKey: UUID? = null

        /**
         * Keeps the application context, so the SDK does not hold on to an activity.
         */
        fun context(context: Context) = apply { this.context = context.applicationContext }

        fun workspaceId(workspaceId: UUID) = apply { this.workspaceId = workspaceId }

        fun apiKey(apiKey: UUID) = apply { this.apiKey = apiKey }

        fun build(): Welredor = Welredor(
            requireNotNull(context) { "context is required" },
            requireNotNull(workspaceId) { "workspaceId is required" },
            requireNotNull(apiKey) { "apiKey is required" }
        )
    }

    private companion object {
        const val PREFS = "welredor"
        /** The app's setting for its server; the SDK's server answers under "sdk/" there. */
        const val BASE_URL_SETTING = "galmetra.api_base_url"
        /**
         * Used when the property is unset; Retrofit needs a base ending in a slash, which this
         * has.
         */
        const val DEFAULT_BASE_URL = "https://api.welredor.example/sdk/"
    }
}
