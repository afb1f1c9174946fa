/*
 * Builds CreateSurveyViewModel instances for ViewModelProvider from the preferences, repositories
 * and options given to its constructor. The outbox sync service, connectivity check and
 * imported-mode flag are optional and default to null, always online, and false.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository

class CreateSurveyViewModelFactory(
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val masterDataRepository: MasterDataRepository,
    private val ownerRepository: OwnerRepository,
    private val outboxSyncService: OutboxSyncService? = null,
    private val isOnline: () -> Boolean = { true },
    private val dfccilImportedMode: Boolean = false,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for CreateSurveyViewModel or any of its supertypes, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(CreateSurveyViewModel::class.java)) {
            // The cast is unchecked because T is erased at runtime, and the check above makes it
            // hold.
            @Suppress("UNCHECKED_CAST")
            return CreateSurveyViewModel(
                preferences,
                surveyRepository,
                masterDataRepository,
                ownerRepository,
                outboxSyncService,
                isOnline,
                dfccilImportedMode,
            ) as T
        }
        // A request for any other class fails at once rather than returning an object of the wrong
        // type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
