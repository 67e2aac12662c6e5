package com.welredor.android.identify

import com.welredor.android.identify.db.model.AliasInfo
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's current aliases, one identity per tag.
 */
internal class AliasStorage {
    private val subject = BehaviorSubject.createDefault(emptyMap<String, String>())

    val aliases: Observable<List<AliasInfo>> =
        subject.map { map -> map.map { (tag, identity) -> AliasInfo(tag, identity) } }.distinctUntilChanged()

    /** A null identity removes the tag's alias. */
    @Synchronized
    fun associateIdentity(identity: String?, tag: String) {
        val current = subject.value!!
        subject.onNext(if (identity == null) current - tag else current + (tag to identity))
    }
}
