package com.evvanex.app.data.fieldsurvey

/**
 * Lifecycle states for a Field Survey.
 */
enum class FieldSurveyStatus {
    /**
     * Stored by name wherever persisted, so renaming an entry breaks stored values.
     */
    IN_PROGRESS,
    COMPLETED,
    INCOMPLETE
}
