/*
 * Serves survey data by pairing calls to the remote API with a local cache store. Reads ask the
 * server first and fall back to cached copies when the call throws or fails, and cached lists are
 * filtered locally the same way the server would filter them. Writes return Result, turning
 * non-success responses into failures that carry the server's error message, and a successful
 * update or delete clears the "survey_" cache prefix. Cloning reads a survey through fetchSurvey,
 * rebuilds a create payload from it and submits that through createSurvey. Photo upload and
 * deletion run on the IO dispatcher through separate helpers.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.data.local.CacheKeys
import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.data.local.SyncMetaKeys
import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The cache store is the only injected dependency; all network calls go through the shared
 * ApiClient object.
 */
class SurveyRepositoryImpl(
    private val cacheStore: CacheStore,
) : SurveyRepository {

    override suspend fun fetchSurveys(
        villageId: String?,
        query: String?,
        stateFilter: String?,
    ): List<SurveyListItem> {
        // The cache key depends on the village id, so each village, and the null case, keeps its
        // own cached list.
        val key = CacheKeys.surveys(villageId)
        // True only with no search text and a state filter that is absent, blank, "all" or
        // "total"; for example, query "  " with "all" is unfiltered, but "pending" is not.
        val unfiltered = query.isNullOrBlank() && (stateFilter.isNullOrBlank() || stateFilter == "all" || stateFilter == "total")
        // Any thrown error or non-success response yields null, which switches to the cached list
        // below rather than failing; a cancelled caller is stopped instead.
        val remote = runCatching {
            // The server has no "pending" state. "pending" is sent as "submitted", while "all" and
            // "total" send no state at all. A blank query, spaces included, is sent as no search.
            val resp = ApiClient.api.getSurveys(
                villageId = villageId,
                query = query?.takeIf { it.isNotBlank() },
                state = stateFilter?.takeIf { it !in listOf("all", "total", "pending") }
                    ?: if (stateFilter == "pending") "submitted" else null,
            )
            // A non-success response becomes null, so it reaches the same cache fallback as a
            // thrown error.
            if (resp.isSuccessful) {
                ApiClient.parseDataList(resp.body())
            } else {
                null
            }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()

        // An empty parsed list is still non-null, so it is returned as is and, when unfiltered,
        // overwrites the older cached list.
        if (remote != null) {
            // Only the full, unfiltered list is written to the cache.
            if (unfiltered) {
                cacheStore.putList(key, remote)
                // The sync mark is written only after the full list has been stored under the same
                // village.
                cacheStore.markSynced(SyncMetaKeys.surveys(villageId))
            }
            return remote.map { it.toSurveyListItem() }
        }

        // With nothing cached, this returns an empty list rather than an error.
        return filterCachedSurveys(cacheStore.getList(key) ?: emptyList(), query, stateFilter)
            .map { it.toSurveyListItem() }
    }

    /**
     * A map that is empty after parsing counts as a miss, like a failed call. When neither the
     * server nor the cache has the survey, the result is an empty map, which cloneSurvey treats as
     * not found.
     */
    override suspend fun fetchSurvey(id: Int): Map<String, Any?> {
        val key = CacheKeys.survey(id)
        val remote = runCatching {
            val resp = ApiClient.getSurvey(id)
            if (resp.isSuccessful) ApiClient.parseDataMap(resp.body()) else null
        }.getOrNull()
        if (remote != null && remote.isNotEmpty()) {
            cacheStore.putMap(key, remote)
            return remote
        }
        return cacheStore.getMap(key) ?: emptyMap()
    }

    private fun filterCachedSurveys(
        rows: List<Map<String, Any?>>,
        query: String?,
        stateFilter: String?,
    ): List<Map<String, Any?>> {
        // This mirrors the state sent to the server, so offline results match online ones:
        // "pending" keeps only "submitted" rows, and "all" or "total" keep every state.
        val wantedState = when {
            stateFilter.isNullOrEmpty() -> null
            stateFilter == "pending" -> "submitted"
            stateFilter in listOf("all", "total") -> null
            else -> stateFilter
        }
        // For example, a query of " 12A " becomes "12a" and matches a khasra_number of "112A/3",
        // because the match is a case-insensitive substring check on khasra_number or khata_no.
        val q = query?.trim()?.lowercase(java.util.Locale.ROOT).orEmpty()
        return rows.filter { row ->
            val st = row["state"]?.toString()
            (wantedState == null || st == wantedState) &&
                (q.isEmpty() ||
                    (row["khasra_number"]?.toString()?.lowercase(java.util.Locale.ROOT)?.contains(q) == true) ||
                    (row["khata_no"]?.toString()?.lowercase(java.util.Locale.ROOT)?.contains(q) == true))
        }
    }

    /**
     * Missing or non-numeric fields fall back to defaults: id 0, zero counts, and "draft" when the
     * state is blank. The asset count prefers award_structure_count over asset_count.
     */
    private fun Map<String, Any?>.toSurveyListItem(): SurveyListItem = SurveyListItem(
        id = (get("id") as? Number)?.toInt() ?: 0,
        khasraNumber = get("khasra_number")?.toString()?.takeIf { it.isNotBlank() },
        totalArea = get("total_area")?.toString(),
        state = get("state")?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "draft",
        surveyDate = get("survey_date")?.toString(),
        createDate = get("create_date")?.toString()?.takeIf { it.isNotBlank() },
        writeDate = get("write_date")?.toString()?.takeIf { it.isNotBlank() },
        villageId = (get("village_id") as? Number)?.toInt(),
        landownersCount = (get("landowners_count") as? Number)?.toInt() ?: 0,
        treeCount = (get("tree_count") as? Number)?.toInt() ?: 0,
        assetCount = (get("award_structure_count") as? Number)?.toInt()
            ?: (get("asset_count") as? Number)?.toInt()
            ?: 0,
        imagesCount = (get("images_count") as? Number)?.toInt() ?: 0,
    )

    /**
     * Any exception, including a network error, becomes a failed Result. A success whose body has
     * no numeric id gives success(null).
     */
    override suspend fun createSurvey(map: Map<String, Any?>): Result<Int?> = try {
        val resp = ApiClient.api.createSurvey(map)
        if (resp.isSuccessful) {
            val data = ApiClient.parseDataMap(resp.body())
            Result.success((data["id"] as? Number)?.toInt())
        } else {
            // When the error body has no readable message, the status code is used instead, for
            // example "Submit failed (422)".
            val errMsg = ApiClient.readErrorMessage(resp.errorBody()?.string())
            Result.failure(Exception(errMsg ?: "Submit failed (${resp.code()})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: "Submit failed"))
    }

    /**
     * Exceptions thrown by the API call are not caught here, so they reach the caller. The cache
     * is cleared only after a successful response.
     */
    override suspend fun updateSurvey(id: Int, map: Map<String, Any?>): Result<Unit> {
        val resp = ApiClient.updateSurvey(id, map)
        if (!resp.isSuccessful) {
            val errMsg = ApiClient.readErrorMessage(resp.errorBody()?.string())
            return Result.failure(Exception(errMsg ?: "Update failed (${resp.code()})"))
        }
        // This keeps cached copies under this prefix from being served as fallback data after the
        // edit.
        cacheStore.clearPrefix("survey_")
        return Result.success(Unit)
    }

    override suspend fun deleteSurvey(id: Int): Result<Unit> {
        val resp = ApiClient.deleteSurvey(id)
        if (!resp.isSuccessful) {
            val errMsg = ApiClient.readErrorMessage(resp.errorBody()?.string())
            return Result.failure(Exception(errMsg ?: "Delete failed (${resp.code()})"))
        }
        // As after an edit, the list and detail caches drop the deleted survey.
        cacheStore.clearPrefix("survey_")
        return Result.success(Unit)
    }

    /**
     * Because fetchSurvey falls back to the cache, a survey can be cloned from its cached copy
     * when the server is unreachable. The final create still needs the network.
     */
    override suspend fun cloneSurvey(id: Int): Result<Int?> = withContext(Dispatchers.IO) {
        val src = fetchSurvey(id)
        if (src.isEmpty()) {
            return@withContext Result.failure(Exception("Survey not found"))
        }
        // Entries may be plain numbers, records carrying an "id", or numeric strings; "7.0"
        // becomes 7, and anything else is dropped.
        val landownerIds = (src["landowner_ids"] as? List<*>)?.mapNotNull { item ->
            when (item) {
                is Number -> item.toInt()
                is Map<*, *> -> (item["id"] as? Number)?.toInt()
                else -> item?.toString()?.toDoubleOrNull()?.toInt()
            }
        } ?: emptyList()
        // Tree lines without a numeric tree_master_id are skipped. Missing fields get defaults,
        // and girth is sent only when it is numeric.
        val treeLines = (src["tree_lines"] as? List<*>)?.mapNotNull { raw ->
            val t = raw as? Map<*, *> ?: return@mapNotNull null
            val masterId = (t["tree_master_id"] as? Number)?.toInt() ?: return@mapNotNull null
            buildMap<String, Any> {
                put("tree_master_id", masterId)
                put("tree_type", t["tree_type"]?.toString() ?: "fruit_bearing")
                put("development_stage", t["development_stage"]?.toString() ?: "fully_developed")
                put("quantity", (t["quantity"] as? Number)?.toInt() ?: 1)
                (t["girth_cm"] as? Number)?.let { g -> put("girth_cm", g) }
            }
        } ?: emptyList()
        // A blank khasra becomes "Survey", so the copy is named "Survey-copy".
        val khasra = src["khasra_number"]?.toString()?.trim().orEmpty().ifBlank { "Survey" }
        val copyKhasra = when {
            // Cloning "K12" gives "K12-copy", while cloning "K12-copy" appends the clock's
            // milliseconds mod 10,000, for example "K12-copy-4821", instead of stacking "-copy"
            // again.
            khasra.endsWith("-copy") -> "$khasra-${System.currentTimeMillis() % 10_000}"
            else -> "$khasra-copy"
        }
        // The source's crop_type is sent under the key crop_type_id, and yes/no fields are
        // normalized through yesNoApi. Numeric areas default to 0.0.
        val payload = mutableMapOf<String, Any?>(
            "project_id" to (src["project_id"] as? Number)?.toInt(),
            "village_id" to (src["village_id"] as? Number)?.toInt(),
            "department_id" to (src["department_id"] as? Number)?.toInt(),
            "tehsil_id" to (src["tehsil_id"] as? Number)?.toInt(),
            "survey_type" to (src["survey_type"]?.toString().orEmpty().ifBlank { "rural" }),
            "khasra_number" to copyKhasra,
            "total_area" to ((src["total_area"] as? Number)?.toDouble() ?: 0.0),
            "acquired_area" to ((src["acquired_area"] as? Number)?.toDouble() ?: 0.0),
            "distance_from_main_road" to ((src["distance_from_main_road"] as? Number)?.toDouble() ?: 0.0),
            "has_traded_land" to (src["has_traded_land"]?.toString() ?: "no"),
            "traded_land_area" to (src["traded_land_area"] as? Number)?.toDouble(),
            "crop_type_id" to (src["crop_type"] as? Number)?.toInt(),
            "irrigation_type" to src["irrigation_type"]?.toString()?.takeIf { it.isNotBlank() },
            "has_house" to yesNoApi(src["has_house"]),
            "house_type" to src["house_type"]?.toString()?.takeIf { it.isNotBlank() },
            "house_area" to (src["house_area"] as? Number)?.toDouble(),
            "has_shed" to yesNoApi(src["has_shed"]),
            "shed_area" to (src["shed_area"] as? Number)?.toDouble(),
            "has_well" to yesNoApi(src["has_well"]),
            "well_type" to src["well_type"]?.toString()?.takeIf { it.isNotBlank() },
            "well_count" to (src["well_count"] as? Number)?.toInt(),
            "has_tubewell" to yesNoApi(src["has_tubewell"]),
            "tubewell_count" to (src["tubewell_count"] as? Number)?.toInt(),
            "has_pond" to yesNoApi(src["has_pond"]),
            "remarks" to (src["remarks"]?.toString().orEmpty()),
            "landowner_ids" to landownerIds,
        )
        if (treeLines.isNotEmpty()) {
            payload["tree_lines"] = treeLines
        }
        // Every clone starts as a draft dated today by the device clock, in ISO yyyy-MM-dd form.
        payload["state"] = "draft"
        payload["survey_date"] = java.time.LocalDate.now().toString()
        // Absent optional fields are dropped rather than sent as null.
        createSurvey(payload.filterValues { it != null }.toMutableMap())
    }

    /**
     * Any case of "1", "yes" or "true" maps to "yes", so a Boolean true also gives "yes". Null,
     * false, 0 and any other text give "no".
     */
    private fun yesNoApi(value: Any?): String {
        val s = value?.toString()?.lowercase(java.util.Locale.ROOT)
        return if (s == "1" || s == "yes" || s == "true") "yes" else "no"
    }

    override suspend fun uploadPhotos(surveyId: Int, photos: List<SurveyPhoto>): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The survey id is passed second, after the photo list.
            uploadSurveyPhotos(photos, surveyId)
        }

    override suspend fun deletePhoto(photoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // A new DeletePhotoAction is built for each call with the shared cache store, and its
        // result is returned unchanged.
        DeletePhotoAction(photoId, cacheStore).invoke()
    }
}
