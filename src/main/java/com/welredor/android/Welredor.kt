package com.welredor.android

import android.content.Context
import android.util.Log
import com.welredor.android.logging.Logger
import com.welredor.android.metrics.ApiFunction
import java.util.UUID

/**
 * The SDK's entry: built once per app with [Builder].
 */
class Welredor private constructor(
    private val context: Context,
    private val workspaceId: UUID,
    private val apiKey: UUID
) : WelredorSdk {

    private val userId = UUID.randomUUID().toString()
    private var aliases: List<Alias> = emptyList()

    @Volatile
    private var developerMode = false

    private val logger = object : Logger {
        override fun v(msg: () -> String) { if (developerMode) Log.v(TAG, msg()) }
        override fun d(msg: () -> String) { if (developerMode) Log.d(TAG, msg()) }
        override fun i(msg: () -> String) { Log.i(TAG, msg()) }
        override fun e(t: Throwable?, msg: () -> String) { Log.e(TAG, msg(), t) }
    }

    fun setDeveloperMode(enabled: Boolean) {
        developerMode = enabled
    }

    fun setIdentity(aliases: List<Alias?>) {
        this.aliases = aliases.filterNotNull()
    }

    fun trackPage(properties: EventProperties?, pageName: String?, url: String?, referrer: String?): PageTracker =
        object : PageTracker {
            override fun pause() = Unit
            override fun resume() = Unit
            override fun track(eventName: String) = Unit
            override fun track(eventName: String, properties: EventProperties?) = Unit
            override fun updateContentPercentageViewed(percent: Float) = Unit
            override fun close() = Unit
        }

    override fun getCurrentReactions(): Map<String, List<Number>> = emptyMap()

    override fun logger(): Logger = logger

    override fun currentUserId(): String = userId

    override fun workspaceId(): String = workspaceId.toString()

    override fun viewId(): String? = null

    override fun sessionId(): String? = null

    override fun <T> trackApiCall(function: ApiFunction, block: () -> T): T {
        logger.v { "API call $function" }
        return block()
    }

    class Builder {
        private var context: Context? = null
        private var workspaceId: UUID? = null
        private var apiKey: UUID? = null

        fun context(context: Context) = apply { this.context = context.applicationContext }

        fun workspaceId(workspaceId: UUID) = apply { this.workspaceId = workspaceId }

        fun apiKey(apiKey: UUID) = apply { this.apiKey = apiKey }

        fun build(): Welredor = Welredor(
            requireNotNull(context) { "context is required" },
            requireNotNull(workspaceId) { "workspaceId is required" },
            requireNotNull(apiKey) { "apiKey is required" }
        )
    }

    companion object {
        private const val TAG = "Welredor"
    }
}
