/*
 * Stores queued writes in the outbox table, where each row moves from pending or failed to done.
 * pending and pendingCount read rows that are still unsent. updateStatus and markDone change a
 * single row by its localId, and purgeDone deletes rows that are done.
 */
package com.evvanex.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** DAO for the local outbox of queued writes. */
@Dao
interface OutboxDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(entry: OutboxEntry)

  /**
   * Failed rows are retried alongside pending ones, oldest createdAt first.
   */
  @Query("SELECT * FROM outbox WHERE status IN ('pending', 'failed') ORDER BY createdAt ASC")
  suspend fun pending(): List<OutboxEntry>

  @Query("SELECT COUNT(*) FROM outbox WHERE status IN ('pending', 'failed')")
  suspend fun pendingCount(): Int

  @Query("UPDATE outbox SET status = :status, retries = :retries, lastError = :lastError WHERE localId = :localId")
  suspend fun updateStatus(localId: String, status: String, retries: Int, lastError: String?)

  /**
   * Done rows drop out of pending and pendingCount but stay in the table until purgeDone deletes
   * them.
   */
  @Query("UPDATE outbox SET status = 'done', serverId = :serverId, lastError = NULL WHERE localId = :localId")
  suspend fun markDone(localId: String, serverId: Int?)

  @Query("DELETE FROM outbox WHERE status = 'done'")
  suspend fun purgeDone()

  @Query("DELETE FROM outbox")
  suspend fun clear()
}
