/*
 * Immutable state for the survey list screen, rebuilt through copy() as things change.
 */
package com.evvanex.app.ui.viewmodel

import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.util.AppGlobals

/**
 * The default for activeFilter reads AppGlobals.surveyFilter at each construction that omits it,
 * so copy() keeps the earlier value.
 */
data class SurveyListUiState(
    val surveys: List<SurveyListItem> = emptyList(),
    val villageId: String? = null,
    val searchQuery: String = "",
    val activeFilter: String? = AppGlobals.surveyFilter,
    val isLoading: Boolean = false,
    val deleteTarget: SurveyListItem? = null,
    val deleteError: String? = null,
)
