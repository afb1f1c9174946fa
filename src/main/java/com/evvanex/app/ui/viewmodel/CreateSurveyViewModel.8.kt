package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.domain.repository.SurveyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Without an outbox service, or when isOnline reports true, creates always go straight to the
 * repository.
 */
class CreateSurveyViewModel(
    private val surveyRepository: SurveyRepository,
    private val preferences: AppPreferences,
    private val outboxSyncService: OutboxSyncService? = null,
    private val isOnline: () -> Boolean = { true },
) : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    // onSaved runs only after a successful save or enqueue; on any validation or save failure the
    // screen stays with genericError set.
    fun submit(onSaved: () -> Unit) {
        val state = _uiState.value
        val errors = validate(state)
        if (errors.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    validationErrors = errors,
                    genericError = "Please fix ${errors.size} field(s) highlighted below"
                )
            }
            return
        }

        // Validation runs synchronously against one snapshot of state; the coroutine builds the
        // payload from that same snapshot, so edits made during submission are not sent.
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, genericError = null) }
            val payload = buildPayload(state).toMutableMap()
            val editId = state.editingSurveyId
            val online = isOnline()

            // ── Offline queue (create only) ────────────────────────────────
            if (editId == null && !online && outboxSyncService != null) {
                // The UUID is generated before enqueueing and also written into the payload, so
                // the queued record and its later upload carry the same survey_uuid.
                val surveyUuid = java.util.UUID.randomUUID().toString()
                payload["survey_uuid"] = surveyUuid
                val queued = runCatching {
                    outboxSyncService.enqueueCreateSurvey(
                        surveyUuid = surveyUuid,
                        payload = payload,
                        photos = state.photos.filterNot { it.isRemote },
                        khasraPrefill = state.khasra.trim(),
                        villageId = state.location.villageId,
                        villageName = state.location.villageName,
                        totalAreaPrefill = state.totalArea.trim(),
                        actAsUserId = preferences.getString("act_as_user_id"),
                    )
                }
                queued.onSuccess {
                    _uiState.update { it.copy(isSubmitting = false) }
                    onSaved()
                }
                queued.onFailure { err ->
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            genericError = err.message ?: "Could not save offline",
                        )
                    }
                }
                // An offline create never reaches the repository; photos are handed to the outbox
                // instead of uploaded.
                return@launch
            }

            // Online creates also get a fresh survey_uuid; edits never do, so an update does not
            // replace the survey's identifier.
            if (editId == null) {
                payload["survey_uuid"] = java.util.UUID.randomUUID().toString()
            }
            val saveResult = if (editId != null) {
                // Update yields no id of its own, so the edit id is carried through as the saved
                // survey id.
                surveyRepository.updateSurvey(editId, payload).map { editId }
            } else {
                surveyRepository.createSurvey(payload)
            }

            saveResult.onSuccess { surveyId ->
                persistStructures(surveyId, state)
                val newPhotos = state.photos.filterNot { it.isRemote }
                // A create that succeeds with a null id saves structures but uploads no photos.
                if (surveyId != null && newPhotos.isNotEmpty()) {
                    surveyRepository.uploadPhotos(surveyId, newPhotos)
                }
                _uiState.update { it.copy(isSubmitting = false) }
                onSaved()
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        genericError = err.message ?: "Submit failed"
                    )
                }
            }
        }
    }

    // Returns field key to message; an empty map means the state may be submitted.
    private fun validate(state: CreateSurveyUiState): Map<String, String> {
        val errors = mutableMapOf<String, String>()

        if (state.location.villageId.isBlank()) {
            // A blank village id means no village was picked on Home.
            errors["village"] = "Select a village on the Home screen first"
        }

        // In DFCCIL imported mode the selected khasra id is required and the
        // typed `khasra` field may be left blank; other surveys require it.
        if (state.dfccilImportedMode && state.selectedKhasraId == null) {
            errors["khasra"] = "Select an imported khasra"
        } else if (state.khasra.isBlank()) {
            errors["khasra"] = "Khasra number is required"
        }

        val total = state.totalArea.trim().toDoubleOrNull()
        // The blank check wins over the parse check, so whitespace-only input reports "required",
        // not "invalid".
        if (state.totalArea.isBlank()) errors["totalArea"] = "Total area is required"
        else if (total == null) errors["totalArea"] = "Enter a valid number"

        val acquired = state.acquiredArea.trim().toDoubleOrNull()
        if (state.acquiredArea.isBlank()) errors["acquiredArea"] = "Acquired area is required"
        else if (acquired == null) errors["acquiredArea"] = "Enter a valid number"
        else if (total != null && acquired > total) errors["acquiredArea"] = "Cannot be greater than total area"

        // Traded area is checked only when the answer is exactly "yes".
        if (state.hasTradedLand == "yes") {
            val traded = state.tradedLandArea.trim().toDoubleOrNull()
            if (state.tradedLandArea.isBlank()) errors["tradedArea"] = "Area is required"
            else if (traded == null) errors["tradedArea"] = "Enter a valid number"
        }

        if (state.selectedLandTypeId == null) errors["landType"] = "Land type is required"
        if (state.selectedLandowners.isEmpty()) errors["landowners"] = "Select at least one landowner"

        return errors
    }

}
