/*
 * Manages landowners through the remote API, with a local list cache for each village.
 * fetchLandowners tries the network first and stores a successful result in the cache. If the
 * network call fails, it falls back to the cached list. createLandowner posts a trimmed payload,
 * then puts the created row at the front of that village's cached list so later cached reads
 * include it. The attach methods post tree lines or structures to a survey and turn a non-success
 * response into a failed Result. Raw maps become Landowner objects through toLandowner, which
 * drops rows that have no numeric id.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.data.local.CacheKeys
import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.data.local.SyncMetaKeys
import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.domain.model.TreeLine
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.network.ApiClient

class OwnerRepositoryImpl(
    private val cacheStore: CacheStore
) : OwnerRepository {

    override suspend fun fetchLandowners(villageId: String?): List<Landowner> {
        // A null or blank villageId gives no cache key, so nothing is cached or read back, but the
        // API is still called with null.
        val page = villageId?.takeIf { it.isNotBlank() }
        val cacheKey = page?.let(CacheKeys::landowners)

        // Both a thrown error and a non-success response leave raw null, which sends control to
        // the cache fallback below.
        val raw = try {
            val response = ApiClient.api.getLandowners(page)
            if (response.isSuccessful) {
                ApiClient.parseDataList(response.body())
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }

        // Fresh rows are cached; otherwise fall back to the cached list.
        val rows = if (raw != null) {
            if (cacheKey != null) {
                cacheStore.putList(cacheKey, raw)
                // The !! holds here because a non-null cacheKey means page, and so villageId, was
                // non-blank.
                cacheStore.markSynced(SyncMetaKeys.landowners(villageId!!))
            }
            raw
        } else {
            cacheKey?.let { cacheStore.getList(it) }
        }
        // If there is no village and the network failed, rows is null and an empty list is
        // returned.
        return rows.orEmpty().mapNotNull { it.toLandowner() }
    }

    override suspend fun createLandowner(
        draft: LandownerDraft,
        villageId: String?,
        districtId: String?,
        tehsilId: String?,
    ): Result<Landowner> = runCatching {
        val payload = buildMap<String, Any> {
            put("name", draft.name.trim())
            // Only one relation field is sent: father_name for FATHER, spouse_name for any other
            // relation type.
            if (draft.relationType == LandownerDraft.RelationType.FATHER) {
                put("father_name", draft.fatherName.trim())
            } else {
                put("spouse_name", draft.spouseName.trim())
            }
            put("owner_address", draft.address.trim())

            // Blank optional bank fields are left out of the payload entirely, and the IFSC code
            // is uppercased.
            draft.bankName.trim().takeIf { it.isNotBlank() }?.let { put("bank_name", it) }
            draft.accountNumber.trim().takeIf { it.isNotBlank() }?.let { put("account_number", it) }
            draft.ifscCode.trim().takeIf { it.isNotBlank() }?.let { put("ifsc_code", it.uppercase()) }
            draft.accountHolderName.trim().takeIf { it.isNotBlank() }
                ?.let { put("account_holder_name", it) }

            // An id that is not an integer is silently omitted; for example, "12a" adds no
            // village_id.
            villageId?.takeIf { it.isNotBlank() }?.toIntOrNull()?.let { put("village_id", it) }
            districtId?.takeIf { it.isNotBlank() }?.toIntOrNull()?.let { put("district_id", it) }
            tehsilId?.takeIf { it.isNotBlank() }?.toIntOrNull()?.let { put("tehsil_id", it) }
        }

        val response = ApiClient.api.createLandowner(payload)
        if (!response.isSuccessful) {
            // The server's error message is preferred; otherwise the message falls back to a
            // generic one with the HTTP code.
            val err = ApiClient.readErrorMessage(response.errorBody()?.string())
            throw IllegalStateException(err ?: "Could not save landowner (${response.code()})")
        }

        val createdRow = ApiClient.parseDataMap(response.body())
        if (!villageId.isNullOrBlank()) {
            val cacheKey = CacheKeys.landowners(villageId)
            val rows = cacheStore.getList(cacheKey).orEmpty().toMutableList()
            val newId = (createdRow["id"] as? Number)?.toInt()
            // This removes any cached row with the same id, so re-adding does not duplicate it. If
            // newId is null, rows without a numeric id match as well.
            rows.removeAll { (it["id"] as? Number)?.toInt() == newId }
            rows.add(0, createdRow)
            cacheStore.putList(cacheKey, rows)
        }

        // If the created row has no numeric id, a placeholder is returned with id 0 and the
        // draft's trimmed name.
        return@runCatching createdRow.toLandowner() ?: Landowner(id = 0, name = draft.name.trim())
    }

    override suspend fun attachTreeLine(surveyId: Int, line: TreeLine): Result<Unit> =
        runCatching {
            val response = ApiClient.postSurveyOwners(
                surveyId,
                mapOf("tree_lines" to listOf(line.toPayload()))
            )
            if (!response.isSuccessful) {
                throw IllegalStateException("Could not save tree (${response.code()})")
            }
        }

    override suspend fun attachStructures(
        surveyId: Int,
        structures: List<AwardStructure>
    ): Result<Unit> = runCatching {
        // An empty list succeeds without any network call.
        if (structures.isEmpty()) return@runCatching

        val response = ApiClient.postSurveyOwners(
            surveyId,
            mapOf("award_structures" to structures.map { it.toPayload() })
        )

        if (!response.isSuccessful) {
            throw IllegalStateException("Could not save assets (${response.code()})")
        }
    }

    /**
     * Rows without a numeric id map to null. The address is read from owner_address, falling back
     * to address.
     */
    private fun Map<String, Any?>.toLandowner(): Landowner? {
        val id = (get("id") as? Number)?.toInt() ?: return null
        return Landowner(
            id = id,
            name = get("name")?.toString().orEmpty(),
            fatherName = get("father_name")?.toString(),
            spouseName = get("spouse_name")?.toString(),
            address = get("owner_address")?.toString() ?: get("address")?.toString()
        )
    }
}
