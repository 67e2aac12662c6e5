package com.welredor.android.identify

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.UUID

/**
 * The user's id: the one the server's identify gave last, or, before any, one made on this device.
 */
internal class UserIdProvider(private val prefs: SharedPreferences) {

    private val subject = BehaviorSubject.createDefault(
        prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { store(it) }
    )

    val currentUserId: String get() = subject.value!!

    fun userIdObservable(): Observable<String> = subject.distinctUntilChanged()

    fun setUserId(userId: String) {
        store(userId)
        subject.onNext(userId)
    }

    private fun store(userId: String) = prefs.edit().putString(KEY, userId).apply()

    private companion object {
        const val KEY = "user_id"
    }
}
