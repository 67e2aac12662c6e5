/*
 * Retrofit declarations for a user's events on the server: a GET that reads them after a time and
 * a POST that sends a list; the user id fills the path of both.
 */
package com.welredor.android.event.api

import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface EventApi {
    /** The user's events tracked after [since] (epoch milliseconds), oldest first. */
    @GET("users/{userId}/events")
    fun events(@Path("userId") userId: String, @Query("since") since: Long): Single<List<EventEntity>>

    @POST("users/{userId}/events")
    fun sendEvents(@Path("userId") userId: String, @Body events: List<EventEntity>): Completable
}
