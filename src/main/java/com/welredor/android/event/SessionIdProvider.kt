package com.welredor.android.event

import com.welredor.android.identify.UserIdProvider
import io.reactivex.Observable
import java.util.UUID

data class UserIdAndSessionId(val userId: String, val sessionId: String)

/**
 * One session per start of the SDK, paired with the current user.
 */
internal class SessionIdProvider(private val userIdProvider: UserIdProvider) {
    val sessionId: String = UUID.randomUUID().toString()

    fun sessionIdObservable(): Observable<UserIdAndSessionId> =
        userIdProvider.userIdObservable().map { UserIdAndSessionId(it, sessionId) }
}
