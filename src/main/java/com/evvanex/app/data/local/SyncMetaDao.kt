/*
 * Room DAO storing named Long values in sync_meta; put overwrites any row with the same name.
 */
package com.evvanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncMetaDao {
    /**
     * Yields null when no row has this name.
     */
    @Query("SELECT value FROM sync_meta WHERE name = :name LIMIT 1")
    suspend fun get(name: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(meta: SyncMeta)

    @Query("DELETE FROM sync_meta")
    suspend fun clear()
}
