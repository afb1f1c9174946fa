package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.model.LandType
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.model.SurveyType
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.network.ApiClient
import com.evvanex.app.util.asDbId
import com.evvanex.app.util.surveyPhotoLoadUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CreateSurveyViewModel(
    private val preferences: AppPreferences,
    private val _uiState: MutableStateFlow<CreateSurveyUiState>
) : ViewModel() {

    @Suppress("UNCHECKED_CAST")
    private fun parseExistingPhotos(src: Map<String, Any?>): List<SurveyPhoto> {
        // A missing or non-list "photos" entry yields an empty list rather than null.
        return (src["photos"] as? List<*>)?.mapNotNull { raw ->
            val photo = raw as? Map<String, Any?> ?: return@mapNotNull null
            // Photos without a numeric server id or a loadable URL are dropped, because both the
            // local id and the display URI depend on them.
            val serverPhotoId = photo["id"]?.let { (it as? Number)?.toInt() } ?: return@mapNotNull null
            val imageUrl = surveyPhotoLoadUrl(photo) ?: return@mapNotNull null
            SurveyPhoto(
                id = "server-$serverPhotoId",
                uri = imageUrl,
                serverPhotoId = serverPhotoId,
                serverUrl = imageUrl,
                filename = photo["filename"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                    ?: "photo_$serverPhotoId.jpg",
                latitude = photo["latitude"]?.toString()?.toDoubleOrNull(),
                longitude = photo["longitude"]?.toString()?.toDoubleOrNull(),
                treeLineClientId = photo["tree_line_id"]?.let {
                    // A tree line is keyed by its client UUID when present, otherwise by the
                    // server id, so photos from the server re-attach to lines created locally.
                    serverLineLocalId("tree", photo["tree_line_client_uuid"], it)
                },
                awardStructureClientId = photo["award_structure_id"]?.let {
                    serverLineLocalId("structure", photo["award_structure_client_uuid"], it)
                }
            )
        }.orEmpty()
    }

    private suspend fun read(key: String): String = preferences.getString(key).orEmpty()

    private suspend fun fetchDfccilKhasras(context: LocationContext): List<DfccilKhasraOption> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/khasras${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = asDbId(item["id"])?.toIntOrNull() ?: return@mapNotNull null
            DfccilKhasraOption(
                id = id,
                khasraNo = item.str("khasra_number"),
                villageName = item.str("village_name"),
                totalArea = asDouble(item["total_area"]),
                acquiredArea = asDouble(item["acquired_area"]),
                landownerCount = asInt(item["landowner_count"]),
                landownerNames = item.str("landowner_names"),
                cropTypeId = asDbId(item["crop_type_id"]),
                cropTypeName = item.str("crop_type_name"),
                state = item.str("state")
            )
        }
    }

    private suspend fun fetchDfccilLandTypes(context: LocationContext): List<LandType> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/land-types${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = asDbId(item["id"]) ?: return@mapNotNull null
            LandType(id = id, name = item.str("name"), surveyCode = item.str("code"))
        }
    }

    private suspend fun fetchDfccilTrees(context: LocationContext): List<TreeMaster> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/trees${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = asDbId(item["id"])?.toIntOrNull() ?: return@mapNotNull null
            TreeMaster(
                id = id,
                name = item.str("name").ifBlank { item.str("tree_name") },
                isFruitTree = item.isFruitTree()
            )
        }
    }

    /**
     * Blank location ids are left out of the query rather than sent empty. With no ids set the
     * result is "", and the callers then omit the "?".
     */
    private fun buildDfccilQuery(location: LocationContext): String {
        val params = buildList {
            if (location.projectId.isNotBlank()) add("project_id=${location.projectId}")
            if (location.villageId.isNotBlank()) add("village_id=${location.villageId}")
            if (location.departmentId.isNotBlank()) add("department_id=${location.departmentId}")
            if (location.districtId.isNotBlank()) add("district_id=${location.districtId}")
        }
        return params.joinToString("&")
    }

    private suspend fun dfccilGetList(path: String): List<Map<String, Any?>> {
        // Any thrown network error, a non-success status or a null body all come back as an empty
        // list, so callers cannot tell a failure from no data.
        val response = runCatching { ApiClient.api.getByUrl(ApiClient.apiUrl(path)) }.getOrNull()
            ?: return emptyList()
        if (!response.isSuccessful) return emptyList()
        return ApiClient.parseDataList(response.body())
    }

    fun onSurveyType(type: SurveyType) = _uiState.update { it.copy(surveyType = type) }

    // While creating a new survey the khata number follows the khasra number.
    fun onKhasra(value: String) = update("khasra") {
        // The khata number tracks the khasra only while editingSurveyId is null. When editing an
        // existing survey, the saved khata number is left alone.
        it.copy(
            khasra = value,
            khataNo = if (it.editingSurveyId == null) value else it.khataNo
        )
    }

    /**
     * This shares the "khasra" key with onKhasra, so both fields are tracked under the same update
     * key.
     */
    fun onKhataNo(value: String) = update("khasra") { it.copy(khataNo = value) }

    fun onLandAcquireYear(value: String) = _uiState.update { it.copy(landAcquireYear = value) }

    fun onTotalArea(value: String) = update("totalArea") { it.copy(totalArea = value) }

}
