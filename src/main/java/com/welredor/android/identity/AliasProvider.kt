package com.welredor.android.identity

import arrow.core.None
import arrow.core.Option
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.ReplaySubject

/**
 * A source of one alias of the user under [tag]. The SDK follows [alias] and reports [errors].
 */
abstract class AliasProvider(internal val tag: String) {

    internal val alias: BehaviorSubject<Option<String>> = BehaviorSubject.create()
    internal val errors: ReplaySubject<Throwable> = ReplaySubject.create()

    protected fun setAlias(identity: String?) = alias.onNext(Option.fromNullable(identity))

    protected fun clearAlias() = alias.onNext(None)

    protected fun reportError(t: Throwable) = errors.onNext(t)
}
