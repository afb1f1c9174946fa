package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.domain.repository.SurveyRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CreateSurveyViewModel @Inject constructor(
    private val surveyRepository: SurveyRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing or non-Boolean value falls back to false, which turns khasra selection into a
     * no-op.
     */
    private val dfccilImportedMode: Boolean = savedStateHandle["dfccil_imported"] as? Boolean ?: false

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    /**
     * Loads an imported khasra into the form. Passing null clears the current selection.
     * Only active in DFCCIL imported mode.
     */
    fun selectImportedKhasra(surveyId: Int?) {
        if (!dfccilImportedMode) {
            return
        }
        // Clearing also drops the editing id, so the form stops referring to the earlier survey.
        if (surveyId == null) {
            _uiState.update {
                it.copy(
                    khasraNumber = "",
                    errorMessage = null,
                    editingSurveyId = null,
                    selectedImportedSurveyId = null
                )
            }
            return
        }
        viewModelScope.launch {
            val source = surveyRepository.fetchSurvey(surveyId)
            // An empty result counts as a load failure and leaves the previous selection in place.
            if (source.isEmpty()) {
                _uiState.update { it.copy(errorMessage = "Could not load imported khasra") }
                return@launch
            }
            applySource(source, _uiState.value.availableLandowners, surveyId, false)
            // The selection is recorded only after the source has been applied, and any earlier
            // error is cleared.
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    selectedImportedSurveyId = surveyId
                )
            }
        }
    }

    private companion object {
        /** Maps "1", "yes" and "true" (any case) to "yes"; everything else to "no". */
        fun yesNo(v: Any?): String =
            when (v?.toString()?.lowercase(Locale.ROOT)) {
                "1", "yes", "true" -> "yes"
                else -> "no"
            }

        /** Drops a trailing ".0" from whole numbers; blank or "null" becomes "". */
        fun numStr(v: Any?): String {
            val raw = v?.toString() ?: ""
            if (raw.isBlank() || raw == "null") {
                return ""
            }
            return raw.toDoubleOrNull()?.let {
                // Only whole values lose their fraction, so "12.0" becomes "12" while "12.5" is
                // returned as the original text.
                if (it == it.toLong().toDouble()) it.toLong().toString() else raw
            } ?: raw
        }

        /** Formats a coordinate with up to 8 decimals; values near zero are treated as missing. */
        fun gpsStr(v: Any?): String {
            val d = if (v is Number) v.toDouble() else v?.toString()?.toDoubleOrNull()
            if (d == null) {
                return ""
            }
            // Anything within 0.0001 of zero, positive or negative, is dropped as missing.
            if (abs(d) < 0.0001) {
                return ""
            }
            // Zeros are trimmed before the dot, so 81.5 prints as "81.50000000" and becomes
            // "81.5", while 82.0 becomes "82." and then "82".
            return String.format(Locale.ROOT, "%.8f", d).trimEnd('0').trimEnd('.')
        }
    }
}
