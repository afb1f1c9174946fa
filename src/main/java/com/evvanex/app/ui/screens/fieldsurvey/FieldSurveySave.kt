/*
 * Finishes a field survey from the UI. It stores a non-blank khasra, has the tracking service
 * complete the track, makes sure the stored survey is completed, then queues it for outbox sync.
 * Afterwards it shows a snackbar and either returns to the caller or opens the survey's detail.
 * Any exception becomes a message in error.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.fieldsurvey.FieldSurvey
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.location.FieldSurveyTrackingService
import com.evvanex.app.util.Localization

import kotlinx.coroutines.delay

suspend fun saveFieldSurvey(
    repo: FieldSurveyRepository,
    context: Context,
    snackbar: SnackbarHostState,
    returnToCallerOnComplete: Boolean,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    activeId: MutableState<Long?>,
    khasra: MutableState<String>,
    app: EvvanexApplication,
    error: MutableState<String?>
) {
    try {
        // Uses the screen's id first and the service's active id second; with neither, it returns
        // with no snackbar or navigation.
        val id = activeId.value ?: FieldSurveyTrackingService.activeSurveyId.value ?: return
        if (khasra.value.isNotBlank()) {
            repo.updateKhasra(id, khasra.value)
        }
        FieldSurveyTrackingService.complete(context)
        // Gives the service time to write its completion before the read below.
        delay(350L)

        var saved: FieldSurvey? = repo.getSurvey(id)
        // Completes the survey here when the service has not completed it yet (completing twice
        // is harmless), so an IN_PROGRESS track is never queued.
        if (saved == null || saved.status == FieldSurveyStatus.IN_PROGRESS.name) {
            // If completeSurvey returns null, the earlier read is kept, so a missing survey is
            // neither queued nor opened.
            saved = repo.completeSurvey(id) ?: saved
        }
        saved?.let { app.outboxSyncService.enqueueFieldSurveyTrack(it.id) }

        snackbar.showSnackbar(Localization.t("field_survey_saved"))
        if (returnToCallerOnComplete) {
            onBack()
        } else {
            saved?.let { onOpenDetail(it.id) }
        }
    } catch (e: Exception) {
        // On failure, the snackbar and navigation are skipped.
        error.value = e.message ?: Localization.t("error_generic")
    }
}
