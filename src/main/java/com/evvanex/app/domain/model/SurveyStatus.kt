/*
 * Pairs each survey status with its API string and display label.
 */
package com.evvanex.app.domain.model

enum class SurveyStatus(
    val apiValue: String,
    val label: String,
) {
    ALL(apiValue = "all", label = "All"),
    DRAFT(apiValue = "draft", label = "Draft"),
    SUBMITTED(apiValue = "submitted", label = "Submitted"),
    APPROVED(apiValue = "approved", label = "Approved"),
    REJECTED(apiValue = "rejected", label = "Rejected"),
    PENDING(apiValue = "pending", label = "Pending"),
    ;

    companion object {
        /**
         * Matches trimmed input ignoring case, so " Approved " gives APPROVED; null or unmatched
         * input falls back to DRAFT.
         */
        fun fromRaw(value: String?): SurveyStatus =
            entries.firstOrNull { it.apiValue.equals(value?.trim(), ignoreCase = true) }
                ?: DRAFT
    }
}
