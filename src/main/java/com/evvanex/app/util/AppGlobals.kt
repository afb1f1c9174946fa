package com.evvanex.app.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppGlobals {
    /** Filter to apply on the survey list. */
    var surveyFilter: String? = null

    /** Ids of the surveys currently being browsed, in order. */
    var surveyBrowseIds: List<Int> = emptyList()

    /** Context for launching a field survey. */
    var fieldSurveyLaunch: FieldSurveyLaunchContext? = null

    /** Bumped when the selection changes elsewhere in the app. */
    private val _selectionChanged = MutableStateFlow(0)
    val selectionChanged: StateFlow<Int> = _selectionChanged.asStateFlow()

    /**
     * Read then write is not atomic, so concurrent callers can lose a bump; collectors see a new
     * value only when the number changes.
     */
    fun notifySelectionChanged() {
        _selectionChanged.value = _selectionChanged.value + 1
    }
}
