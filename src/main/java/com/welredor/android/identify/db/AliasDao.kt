package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

@Dao
interface AliasDao {

    /**
     * Aliases whose properties are not yet published; emits again whenever the table changes.
     */
    @Query("SELECT * FROM aliases WHERE published = 0")
    fun stalePropertyAliases(): Flowable<List<AliasEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAliases(vararg aliases: AliasEntity)
}
