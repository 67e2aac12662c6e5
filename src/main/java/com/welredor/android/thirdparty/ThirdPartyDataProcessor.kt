package com.welredor.android.thirdparty

import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.identify.UserIdProvider
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Third-party data the server holds for each user (trait name to values), kept on the device.
 */
internal class ThirdPartyDataProcessor(
    private val repository: NamedRepositoryAdapter<Map<String, Map<String, List<String>>>>,
    private val userIdProvider: UserIdProvider
) {
    private val subject = BehaviorSubject.createDefault(dataOf(userIdProvider.currentUserId))

    fun thirdPartyDataObservable(): Observable<Map<String, List<String>>> = subject.distinctUntilChanged()

    /** Keeps the data in step with the current user. */
    fun process(): Completable = userIdProvider.userIdObservable()
        .doOnNext { synchronized(this@ThirdPartyDataProcessor) { subject.onNext(dataOf(it)) } }
        .ignoreElements()

    @Synchronized
    fun update(userId: String, data: Map<String, List<String>>) {
        repository.store(repository.get().orEmpty() + (userId to data))
        if (userId == userIdProvider.currentUserId) subject.onNext(data)
    }

    private fun dataOf(userId: String) = repository.get()?.get(userId).orEmpty()
}
