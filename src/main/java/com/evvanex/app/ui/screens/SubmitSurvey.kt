package com.evvanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.repository.SurveyRepository

internal suspend fun submitSurvey(
    surveyRepository: SurveyRepository,
    surveyId: Int,
    isActive: Boolean,
    loading: MutableState<Boolean>,
    survey: MutableState<Map<String, Any?>?>,
    coalMb: MutableState<Map<String, Any?>?>,
    coalDetailNames: MutableState<Map<Int, String>>,
    onSurveyLoaded: (Map<String, Any?>) -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Stays true across both the update and the reload that follows it.
    submitting.value = true
    // Neither the update's result nor a network error it throws is checked; the survey is
    // reloaded either way.
    runCatching { surveyRepository.updateSurvey(surveyId, mapOf("state" to "submitted")) }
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
    submitting.value = false
}
