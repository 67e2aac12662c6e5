package com.welredor.android.common

import com.squareup.moshi.JsonAdapter
import com.welredor.android.common.model.RequestError
import com.welredor.android.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.HttpException

/**
 * A request the SDK's server refused, with the error it gave.
 */
class WelredorRequestException(val error: RequestError?, cause: HttpException) :
    Exception("Request failed (${cause.code()}): ${error?.message ?: cause.message()}", cause)

fun Int.isClientError(): Boolean = this in 400..499

fun <T> Flowable<T>.log(logger: Logger, message: String): Flowable<T> = doOnNext { logger.v { "$message: $it" } }

/**
 * An HTTP failure becomes a [WelredorRequestException] carrying the server's error body; other
 * failures stay as they are.
 */
fun Throwable.mapToWelredorException(adapter: JsonAdapter<RequestError>): Throwable =
    if (this is HttpException) {
        val error = runCatching { response()?.errorBody()?.string()?.let(adapter::fromJson) }.getOrNull()
        WelredorRequestException(error, this)
    } else this

fun <T> Single<T>.printDeveloperMessageOnError(logger: Logger, action: String): Single<T> =
    doOnError { logger.e(it) { "Failed $action" } }

fun <T> Single<T>.printDeveloperMessageOnSuccess(logger: Logger, msg: (T) -> String): Single<T> =
    doOnSuccess { logger.i { msg(it) } }
