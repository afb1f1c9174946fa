package com.evvanex.app.data.fieldsurvey

/**
 * Chooses which base map provider draws the survey map.
 */
enum class FieldSurveyMapSource {
    /** OpenStreetMap tiles */
    OSM,
    /** Google Maps */
    GOOGLE
}
