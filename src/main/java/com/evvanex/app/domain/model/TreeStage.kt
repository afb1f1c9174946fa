/*
 * Each tree stage pairs an apiValue string with a shorter label, e.g. UNDEVELOPED is labelled
 * Unsound.
 */
package com.evvanex.app.domain.model

enum class TreeStage(val apiValue: String, val label: String) {
    FULLY_DEVELOPED("fully_developed", "Sound"),
    SEMI_DEVELOPED("semi_developed", "Semi"),
    UNDEVELOPED("undeveloped", "Unsound")
}
