package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CreateSurveyViewModel(
    private val surveyRepository: SurveyRepository,
    private val masterDataRepository: MasterDataRepository,
    private val ownerRepository: OwnerRepository,
    private val dfccilImportedMode: Boolean
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    // Reads the saved location and master data, then applies the survey to edit or clone when one is requested.
    fun load(cloneFromId: Int?, editSurveyId: Int?) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val departmentId = read("selected_department_id")
            val departmentName = read("selected_department_name")
            val projectId = read("selected_project_id")
            val projectName = read("selected_project_name")
            val villageId = read("selected_village_id")
            val villageName = read("selected_village_name")
            val districtId = read("selected_district_id")
            val districtName = read("selected_district_name")
            val tehsilId = read("selected_tehsil_id")
            val tehsilName = read("selected_tehsil_name")
            val location = LocationContext(
                departmentId = departmentId,
                departmentName = departmentName,
                projectId = projectId,
                projectName = projectName,
                villageId = villageId,
                villageName = villageName,
                districtId = districtId,
                districtName = districtName,
                tehsilId = tehsilId,
                tehsilName = tehsilName
            )
            _uiState.update { it.copy(location = location, dfccilImportedMode = dfccilImportedMode) }
            // A blank village id becomes null so landowners are fetched without a village filter
            // rather than for an empty id.
            val landownerVillageId = location.villageId.takeIf { it.isNotBlank() }
            val landTypes = if (dfccilImportedMode) {
                fetchDfccilLandTypes(location)
            } else {
                masterDataRepository.fetchLandTypes()
            }
            val trees = if (dfccilImportedMode) fetchDfccilTrees(location) else masterDataRepository.fetchTrees()
            val landowners = ownerRepository.fetchLandowners(landownerVillageId)
            val dfccilKhasraOptions = if (dfccilImportedMode) fetchDfccilKhasras(location) else emptyList()
            _uiState.update {
                it.copy(
                    landTypes = landTypes,
                    selectedLandTypeId = if (dfccilImportedMode) it.selectedLandTypeId else it.selectedLandTypeId ?: landTypes.firstOrNull()?.id,
                    landowners = landowners,
                    trees = trees,
                    dfccilKhasraOptions = dfccilKhasraOptions
                )
            }
            // Only positive ids count: a null, zero or negative edit id falls through to the clone
            // id, and a zero or negative clone id means nothing is loaded.
            val idToEdit = editSurveyId?.takeIf { it > 0 }
            val idToLoad = idToEdit ?: cloneFromId?.takeIf { it > 0 }
            if (idToLoad != null) {
                val src = surveyRepository.fetchSurvey(idToLoad)
                if (src.isNotEmpty()) {
                    // The last argument marks a clone, which is only when no edit id was passed at
                    // all, so a non-positive edit id neither edits nor clones.
                    applySource(src, landowners, idToEdit, editSurveyId == null)
                } else {
                    _uiState.update {
                        it.copy(
                            createError = if (editSurveyId != null) "Could not load survey to edit" else "Could not load survey to clone",
                            isCloning = editSurveyId == null,
                            editingSurveyId = editSurveyId
                        )
                    }
                }
            }
            // Loading is cleared only after every fetch and the optional source apply have
            // finished.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

}
