/*
 * Stores events and reads them back with hand-written SQL. insertEvents inserts or replaces rows
 * by id and then trims each affected user to their newest limit rows, all in one transaction, so a
 * failure undoes both. processedEventsForUser runs its query on the io scheduler only when
 * subscribed and maps each row to an entity, oldest first.
 */
package com.welredor.android.event.db

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class EventDao_Impl(private val db: RoomDatabase) : EventDao {

    private val insertion = object : EntityInsertionAdapter<EventEntity>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `events` (`id`,`userId`,`sessionId`,`name`,`time`,`properties`) VALUES (?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: EventEntity) {
            statement.bindString(1, entity.id)
            statement.bindString(2, entity.userId)
            statement.bindString(3, entity.sessionId)
            statement.bindString(4, entity.name)
            statement.bindLong(5, entity.time)
            statement.bindString(6, entity.properties)
        }
    }

    /**
     * Deletes a user's rows outside their newest limit by time. Example: limit 2 with rows at
     * times 1, 2 and 3 deletes time 1; limit 0 deletes all of that user's rows.
     */
    private val trim = object : SharedSQLiteStatement(db) {
        override fun createQuery() =
            "DELETE FROM events WHERE userId = ? AND id NOT IN (SELECT id FROM events WHERE userId = ? ORDER BY time DESC LIMIT ?)"
    }

    override fun insertEvents(limit: Int, vararg events: EventEntity) {
        db.runInTransaction {
            insertion.insert(events)
            // distinct trims each user once, however many of their events came in; no events means
            // no trim.
            events.map { it.userId }.distinct().forEach { userId ->
                val statement = trim.acquire()
                try {
                    statement.bindString(1, userId)
                    statement.bindString(2, userId)
                    statement.bindLong(3, limit.toLong())
                    statement.executeUpdateDelete()
                } finally {
                    trim.release(statement)
                }
            }
        }
    }

    override fun processedEventsForUser(userId: String): Single<List<EventEntity>> = Single.fromCallable {
        db.query("SELECT * FROM events WHERE userId = ? ORDER BY time", arrayOf(userId)).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                EventEntity(
                    it.getString(it.getColumnIndexOrThrow("id")),
                    it.getString(it.getColumnIndexOrThrow("userId")),
                    it.getString(it.getColumnIndexOrThrow("sessionId")),
                    it.getString(it.getColumnIndexOrThrow("name")),
                    it.getLong(it.getColumnIndexOrThrow("time")),
                    it.getString(it.getColumnIndexOrThrow("properties"))
                )
            }.toList()
        }
    }.subscribeOn(Schedulers.io())
}
