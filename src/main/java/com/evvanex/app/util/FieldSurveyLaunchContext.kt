/*
 * Carries a khasra number and an optional odooSurveyId that defaults to null.
 */
package com.evvanex.app.util

data class FieldSurveyLaunchContext(
    val khasraNumber: String,
    val odooSurveyId: Int? = null,
)
