/*
 * Holds the current workspace Config. It starts from the stored one, and refresh() fetches a new
 * one, persists it and then pushes it to subscribers.
 */
package com.welredor.android.config

import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The last configuration the server gave (kept across starts), then each newer one.
 */
internal class ConfigProvider(
    private val api: ConfigApi,
    private val repository: NamedRepositoryAdapter<Config>,
    private val networkErrorHandler: NetworkErrorHandler
) {
    /**
     * Falls back to the defaults when nothing is stored or the stored JSON no longer parses.
     */
    private val subject = BehaviorSubject.createDefault(repository.get() ?: Config())

    /**
     * Config is a data class, so a refresh that returns equal settings emits nothing.
     */
    val configuration: Observable<Config> = subject.distinctUntilChanged()

    fun refresh(): Completable = api.config()
        .compose(networkErrorHandler.retryWhenConnected())
        .doOnSuccess {
            repository.store(it)
            subject.onNext(it)
        }
        .ignoreElement()
}
