/*
 * Room data access for the errors table: rows are inserted, streamed while published = 0, flagged
 * published one id at a time, and removed by age or all at once.
 */
package com.welredor.android.errorreporting.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverters
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import java.util.Date

@Dao
@TypeConverters
interface ErrorDao {

    @Insert
    fun reportError(error: ErrorEntity): Long

    /**
     * Counts only rows strictly newer than the given time; Room's Flowable emits the count again
     * whenever the errors table changes.
     */
    @Query("SELECT COUNT(*) FROM errors WHERE time > :time")
    fun countErrors(time: Date): Flowable<Int>

    @Query("SELECT * FROM errors WHERE published = 0")
    @Transaction
    fun unpublishedErrors(): Flowable<List<ErrorEntity>>

    /**
     * Strictly older: a row whose time equals the argument is kept.
     */
    @Query("DELETE FROM errors WHERE time < :time")
    fun dropErrors(time: Date)

    @Query("UPDATE errors SET published = 1 WHERE id = :id")
    fun setReported(id: Long)

    @Query("DELETE FROM errors")
    fun deleteAllErrors()
}
