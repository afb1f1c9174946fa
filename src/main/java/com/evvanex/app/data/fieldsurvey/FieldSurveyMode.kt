package com.evvanex.app.data.fieldsurvey

/**
 * Saved by name in FieldSurvey.surveyMode, so renaming a constant makes existing rows read as
 * CONTINUOUS.
 */
enum class FieldSurveyMode {
    /** Points marked edge by edge */
    EDGE,
    /** GPS track sampled at an interval */
    CONTINUOUS
}
