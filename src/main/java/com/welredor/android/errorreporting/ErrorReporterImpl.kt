/*
 * Stores app errors locally, limited to a configured number per time window. report() zips the
 * user id, the configuration and a version header taken from the script. It then counts errors
 * stored since the start of the window and saves a new unpublished entity only while that count is
 * below the limit. After that it calls dropErrors with the same cutoff. Errors from the chain are
 * logged, not thrown, and a flag blocks nested report() calls.
 */
package com.welredor.android.errorreporting

import android.annotation.SuppressLint
import com.welredor.android.common.UserAgentProvider
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.ScriptProvider
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.identify.UserIdProvider
import com.welredor.android.logging.Logger
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.subscribeBy
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.HttpException

internal class ErrorReporterImpl(
    private val configProvider: ConfigProvider,
    private val scriptProvider: ScriptProvider,
    private val dao: ErrorDao,
    private val userIdProvider: UserIdProvider,
    private val userAgentProvider: UserAgentProvider,
    private val manufacturer: String,
    private val osVersion: String,
    private val appId: String,
    private val appVersion: String,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) : ErrorReporter {

    /**
     * This is true while report() builds and subscribes the chain. Because the method is
     * synchronized, only a nested call on the same thread can see it set.
     */
    private val reportingError = AtomicBoolean()

    companion object {
        // This is the character cap on stored messages, so a 15000-character message keeps its
        // first 10240.
        private const val MAX_SIZE = 10240

        const val MAX_EXTRACTED_HEADER_SIZE = 100

        // Example: /*! v1.35.12 text */.....
        // capture groups: 1st - "v1.35.12 text"
        private val SCRIPT_HEADER_REGEX = Regex("/\\*! (.*?) \\*/.*", RegexOption.DOT_MATCHES_ALL)
    }

    @Synchronized
    @SuppressLint("CheckResult")
    override fun report(message: String, t: Throwable?) {
        // Don't record failed HTTP calls.
        if (t is HttpException) return
        // If the loop is detected log the error and return immediately.
        if (reportingError.get()) {
            logger.e(IllegalStateException("Loop detected")) { "Cycle detected when reporting error" }
            return
        }

        try {
            reportingError.set(true)
            // firstOrError takes only the first emission. An empty source fails the zip, which
            // ends in the "Could not report error" log with nothing saved.
            val userIdMaybe = userIdProvider.userIdObservable().firstOrError()
            val configMaybe = configProvider.configuration.firstOrError()
            // The header is optional. A regex miss gives "", and onErrorReturn turns any script
            // failure into "" so it never stops the report.
            val scriptSingle = scriptProvider.script
                .firstOrError()
                .map { script ->
                    SCRIPT_HEADER_REGEX.find(script)?.let {
                        it.groupValues[1].take(MAX_EXTRACTED_HEADER_SIZE)
                    } ?: ""
                }.onErrorReturn { "" }

            val zippedSingle =
                Singles.zip(
                    userIdMaybe,
                    configMaybe,
                    scriptSingle
                )

            val completable = zippedSingle.flatMapCompletable { (userId, config, scriptHeader) ->

                val now = currentTimeFunc()
                // This is the window start. For a 3600-second period and now = 10,000,000 ms,
                // since = 10,000,000 − 3,600,000 = 6,400,000 ms.
                val since = Date(now - config.errorQuotaPeriodInSeconds.times(1000L))

                // With errorQuotaLimit 10, a count of 9 saves the error and a count of 10 skips
                // it.
                dao.countErrors(time = since)
                    .firstOrError()
                    .doOnSuccess { noOfErrorsInPeriod ->
                        if (noOfErrorsInPeriod < config.errorQuotaLimit) {
                            // Save if under limit
                            val errorTime = Date(currentTimeFunc())
                            val limitedMessage = message.take(MAX_SIZE)
                            val stackTrace: String? = t?.let { stackTraceToString(it) }
                            val userAgent = userAgentProvider.userAgent
                            dao.reportError(
                                ErrorEntity(
                                    time = errorTime,
                                    published = false,
                                    userId = userId,
                                    domain = "$appId ($appVersion)",
                                    url = "$manufacturer ($osVersion)",
                                    referrer = "Android SDK v1.5.12 (37)",
                                    userAgent = userAgent,
                                    errorMessage = limitedMessage,
                                    stackTrace = stackTrace,
                                    additionalDetails = scriptHeader
                                )
                            )
                        }
                        // This runs whether or not the error was saved, using the same cutoff.
                        dao.dropErrors(since)
                    }.ignoreElement()
            }

            // Failures from any stage of the chain end up in this onError log.
            completable.subscribeBy(
                onError = { e -> logger.e(e) { "Could not report error" } },
                onComplete = { }
            )
        } catch (e: Throwable) {
            // This catches only exceptions thrown while building or subscribing the chain.
            logger.e(e) { "Unhandled exception starting reporting error" }
        } finally {
            // The flag is reset even after a setup failure, so later reports are not mistaken for
            // loops.
            reportingError.set(false)
        }
    }

    /**
     * This renders the full printed trace, causes included, without the length cap applied to
     * messages.
     */
    private fun stackTraceToString(e: Throwable): String {
        val outputStream = ByteArrayOutputStream()
        val printStream = PrintStream(outputStream)
        e.printStackTrace(printStream)
        return outputStream.toString("UTF-8")
    }
}
