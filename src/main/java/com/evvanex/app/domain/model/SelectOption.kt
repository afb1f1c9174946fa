/*
 * Describes one dropdown choice with optional location links and a survey count, and formats its
 * display label.
 */
package com.evvanex.app.domain.model

data class SelectOption(
    val id: String,
    val label: String,
    val code: String? = null,
    val districtId: String? = null,
    val districtName: String? = null,
    val tehsilId: String? = null,
    val surveyCount: Int = 0,
    val villageType: String? = null
) {
    val dropdownLabel: String
        get() {
            // A label "A" with a count of 3 gives "A (3)" before any type suffix.
            val countText = "$label ($surveyCount)"
            // Case is ignored; a null type or any type besides urban or rural adds no suffix.
            val typeText = villageType
                ?.lowercase()
                ?.let {
                    when (it) {
                        "urban" -> "U"
                        "rural" -> "R"
                        else -> null
                    }
                }
            // An urban option therefore shows as "A (3) (U)".
            return if (typeText != null) {
                "$countText ($typeText)"
            } else {
                countText
            }
        }
}
