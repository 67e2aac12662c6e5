package com.welredor.android.engine

import android.content.SharedPreferences
import com.welredor.android.config.ConfigApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The segment script the server serves. The last one fetched is kept, so the engine can start
 * offline; nothing is emitted before a script was ever fetched.
 */
internal class ScriptProvider(
    private val api: ConfigApi,
    private val prefs: SharedPreferences,
    private val networkErrorHandler: NetworkErrorHandler
) {
    private val subject = BehaviorSubject.create<String>().apply {
        prefs.getString(KEY, null)?.let(::onNext)
    }

    val script: Observable<String> = subject.distinctUntilChanged()

    fun refresh(): Completable = api.script()
        .map { it.string() }
        .compose(networkErrorHandler.retryWhenConnected())
        .doOnSuccess {
            prefs.edit().putString(KEY, it).apply()
            subject.onNext(it)
        }
        .ignoreElement()

    private companion object {
        const val KEY = "script"
    }
}
