/*
 * Builds the SDK's SQLite schema by hand on top of Room: the open helper runs the CREATE
 * statements in SCHEMA, while the invalidation tracker and clearAllTables use the names in TABLES.
 * A new table therefore has to go into both lists and get a DAO here. The three DAOs share this
 * database instance.
 */
package com.welredor.android.common.room

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.squareup.moshi.JsonAdapter
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.ErrorDao_Impl
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.EventDao_Impl
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.AliasDao_Impl

/**
 * The SDK's Room database, written by hand so that the DAO implementations beside the DAOs
 * (ErrorDao_Impl among them) are the ones used. Build it with Room.databaseBuilder and a factory.
 */
internal class WelredorDatabase(aliasPropertiesAdapter: JsonAdapter<Map<String, String>>) : RoomDatabase() {

    /**
     * Each DAO is created on first access and then reused for the life of the database.
     */
    val errorDao: ErrorDao by lazy { ErrorDao_Impl(this) }
    val eventDao: EventDao by lazy { EventDao_Impl(this) }
    val aliasDao: AliasDao by lazy { AliasDao_Impl(this, aliasPropertiesAdapter) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val delegate = object : RoomOpenHelper.Delegate(VERSION) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so changing a column
            // also takes a new VERSION and IDENTITY_HASH, not a SCHEMA edit alone.
            override fun createAllTables(db: SupportSQLiteDatabase) = SCHEMA.forEach(db::execSQL)

            // Room calls this when it drops the schema for a destructive migration.
            override fun dropAllTables(db: SupportSQLiteDatabase) = TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }

            override fun onCreate(db: SupportSQLiteDatabase) = Unit

            // Starts Room's invalidation tracking on each open, so observers of the tables in
            // TABLES are told of writes.
            override fun onOpen(db: SupportSQLiteDatabase) = internalInitInvalidationTracker(db)
        }
        // The !! makes a builder without an open-helper factory fail here with a
        // NullPointerException.
        return config.sqliteOpenHelperFactory!!.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(RoomOpenHelper(config, delegate, IDENTITY_HASH))
                .build()
        )
    }

    override fun createInvalidationTracker() = InvalidationTracker(this, *TABLES)

    override fun clearAllTables() = performClear(false, *TABLES)

    companion object {
        const val NAME = "welredor.db"
        private const val VERSION = 1
        private const val IDENTITY_HASH = "welredor-1"
        private val TABLES = arrayOf("errors", "events", "aliases")
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS `errors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, " +
                "`published` INTEGER NOT NULL, `userId` TEXT, `domain` TEXT, `url` TEXT, `referrer` TEXT, " +
                "`errorMessage` TEXT NOT NULL, `stackTrace` TEXT, `additionalDetails` TEXT, `userAgent` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, `time` INTEGER NOT NULL, `properties` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE IF NOT EXISTS `aliases` (`tag` TEXT NOT NULL, `identity` TEXT NOT NULL, `welredorId` TEXT NOT NULL, " +
                "`properties` TEXT NOT NULL, `published` INTEGER NOT NULL, PRIMARY KEY(`tag`))"
        )
    }
}
