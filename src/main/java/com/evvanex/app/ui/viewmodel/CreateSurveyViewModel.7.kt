package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.model.TreeLine
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.domain.model.TreeStage
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class CreateSurveyViewModel(
    private val surveyRepository: SurveyRepository,
    private val ownerRepository: OwnerRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    fun createLandowner(draft: LandownerDraft, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // Location is read when the coroutine starts, so the owner is filed under the village,
            // district and tehsil selected at that moment.
            val location = _uiState.value.location
            ownerRepository.createLandowner(
                draft = draft,
                villageId = location.villageId,
                districtId = location.districtId,
                tehsilId = location.tehsilId
            ).onSuccess { landowner ->
                _uiState.update {
                    // The new landowner goes to the front of the available list and distinctBy
                    // keeps the first entry per id, so a stale copy with the same id is dropped.
                    // The "landowners" field error is cleared because at least one owner is now
                    // selected.
                    it.copy(
                        availableLandowners = (listOf(landowner) + it.availableLandowners)
                            .distinctBy { owner -> owner.id },
                        selectedLandowners = it.selectedLandowners + landowner,
                        fieldErrors = (it.fieldErrors) - "landowners"
                    )
                }
                // A null message tells the caller the save worked; on failure it gets the error
                // text or a fallback.
                onDone(null)
            }.onFailure { error ->
                onDone(error.message ?: "Could not save landowner")
            }
        }
    }

    fun addTreeLine(tree: TreeMaster, quantity: Int, stage: TreeStage, girthCm: String) {
        _uiState.update {
            it.copy(
                treeLines = it.treeLines + TreeLine(
                    localId = UUID.randomUUID().toString(),
                    treeId = tree.id,
                    treeName = tree.name,
                    quantity = quantity,
                    treeStage = stage,
                    girthCmText = girthCm
                )
            )
        }
    }

    fun removeTreeLine(localId: String) {
        _uiState.update { it.copy(treeLines = it.treeLines.filterNot { tree -> tree.localId == localId }) }
    }

    fun removeStructure(localId: String) {
        _uiState.update {
            val structures = it.structures.filterNot { structure -> structure.localId == localId }
            // Dropping a structure must also resync the infrastructure fields derived from the
            // structure list, or they would still count the removed item.
            syncInfrastructureFromStructures(it.copy(structures = structures))
        }
    }

    fun saveStructures(structures: List<AwardStructure>) {
        _uiState.update { syncInfrastructureFromStructures(it.copy(structures = structures)) }
    }

    fun addPhoto(photo: SurveyPhoto) {
        _uiState.update { it.copy(photos = it.photos + photo, errorMessage = null) }
    }

    /**
     * Reads a snapshot of the current state; later photo changes are not reflected in the returned
     * list.
     */
    fun photosForTreeLine(localId: String): List<SurveyPhoto> =
        _uiState.value.photos.filter { it.treeLineLocalId == localId }

    fun photosForStructure(localId: String): List<SurveyPhoto> =
        _uiState.value.photos.filter { it.structureLocalId == localId }

    fun captureTreeLinePhoto(treeLineLocalId: String, photo: SurveyPhoto) {
        addPhoto(photo.copy(treeLineLocalId = treeLineLocalId))
    }

    fun captureStructurePhoto(structureLocalId: String, photo: SurveyPhoto) {
        addPhoto(photo.copy(structureLocalId = structureLocalId))
    }

    fun removePhoto(localId: String) {
        val photo = _uiState.value.photos.firstOrNull { it.localId == localId } ?: return
        if (photo.isRemote) {
            // Remote photos leave the state only after the server has deleted them.
            val serverId = photo.serverPhotoId ?: return
            viewModelScope.launch {
                surveyRepository.deletePhoto(serverId)
                    .onSuccess {
                        _uiState.update { state ->
                            state.copy(photos = state.photos.filterNot { it.localId == localId }, errorMessage = null)
                        }
                    }
                    .onFailure { error ->
                        _uiState.update { state -> state.copy(errorMessage = error.message ?: "Could not delete photo") }
                    }
            }
            // Remote photos stop here; the state changes only in the coroutine callbacks.
            return
        }
        // Local photos: delete the file on a best-effort basis, then drop the entry.
        if (photo.absolutePath.isNotBlank()) {
            // Failure to delete the file is swallowed so the entry is still removed from state.
            runCatching { File(photo.absolutePath).delete() }
        }
        _uiState.update { state ->
            state.copy(photos = state.photos.filterNot { it.localId == localId }, errorMessage = null)
        }
    }
}
