package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.evvanex.app.data.repository.toPayload
import com.evvanex.app.domain.model.ConstructionType
import com.evvanex.app.domain.model.HouseType
import com.evvanex.app.domain.model.StructureType
import com.evvanex.app.domain.model.WellType
import com.evvanex.app.domain.repository.OwnerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CreateSurveyViewModel(
    private val ownerRepository: OwnerRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    private fun buildPayload(
        state: CreateSurveyUiState,
    ): Map<String, Any?> {
        val location = state.location
        return mutableMapOf<String, Any?>(
            "project_id" to location.projectId.toIntOrNull(),
            "village_id" to location.villageId.toIntOrNull(),
            "department_id" to location.departmentId.toIntOrNull(),
            "district_id" to location.districtId.toIntOrNull(),
            "tehsil_id" to location.tehsilId.toIntOrNull(),
            "survey_type" to state.surveyType.apiValue,
        ).also { payload ->
            location.districtName?.takeIf { it.isNotBlank() }?.let { payload["district_name"] = it }
            location.tehsilName?.takeIf { it.isNotBlank() }?.let { payload["tehsil_name"] = it }
            // An empty khasra falls back to the trimmed khata number, so khasra_number is always
            // sent, possibly as an empty string when both are blank.
            val khasra = state.khasra.trim().ifBlank { state.khataNo.trim() }
            payload["khasra_number"] = khasra
            state.khataNo.trim().takeIf { it.isNotBlank() }?.let { payload["khata_no"] = it }
            state.landAcquireYear.trim().takeIf { it.isNotBlank() }?.let { payload["land_acquire_year"] = it }
            payload["total_area"] = state.totalArea.trim().toDoubleOrNull()
            payload["acquired_area"] = state.acquiredArea.trim().toDoubleOrNull()
            payload["crop_type_id"] = state.selectedLandTypeId?.toIntOrNull()
            payload["irrigation_type"] = if (state.irrigationApplicable) state.irrigationType.apiValue else null

            payload["has_house"] = state.hasHouse
            // Detail fields are sent only when the matching flag is exactly "yes"; any other value
            // sends null even if the detail text is filled in.
            payload["house_type"] = if (state.hasHouse == "yes") state.houseType.apiValue else null
            payload["house_area"] = if (state.hasHouse == "yes") state.houseArea.trim().toDoubleOrNull() else null
            payload["has_shed"] = state.hasShed
            payload["shed_area"] = if (state.hasShed == "yes") state.shedArea.trim().toDoubleOrNull() else null
            payload["has_well"] = state.hasWell
            payload["well_type"] = if (state.hasWell == "yes") state.wellType.apiValue else null
            payload["well_count"] = if (state.hasWell == "yes") state.wellCount.trim().toIntOrNull() else null
            payload["has_tubewell"] = state.hasTubewell
            payload["tubewell_count"] = if (state.hasTubewell == "yes") state.tubewellCount.trim().toIntOrNull() else null

            payload["has_pond"] = state.hasPond
            payload["has_traded_land"] = state.hasTradedLand
            payload["traded_land_area"] =
                if (state.hasTradedLand == "yes") state.tradedLandArea.trim().toDoubleOrNull() else null
            payload["landowner_ids"] = state.selectedLandowners.map { it.id }
            // tree_lines is left out entirely when there are no trees, instead of being sent as an
            // empty list.
            if (state.treeLines.isNotEmpty()) {
                payload["tree_lines"] = state.treeLines.map { tree ->
                    tree.toPayload()
                }
            }
            payload["remarks"] = state.remarks.trim()

            // A blank or unparseable distance is sent as 0.0 rather than null, unlike the other
            // numeric fields.
            payload["distance_from_main_road"] = state.distanceFromRoad.trim().toDoubleOrNull() ?: 0.0
            // Coordinates within 0.0001 of zero are treated as unset and omitted, so a 0.0 default
            // never reaches the payload as a real position.
            state.khasraLatitude.trim().toDoubleOrNull()?.takeIf { kotlin.math.abs(it) > 0.0001 }?.let { payload["latitude"] = it }
            state.khasraLongitude.trim().toDoubleOrNull()?.takeIf { kotlin.math.abs(it) > 0.0001 }?.let { payload["longitude"] = it }
            state.locationAccuracy.trim().toDoubleOrNull()?.let { payload["location_accuracy"] = it }
            state.locationTimestamp.trim().takeIf { it.isNotBlank() }?.let { payload["location_timestamp"] = it }

            payload["state"] = "submitted"
            // The survey date comes from the device clock and default zone at build time,
            // formatted as ISO yyyy-MM-dd.
            payload["survey_date"] = java.time.LocalDate.now().toString()
        }
    }

    private suspend fun persistStructures(
        surveyId: Int?,
        state: CreateSurveyUiState,
    ) {
        // A null id means no survey was created, so nothing is attached.
        if (surveyId == null) return
        ownerRepository.attachStructures(surveyId, state.structures)
    }

    fun clearSubmitError() {
        _uiState.update { it.copy(submitError = null) }
    }

    /**
     * Presence flags follow the structure list, so removing the last structure of a type resets
     * its flag to "no" and clears its area or count.
     */
    private fun syncInfrastructureFromStructures(
        state: CreateSurveyUiState,
    ): CreateSurveyUiState {
        val structures = state.structures
        val houses = structures.filter { it.structureType == StructureType.HOUSE }
        val sheds = structures.filter { it.structureType == StructureType.SHED }
        val wells = structures.filter { it.structureType == StructureType.WELL }
        val tubewells = structures.filter { it.structureType == StructureType.TUBEWELL }
        val ponds = structures.filter { it.structureType == StructureType.POND }
        return state.copy(
            hasHouse = if (houses.isNotEmpty()) "yes" else "no",
            houseType = houses.firstOrNull()?.constructionType?.toHouseType() ?: state.houseType,
            houseArea = houses.firstOrNull()?.totalAreaSqm?.takeIf { it > 0.0 }?.toPlainArea().orEmpty(),
            hasShed = if (sheds.isNotEmpty()) "yes" else "no",
            shedArea = sheds.firstOrNull()?.totalAreaSqm?.takeIf { it > 0.0 }?.toPlainArea().orEmpty(),
            hasWell = if (wells.isNotEmpty()) "yes" else "no",
            wellType = wells.firstOrNull()?.constructionType?.toWellType() ?: state.wellType,
            wellCount = if (wells.isNotEmpty()) wells.sumOf { it.assetCount }.toString() else "",
            hasTubewell = if (tubewells.isNotEmpty()) "yes" else "no",
            tubewellCount = if (tubewells.isNotEmpty()) tubewells.sumOf { it.assetCount }.toString() else "",
            hasPond = if (ponds.isNotEmpty()) "yes" else "no",
        )
    }

    /**
     * Only PUKKA maps to PAKKA; every other construction type collapses to KACCHA.
     */
    private fun ConstructionType.toHouseType(): HouseType =
        when (this) {
            ConstructionType.PUKKA -> HouseType.PAKKA
            else -> HouseType.KACCHA
        }

    private fun ConstructionType.toWellType(): WellType =
        when (this) {
            ConstructionType.PUKKA -> WellType.PAKKA
            else -> WellType.KACCHA
        }

    /**
     * The error key is removed after the transform runs, so an error the transform sets on that
     * same key is dropped as well.
     */
    private fun update(
        clearError: String? = null,
        transform: CreateSurveyUiState.() -> CreateSurveyUiState,
    ) {
        _uiState.update { state ->
            val next = state.transform()
            if (clearError != null) {
                next.copy(fieldErrors = next.fieldErrors - clearError)
            } else {
                next
            }
        }
    }
}
