/*
 * Holds every value the survey form shows as one immutable snapshot, with numbers, coordinates and
 * yes/no answers kept as raw strings. Getters derive extra facts from stored ids: whether the form
 * is in edit mode, which khasra option is selected and whether irrigation applies. Two filters
 * split tree and structure rows by house owner.
 */
package com.evvanex.app.ui.viewmodel

import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.HouseType
import com.evvanex.app.domain.model.IrrigationType
import com.evvanex.app.domain.model.LandType
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.model.SurveyType
import com.evvanex.app.domain.model.TreeLine
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.domain.model.WellType

/**
 * A fresh instance starts with isLoading true, all yes/no strings set to "no" and every list
 * empty. fieldErrors maps a field key to its message, so each key holds at most one error.
 */
data class CreateSurveyUiState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val location: LocationContext = LocationContext(),
    val surveyType: SurveyType = SurveyType.RURAL,
    val khasra: String = "",
    val khataNo: String = "",
    val landAcquireYear: String = "",
    val khasraLatitude: String = "",
    val khasraLongitude: String = "",
    val locationAccuracy: String = "",
    val locationTimestamp: String = "",
    val isCapturingLocation: Boolean = false,
    val locationCaptureError: String? = null,
    val totalArea: String = "",
    val acquiredArea: String = "",
    val distanceFromRoad: String = "",
    val hasTradedLand: String = "no",
    val tradedLandArea: String = "",
    val landTypes: List<LandType> = emptyList(),
    val selectedLandTypeId: String? = null,
    val irrigationType: IrrigationType = IrrigationType.UNIRRIGATED,
    val hasHouse: String = "no",
    val houseType: HouseType = HouseType.PAKKA,
    val houseArea: String = "",
    val hasShed: String = "no",
    val shedArea: String = "",
    val hasWell: String = "no",
    val wellType: WellType = WellType.PAKKA,
    val wellCount: String = "",
    val hasTubewell: String = "no",
    val tubewellCount: String = "",
    val hasPond: String = "no",
    val availableLandowners: List<Landowner> = emptyList(),
    val selectedLandowners: List<Landowner> = emptyList(),
    val trees: List<TreeMaster> = emptyList(),
    val treeLines: List<TreeLine> = emptyList(),
    val structures: List<AwardStructure> = emptyList(),
    val photos: List<SurveyPhoto> = emptyList(),
    val photoActionError: String? = null,
    val remarks: String = "",
    val fieldErrors: Map<String, String> = emptyMap(),
    val submitError: String? = null,
    val savedMessage: String? = null,
    val isCloneMode: Boolean = false,
    /** Non-null when editing an existing survey; holds the survey id. */
    val editingSurveyId: Int? = null,
    val dfccilImportedMode: Boolean = false,
    val khasras: List<DfccilKhasraOption> = emptyList(),
    val selectedKhasraId: Int? = null,
) {
    // Edit mode is computed only from editingSurveyId and is never stored. isCloneMode is a
    // separate flag, so nothing here stops both from being true.
    val isEditMode: Boolean get() = editingSurveyId != null
    // Returns null when no id is selected or no option has that id. If two options share an id,
    // the first one in the list wins.
    val selectedKhasra: DfccilKhasraOption? get() = khasras.firstOrNull { it.id == selectedKhasraId }

    /** Irrigation applies to all land except fallow. */
    val irrigationApplicable: Boolean
        get() {
            // A missing selection or an id with no matching land type gives null here.
            val type = landTypes.firstOrNull { it.id == selectedLandTypeId }
            // A null type counts as not fallow, so irrigation stays applicable. For example,
            // selectedLandTypeId null gives true, and only a matched fallow type gives false.
            return !(type?.isFallow ?: false)
        }

    /** Tree rows belonging to one house owner (null = none). */
    fun treesFor(houseOwnerId: Int?): List<TreeLine> = treeLines.filter { it.houseOwnerId == houseOwnerId }

    /** Structure rows belonging to one house owner (null = none). */
    fun structuresFor(houseOwnerId: Int?): List<AwardStructure> =
        structures.filter { it.houseOwnerId == houseOwnerId }
}
