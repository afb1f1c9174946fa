/*
 * Lets the ViewModelProvider build CoalCreateSurveyViewModel with the given AppPreferences.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evvanex.app.data.AppPreferences

class CoalCreateSurveyViewModelFactory(
    private val preferences: AppPreferences
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for this ViewModel or any supertype of it; any other requested class ends in
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(CoalCreateSurveyViewModel::class.java)) {
            return CoalCreateSurveyViewModel(preferences) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
