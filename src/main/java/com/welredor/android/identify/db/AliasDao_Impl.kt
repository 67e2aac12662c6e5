/*
 * Stores aliases in the aliases table and watches the unpublished ones. Inserts run in a
 * transaction and replace a row with the same tag, so writing an alias again also sets its
 * published flag anew. The watch re-runs its query each time the aliases table changes and emits
 * the full list of rows with published 0.
 */
package com.welredor.android.identify.db

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RxRoom
import androidx.sqlite.db.SupportSQLiteStatement
import com.squareup.moshi.JsonAdapter
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable
import java.util.concurrent.Callable

/**
 * Properties are stored as JSON text.
 */
internal class AliasDao_Impl(
    private val db: RoomDatabase,
    private val propertiesAdapter: JsonAdapter<Map<String, String>>
) : AliasDao {

    private val insertion = object : EntityInsertionAdapter<AliasEntity>(db) {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `aliases` (`tag`,`identity`,`welredorId`,`properties`,`published`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: AliasEntity) {
            statement.bindString(1, entity.tag)
            statement.bindString(2, entity.identity)
            statement.bindString(3, entity.welredorId)
            // Properties go in as JSON text and come back through the same adapter; published is
            // stored as 1 or 0.
            statement.bindString(4, propertiesAdapter.toJson(entity.properties))
            statement.bindLong(5, if (entity.published) 1 else 0)
        }
    }

    override fun stalePropertyAliases(): Flowable<List<AliasEntity>> =
        RxRoom.createFlowable(db, false, arrayOf("aliases"), Callable {
            db.query("SELECT * FROM aliases WHERE published = 0", arrayOf()).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map {
                    AliasEntity(
                        it.getString(it.getColumnIndexOrThrow("tag")),
                        it.getString(it.getColumnIndexOrThrow("identity")),
                        it.getString(it.getColumnIndexOrThrow("welredorId")),
                        propertiesAdapter.fromJson(it.getString(it.getColumnIndexOrThrow("properties"))).orEmpty(),
                        it.getInt(it.getColumnIndexOrThrow("published")) != 0
                    )
                }.toList()
            }
        })

    override fun insertAliases(vararg aliases: AliasEntity) {
        db.runInTransaction { insertion.insert(aliases) }
    }
}
