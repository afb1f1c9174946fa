/*
 * Starts a survey in three steps: it creates a record through the repository, publishes the new id
 * to the shared active-id state, then starts the tracking service for that id. Any exception along
 * the way becomes a message in the error state and expands the details section.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.content.Context

import androidx.compose.runtime.MutableState

import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.location.FieldSurveyTrackingService
import com.evvanex.app.util.Localization

internal suspend fun startFieldSurvey(
    repository: FieldSurveyRepository,
    preferences: AppPreferences,
    fieldPrefs: FieldSurveyPreferences,
    odooSurveyId: Int?,
    context: Context,
    khasra: MutableState<String>,
    activeId: MutableState<Long?>,
    error: MutableState<String?>,
    detailsExpanded: MutableState<Boolean>,
) {
    try {
        // The village and project ids come from the user's saved selections and may be null. The
        // survey mode comes from the field survey preferences.
        val id = repository.startSurvey(
            khasraNumber = khasra.value,
            villageId = preferences.getString("selected_village_id"),
            projectId = preferences.getString("selected_project_id"),
            mode = fieldPrefs.defaultSurveyMode,
            odooSurveyId = odooSurveyId,
        )
        activeId.value = id
        // activeId is set before this call, so if the service start throws, the handler runs while
        // activeId still holds the new id.
        FieldSurveyTrackingService.start(context, id, minMoveMeters = fieldPrefs.minMoveMeters)
    } catch (e: Exception) {
        // A null exception message falls back to the localized generic error text.
        error.value = e.message ?: Localization.t("error_generic")
        detailsExpanded.value = true
    }
}
