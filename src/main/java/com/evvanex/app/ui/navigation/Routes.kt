/*
 * Holds the navigation route strings: constants name destinations and argument patterns, and the
 * helper functions fill those patterns with concrete values for navigate calls.
 */
package com.evvanex.app.ui.navigation

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val MAIN = "main"
    const val CREATE_SURVEY = "create_survey"
    const val PDF_VIEW = "pdf_view"
    const val FIELD_SURVEY = "field_survey"
    const val FIELD_SURVEY_LIST = "field_survey/list"
    const val FIELD_SURVEY_WALK = "field_survey/walk"
    const val FIELD_SURVEY_MEASURE = "field_survey/measure"

    fun fieldSurveyDetail(id: Long) = "field_survey/$id"
    /**
     * The literal list, walk and measure routes share the field_survey/ prefix with this {id}
     * pattern; the detail content reads the argument as a Long.
     */
    const val FIELD_SURVEY_DETAIL = "field_survey/{id}"
    fun surveyDetails(surveyId: Int) = "survey_details/$surveyId"
    const val SURVEY_DETAILS = "survey_details/{surveyId}"

    /** Route for editing an existing survey. */
    fun createSurveyEdit(surveyId: Int) = "create_survey/edit/$surveyId"
    const val CREATE_SURVEY_EDIT = "create_survey/edit/{editId}"

    /** Clone route; `{cloneFrom}` is the source survey id. */
    fun createSurveyClone(surveyId: Int) = "create_survey/clone/$surveyId"
    const val CREATE_SURVEY_CLONE = "create_survey/clone/{cloneFrom}"

    const val SURVEY_MAP = "survey_map?lat={lat}&lng={lng}&khasra={khasra}&surveyId={surveyId}"

    fun surveyMap(lat: Double, lng: Double, khasra: String, surveyId: Int = -1): String {
        // Uri.encode escapes reserved characters, so a khasra of "12/3" becomes "12%2F3" and
        // cannot break the query. For example, surveyMap(28.6, 77.2, "12/3") gives
        // "survey_map?lat=28.6&lng=77.2&khasra=12%2F3&surveyId=-1".
        val encodedKhasra = Uri.encode(khasra)
        return "survey_map?lat=${Uri.encode(lat.toString())}&lng=${Uri.encode(lng.toString())}&khasra=$encodedKhasra&surveyId=$surveyId"
    }

    /**
     * PDF view route; each given argument is appended as a query parameter.
     */
    fun pdfView(villageId: String? = null, surveyId: Int? = null): String {
        val params = buildList {
            if (villageId != null) add("villageId=$villageId")
            if (surveyId != null) add("surveyId=$surveyId")
        }
        // With no arguments the bare "pdf_view" is returned, while pdfView(surveyId = 7) gives
        // "pdf_view?surveyId=7".
        return if (params.isEmpty()) PDF_VIEW else "$PDF_VIEW?${params.joinToString("&")}"
    }
}
