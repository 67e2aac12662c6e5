/*
 * Wraps a Single so that an IOException makes it resubscribe once the device is connected and a
 * pause has passed, with no limit on tries; any other error ends it.
 */
package com.welredor.android.network

import io.reactivex.Single
import io.reactivex.SingleTransformer
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Network failures are tried again once the device is online, after a pause; other failures pass.
 */
internal class NetworkErrorHandler(private val connectivity: NetworkConnectivityProvider) {

    fun <T> retryWhenConnected(): SingleTransformer<T, T> = SingleTransformer { upstream ->
        upstream.retryWhen { errors ->
            errors.flatMapSingle { error ->
                if (error is IOException) {
                    // The subject replays the current status, so when already online the wait is
                    // just the 30 s delay.
                    connectivity.observable
                        .filter { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
                        .firstOrError()
                        .delay(RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
                } else {
                    Single.error(error)
                }
            }
        }
    }

    private companion object {
        const val RETRY_DELAY_SECONDS = 30L
    }
}
