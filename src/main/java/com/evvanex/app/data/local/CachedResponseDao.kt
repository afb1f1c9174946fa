package com.evvanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** DAO for the JSON response cache. */
@Dao
interface CachedResponseDao {
  @Query("SELECT * FROM cached_response WHERE `key` = :key LIMIT 1")
  suspend fun get(key: String): CachedResponse?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun put(response: CachedResponse)

  /**
   * Unlike CacheStore.clearAll, this leaves the sync_meta table untouched.
   */
  @Query("DELETE FROM cached_response")
  suspend fun clear()

  /** Wipe just rows whose key starts with [prefix]. */
  @Query("DELETE FROM cached_response WHERE `key` LIKE :prefix || '%'")
  suspend fun clearPrefix(prefix: String)

  /** Most recent write timestamp (ms since epoch), or null if the cache is empty. */
  @Query("SELECT MAX(fetchedAt) FROM cached_response")
  suspend fun lastFetchedAt(): Long?
}
