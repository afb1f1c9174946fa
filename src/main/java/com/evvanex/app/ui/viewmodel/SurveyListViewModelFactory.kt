/*
 * Builds SurveyListViewModel for a ViewModelProvider, passing it the preferences, the survey
 * repository and an optional outbox sync service that defaults to null.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.domain.repository.SurveyRepository

class SurveyListViewModelFactory(
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val outboxSyncService: OutboxSyncService? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SurveyListViewModel::class.java)) {
            // The unchecked cast holds because SurveyListViewModel is the requested class or a
            // subtype of it.
            return SurveyListViewModel(preferences, surveyRepository, outboxSyncService) as T
        }
        // Any other requested class fails here rather than returning a wrong type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
