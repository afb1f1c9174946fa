package com.evvanex.app.data.local

import com.evvanex.app.network.ApiClient
import com.google.gson.reflect.TypeToken

/**
 * Cache facade over the local database. Serialises any `Map<String, Any?>` /
 * `List<Map<String,Any?>>` payload via [ApiClient.gson] and stores it under a
 * string key.
 */
class CacheStore(private val db: AppDatabase) {

  /**
   * Resolved through the database on every access rather than held in a field, so each call goes
   * to whatever DAO the database hands out at that moment.
   */
  private val dao: CachedResponseDao get() = db.cachedResponseDao()
  private val meta: SyncMetaDao get() = db.syncMetaDao()
  private val gson get() = ApiClient.gson

  // ---- Generic put/get of JSON bodies ---------------------------------

  /** Store a list payload under [key]. */
  suspend fun putList(key: String, list: List<Map<String, Any?>>) {
    // REPLACE on the key means a second put overwrites the body and refreshes fetchedAt; no
    // history is kept.
    dao.put(CachedResponse(key, gson.toJson(list), System.currentTimeMillis()))
  }

  /** Read back a list payload, or `null` if nothing is cached or it can't be parsed. */
  suspend fun getList(key: String): List<Map<String, Any?>>? {
    val row = dao.get(key) ?: return null
    val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
    // A body that fails to parse, for example one written by putMap, comes back as null, the same
    // as a missing key, so callers can't tell the two apart.
    return runCatching { gson.fromJson<List<Map<String, Any?>>>(row.body, type) }.getOrNull()
  }

  /** Store a single-object payload under [key]. */
  suspend fun putMap(key: String, map: Map<String, Any?>) {
    dao.put(CachedResponse(key, gson.toJson(map), System.currentTimeMillis()))
  }

  /** Read back a single-object payload, or `null` if nothing is cached or it can't be parsed. */
  suspend fun getMap(key: String): Map<String, Any?>? {
    val row = dao.get(key) ?: return null
    val type = object : TypeToken<Map<String, Any?>>() {}.type
    // Numbers in the map come back as Gson's default types, typically Double, not the Int or Long
    // that was stored.
    return runCatching { gson.fromJson<Map<String, Any?>>(row.body, type) }.getOrNull()
  }

  // ---- Sync bookkeeping -----------------------------------------------

  /** Record that [name] was last synced at [at] (ms since epoch). */
  suspend fun markSynced(name: String, at: Long = System.currentTimeMillis()) {
    meta.put(SyncMeta(name, at))
  }

  /** Most recent sync timestamp for [name], or `null` if none is recorded. */
  suspend fun lastSynced(name: String): Long? = meta.get(name)

  /** Most recent `fetchedAt` across all cached rows. */
  suspend fun lastAnyFetch(): Long? = dao.lastFetchedAt()

  // ---- Maintenance ----------------------------------------------------

  suspend fun clearAll() {
    // Both tables are wiped, so lastSynced returns null afterwards and callers see a fresh
    // install.
    dao.clear()
    meta.clear()
  }

  /**
   * Leaves sync timestamps untouched, so lastSynced may report a sync for data that is no longer
   * cached.
   */
  suspend fun clearPrefix(prefix: String) = dao.clearPrefix(prefix)
}
