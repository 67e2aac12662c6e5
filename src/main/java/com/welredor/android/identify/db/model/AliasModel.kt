package com.welredor.android.identify.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One identity of the user under its tag, as sent to the server's identify.
 */
data class AliasInfo(val tag: String, val identity: String)

/**
 * An identified alias: the server's user id for it and the properties still to be sent
 * (published = false) or already sent.
 */
@Entity(tableName = "aliases")
data class AliasEntity(
    @PrimaryKey val tag: String,
    val identity: String,
    val welredorId: String,
    val properties: Map<String, String>,
    val published: Boolean
)
