package com.evvanex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stores the raw JSON body of a cacheable API response, keyed by a cache "key".
 * The body is stored as-is so reads can deserialise into whatever shape the
 * caller asks for via [com.evvanex.app.network.ApiClient.gson].
 *
 * [fetchedAt] is the wall-clock time (ms since epoch) when the body was last
 * written.
 */
@Entity(tableName = "cached_response")
data class CachedResponse(
  @PrimaryKey val key: String,
  val body: String,
  val fetchedAt: Long,
)
