/*
 * Holds a survey's id, optional khasra number and state string.
 */
package com.evvanex.app.ui.viewmodel

data class ResumeSurveyInfo(
    val id: Int,
    val khasraNumber: String?,
    val state: String
)
