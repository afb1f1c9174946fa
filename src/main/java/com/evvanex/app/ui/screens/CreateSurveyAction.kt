package com.evvanex.app.ui.screens

/** Wraps [onCreateSurvey] so that every create request goes through [gatedCreate]. */
private fun createSurveyAction(onCreateSurvey: () -> Unit): () -> Unit {
    // Each call of the returned lambda passes the request through gatedCreate instead of calling
    // onCreateSurvey directly.
    return { gatedCreate(onCreateSurvey) }
}
