package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The outbox sync service may be null, and both it and the connectivity check have defaults, so
 * the view model can be built from the repositories and preferences alone.
 */
class CreateSurveyViewModel(
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val masterDataRepository: MasterDataRepository,
    private val ownerRepository: OwnerRepository,
    private val outboxSyncService: OutboxSyncService? = null,
    // Connectivity check; assumes online unless told otherwise.
    private val isOnline: () -> Boolean = { true },
    private val dfccilImportedMode: Boolean = false,
) : ViewModel() {

    // Private mutable state is exposed only as a read-only StateFlow, so screens can observe it
    // but only this view model can change it; it starts from the default CreateSurveyUiState.
    private val _uiState = MutableStateFlow(CreateSurveyUiState())
    val uiState: StateFlow<CreateSurveyUiState> = _uiState.asStateFlow()
}
