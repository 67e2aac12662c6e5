package com.welredor.android.errorreporting

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.errorreporting.api.model.ReportErrorBody
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import retrofit2.HttpException
import java.util.Collections

/**
 * Sends stored errors to the server. Each entity is marked reported after a successful send or a
 * 4xx response.
 */
internal class ErrorPublisher(
    private val api: ErrorApi,
    private val dao: ErrorDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    /**
     * Ids sent or being sent. Each change to the table reads the unpublished rows again, and a row
     * still in flight must not be sent twice.
     */
    private val sending: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /**
     * Only subscribed while connected. publish() disposes it when connectivity drops and
     * resubscribes on reconnect. Empty batches are skipped, and each entity in a batch is sent
     * separately.
     */
    private fun doPublishErrors(): Completable =
        dao.unpublishedErrors()
            .doOnError { throwable ->
                if (throwable is SQLiteBlobTooBigException) {
                    // A row too large to read would fail every query, so all stored errors are
                    // deleted. This read then ends with no items instead of an error.
                    dao.deleteAllErrors()
                }
            }
            .onErrorResumeNext(Function<Throwable, Publisher<List<ErrorEntity>>> { throwable ->
                if (throwable is SQLiteBlobTooBigException) Flowable.empty() else Flowable.error(throwable)
            })
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish errors")
            // publishes every entity of each emitted batch that is not already being sent
            .flatMapCompletable { entities -> Observable.fromIterable(entities).filter { sending.add(it.id) }.flatMapCompletable { publishError(it) } }

    /**
     * One failed send never fails the batch: errors are swallowed after the reported check, so the
     * entity, released from [sending], is retried on a later read.
     */
    private fun publishError(entity: ErrorEntity): Completable = api
        .reportError(entity.toReportErrorBody())
        .toSingleDefault(true)
        .compose(networkErrorHandler.retryWhenConnected())
        .ignoreElement()
        .doOnError {
            // A client error will not succeed when resent, so the entity is marked reported to
            // stop retrying it.
            if (it is HttpException && it.code().isClientError()) dao.setReported(entity.id)
            else sending.remove(entity.id)
        }
        .doOnComplete {
            // Marking it reported stops it appearing in later unpublished reads.
            dao.setReported(entity.id)
        }
        .onErrorComplete()
        // publish() disposes the sends when the connection drops
        .doOnDispose { sending.remove(entity.id) }

    private fun ErrorEntity.toReportErrorBody(): ReportErrorBody = ReportErrorBody(
        userId = userId,
        domain = domain,
        url = url,
        referrer = referrer,
        errorMessage = errorMessage,
        stackTrace = stackTrace,
        additionalDetails = additionalDetails,
        userAgent = userAgent
    )

    /**
     * Publishes errors to our server
     *
     * If the network is unavailable this call will hang forever. It's important to always call this using `timeout` .
     *
     * @return The [Completable]
     */
    internal fun publish(): Completable = networkConnectivityProvider
        .observable
        .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
        .distinctUntilChanged()
        .switchMapCompletable { isConnected ->
            if (isConnected) doPublishErrors() else Completable.never()
        }
}
