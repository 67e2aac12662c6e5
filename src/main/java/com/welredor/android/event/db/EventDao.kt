package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Single

@Dao
interface EventDao {

    /**
     * Stores the events (a known id is replaced), then keeps only the newest [limit] of each user.
     */
    @Transaction
    fun insertEvents(limit: Int, vararg events: EventEntity)

    @Query("SELECT * FROM events WHERE userId = :userId ORDER BY time")
    fun processedEventsForUser(userId: String): Single<List<EventEntity>>
}
