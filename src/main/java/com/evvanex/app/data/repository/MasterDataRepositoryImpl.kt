/*
 * Loads land types and tree species through one shared sequence. A guarded network call yields the
 * raw maps, or null when the call fails. Non-null raw maps are written to the CacheStore under a
 * fixed key ("land_types" or "trees"). The maps are then turned into domain models, and the result
 * is stored in a private field. That field and the two disk keys are the only state shared between
 * calls, and each fetch writes only its own.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.domain.model.LandType
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.network.ApiClient

/**
 * Master data (land types, tree species). Each fetch asks the server first and persists a
 * successful response to disk. When the server can't be reached, the last list held in
 * memory is returned, or else the copy persisted on disk.
 */
class MasterDataRepositoryImpl(
    private val cacheStore: CacheStore,
) : MasterDataRepository {

    /**
     * Set only after a mapping pass. An empty list counts as having no memory copy, so a failed
     * fetch then reads disk instead.
     */
    private var cachedLandTypes: List<LandType> = emptyList()
    private var cachedTrees: List<TreeMaster> = emptyList()

    override suspend fun fetchLandTypes(): List<LandType> {
        // Thrown errors, including a body that is not a Map, become null here, just like a
        // non-success status.
        val raw = runCatching {
            val response = ApiClient.api.getLandTypes()
            if (response.isSuccessful) {
                @Suppress("UNCHECKED_CAST")
                ApiClient.parseDataList(response.body() as Map<String, Any?>)
            } else {
                null
            }
        }.getOrNull()

        // Use the server response when it arrived; otherwise fall back to memory, then disk.
        val source = if (raw != null) {
            // Raw maps are stored before mapping, so disk also keeps entries that the id check
            // below drops.
            cacheStore.putList("land_types", raw)
            raw
        } else {
            // Returns early, skipping the mapping and leaving the field unchanged.
            if (cachedLandTypes.isNotEmpty()) return cachedLandTypes
            cacheStore.getList("land_types") ?: emptyList()
        }
        // Numbers are truncated by toInt (5.0 gives "5"). Strings are cut at the first dot ("7.5"
        // gives "7"). A missing, blank or "null" id drops the entry.
        val list = source.mapNotNull { m ->
            // Normalise id to a plain integer string (e.g. "5.0" becomes "5").
            val id = when (val rawId = m["id"]) {
                is Number -> rawId.toInt().toString()
                else -> rawId?.toString()?.substringBefore('.')?.takeIf { it.isNotBlank() && it != "null" }
            } ?: return@mapNotNull null
            LandType(
                id = id,
                name = m["name"]?.toString() ?: "",
                code = m["code"]?.toString()?.takeIf { it != "null" } ?: "",
            )
        }
        // Also set when the source is disk, so the next failed fetch can return it from memory.
        cachedLandTypes = list
        return list
    }

    override suspend fun fetchTrees(): List<TreeMaster> {
        val raw = runCatching {
            val response = ApiClient.api.getTrees()
            if (response.isSuccessful) {
                @Suppress("UNCHECKED_CAST")
                ApiClient.parseDataList(response.body() as Map<String, Any?>)
            } else {
                null
            }
        }.getOrNull()

        val source = if (raw != null) {
            cacheStore.putList("trees", raw)
            raw
        } else {
            if (cachedTrees.isNotEmpty()) return cachedTrees
            cacheStore.getList("trees") ?: emptyList()
        }
        // Only numeric ids are kept, so a string id such as "3" drops the entry, unlike land
        // types.
        val list = source.mapNotNull { m ->
            val id = (m["id"] as? Number)?.toInt() ?: return@mapNotNull null
            TreeMaster(
                id = id,
                name = m["name"]?.toString() ?: m["tree_name"]?.toString() ?: "",
                isFruit = isFruitTree(m),
            )
        }
        cachedTrees = list
        return list
    }

    /**
     * An explicit Boolean wins. Otherwise the first present key among tree_type, category and type
     * decides. For example, "Fruit" gives true, "Non-fruit" gives false, and no key gives false.
     */
    private fun isFruitTree(m: Map<String, Any?>): Boolean {
        val explicit = m["is_fruit"] as? Boolean
        if (explicit != null) return explicit
        val kind = listOf("tree_type", "category", "type")
            .mapNotNull { m[it]?.toString() }
            .firstOrNull()
            ?.lowercase()
            ?: return false
        return kind.contains("fruit") && !kind.contains("non")
    }
}
