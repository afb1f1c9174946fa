/*
 * Supplies the lifecycle provider with a HomeViewModel, passing on the location and survey
 * repositories and the preferences this factory was built with.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository

class HomeViewModelFactory(
    private val locationRepository: LocationRepository,
    private val surveyRepository: SurveyRepository,
    private val preferences: AppPreferences
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes when a supertype of HomeViewModel, such as ViewModel
        // itself, is requested.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            return HomeViewModel(locationRepository, surveyRepository, preferences) as T
        }
        // Any other class gets an error rather than a wrongly typed instance.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
