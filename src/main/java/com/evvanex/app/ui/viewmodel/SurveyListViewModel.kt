/*
 * Drives a village's survey list screen by merging surveys from the repository with locally queued
 * outbox drafts into one observable SurveyListUiState. load reads the selected village from
 * preferences, and the search, filter, delete and retry actions update state, then refetch through
 * the single private fetchSurveys. When an outbox sync service is supplied, every emission of its
 * changed flow triggers a quiet refresh without the loading flag. Deleting a synced survey takes
 * two steps: requestDelete stores a target, and confirmDelete deletes only when the typed khasra
 * matches.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.util.AppGlobals

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SurveyListViewModel(
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val outboxSyncService: OutboxSyncService? = null,
) : ViewModel() {

    /**
     * All writes go through update, so coroutines running at once each change their own fields
     * without dropping another's.
     */
    private val _uiState = MutableStateFlow(SurveyListUiState())
    val uiState: StateFlow<SurveyListUiState> = _uiState.asStateFlow()

    /**
     * These hold the latest job so that a new call cancels the previous one; the launches for
     * filter, delete and retry are not tracked.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    init {
        // This collection lives as long as viewModelScope, so outbox changes refresh the list
        // until the view model is cleared.
        outboxSyncService?.let { sync ->
            viewModelScope.launch {
                sync.changed.collect { fetchSurveys(showLoading = false) }
            }
        }
    }

    fun load(isActive: Boolean) {
        if (!isActive) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A blank saved id becomes null, so blank and missing both mean no village.
            val villageId = preferences.getString("selected_village_id")?.ifBlank { null }
            // Without a village the list is emptied and loading stays false; with one, the
            // previous rows stay visible while isLoading is true until the fetch ends.
            _uiState.update {
                it.copy(
                    villageId = villageId,
                    activeFilter = AppGlobals.surveyFilter,
                    isLoading = villageId.isNullOrBlank().not(),
                    surveys = if (villageId.isNullOrBlank()) emptyList() else it.surveys
                )
            }
            fetchSurveys(showLoading = villageId.isNullOrBlank().not())
        }
    }

    fun searchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the pending job, so typing "12" quickly within 600 ms fetches
            // only once, for "12".
            delay(600)
            fetchSurveys(showLoading = true)
        }
    }

    fun filterChanged(filter: String) {
        // Stored globally as well, so the next load call restores this filter into the state.
        AppGlobals.surveyFilter = filter
        _uiState.update { it.copy(activeFilter = filter) }
        viewModelScope.launch { fetchSurveys(showLoading = true) }
    }

    fun requestDelete(survey: SurveyListItem) {
        // Pending items exist only in the outbox, so they are discarded at once without the typed
        // confirmation; with no localOutboxId only the refetch runs.
        if (survey.isPendingSync) {
            viewModelScope.launch {
                survey.localOutboxId?.let { outboxSyncService?.discard(it) }
                fetchSurveys(showLoading = false)
            }
            return
        }
        _uiState.update { it.copy(deleteTarget = survey, deleteError = null) }
    }

    fun dismissDeleteDialog() {
        _uiState.update { it.copy(deleteTarget = null, deleteError = null) }
    }

    fun clearDeleteError() {
        _uiState.update { it.copy(deleteError = null) }
    }

    fun retryPending(survey: SurveyListItem) {
        val localId = survey.localOutboxId ?: return
        viewModelScope.launch {
            outboxSyncService?.retry(localId)
            fetchSurveys(showLoading = false)
        }
    }

    fun confirmDelete(khasraInput: String) {
        val target = _uiState.value.deleteTarget ?: return
        // A null khasra expects empty input; both sides are trimmed, so " 45 " matches "45", but
        // case must match exactly.
        val expectedKhasra = target.khasraNumber?.trim() ?: ""
        if (khasraInput.trim() != expectedKhasra) {
            _uiState.update { it.copy(deleteError = "Type \"$expectedKhasra\" exactly to confirm") }
            return
        }
        viewModelScope.launch {
            surveyRepository.deleteSurvey(target.id)
                .onSuccess {
                    dismissDeleteDialog()
                    fetchSurveys(showLoading = true)
                }
                .onFailure { e ->
                    _uiState.update { it.copy(deleteError = e.message ?: "Delete failed") }
                }
        }
    }

    private suspend fun fetchSurveys(showLoading: Boolean) {
        val villageId = _uiState.value.villageId
        if (villageId.isNullOrBlank()) {
            _uiState.update { it.copy(surveys = emptyList(), isLoading = false) }
            return
        }
        if (showLoading) _uiState.update { it.copy(isLoading = true) }
        try {
            val networkSurveys = surveyRepository.fetchSurveys(
                villageId = villageId,
                query = _uiState.value.searchQuery,
                stateFilter = _uiState.value.activeFilter,
            )
            // A draft matches the village if it has none, matches exactly, or matches after
            // numeric normalisation, e.g. draft "007" becomes "7" and matches village "7"; the
            // query is a case-insensitive substring test on khasra only.
            val pendingItems = outboxSyncService?.listPendingSurveys()
                .orEmpty()
                .filter { draft ->
                    val sameVillage = draft.villageId.isNullOrBlank()
                        || draft.villageId == villageId
                        || draft.villageId?.toIntOrNull()?.toString() == villageId
                    val query = _uiState.value.searchQuery.trim().lowercase()
                    sameVillage && (
                        query.isBlank() ||
                            (draft.khasraNumber ?: "").lowercase().contains(query)
                        )
                }
                .map { draft ->
                    SurveyListItem(
                        id = -draft.localId.hashCode(),
                        khasraNumber = draft.khasraNumber,
                        totalArea = draft.totalArea,
                        state = if (draft.status == "failed") "sync_failed" else "pending_sync",
                        surveyDate = null,
                        villageId = draft.villageId?.toIntOrNull(),
                        imagesCount = draft.photoCount,
                        isPendingSync = true,
                        localOutboxId = draft.localId,
                        pendingError = draft.lastError,
                    )
                }
            // A null filter, or one of these values in any case, puts pending rows ahead of
            // network rows; a filter such as "submitted" shows network rows only.
            val shouldShowPending = _uiState.value.activeFilter.let { filter ->
                filter == null || filter.lowercase() in listOf("", "all", "draft", "pending", "pending_sync")
            }
            val surveys = if (shouldShowPending) pendingItems + networkSurveys else networkSurveys
            // Guard against a stale in-flight response overwriting a newer one from a different village
            if (_uiState.value.villageId != villageId) return
            _uiState.update { it.copy(surveys = surveys, isLoading = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other errors show no message; they only clear the loading flag and keep the previous
            // list, and only if the village is unchanged.
            if (_uiState.value.villageId == villageId) {
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }
}
