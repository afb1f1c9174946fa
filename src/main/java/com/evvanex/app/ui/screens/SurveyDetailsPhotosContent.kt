/*
 * Bundles the values the survey-detail photo section needs and renders SurveyDetailPhotosBlock
 * from them inside a column. Whenever the block reports changed photos, the whole survey is
 * reloaded in the given coroutine scope, with the shared loading, survey, coalMb and
 * coalDetailNames states handed to loadSurvey. Adding photos follows canAddPhotos, and the capture
 * tick is forwarded only for active surveys.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SurveyDetailsPhotosContent(
    private val surveyId: Int,
    private val surveyRepository: SurveyRepository,
    private val allPhotos: List<Map<*, *>>,
    private val canAddPhotos: Boolean,
    private val isActive: Boolean,
    private val capturePhotoTick: Int,
    private val onOpenPhotos: (List<FullscreenPhotoItem>, Int) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val survey: MutableState<Map<String, Any?>?>,
    private val coalMb: MutableState<Map<String, Any?>?>,
    private val coalDetailNames: MutableState<Map<Int, String>>,
    private val onSurveyLoaded: (Map<String, Any?>) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // For an inactive survey addPhotoTick is always 0, so a capturePhotoTick of 3, for
        // example, reaches the block as 0 unless isActive is true.
        SurveyDetailPhotosBlock(
            surveyId = surveyId,
            surveyRepository = surveyRepository,
            allPhotos = allPhotos,
            allowAdd = canAddPhotos,
            addPhotoTick = if (isActive) capturePhotoTick else 0,
            onOpenPhoto = onOpenPhotos,
            onPhotosChanged = {
                scope.launch {
                    // onPhotosChanged is not a suspend function, so the reload runs as a coroutine
                    // in scope, and the callback returns before the reload finishes.
                    loadSurvey(
                        surveyRepository,
                        surveyId,
                        isActive,
                        loading,
                        survey,
                        coalMb,
                        coalDetailNames,
                        onSurveyLoaded,
                    )
                }
            },
        )
    }
}
