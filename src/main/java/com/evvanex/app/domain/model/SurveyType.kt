/*
 * Pairs rural and urban survey types with API strings and display labels.
 */
package com.evvanex.app.domain.model

enum class SurveyType(
    val apiValue: String,
    val label: String,
) {
    RURAL(apiValue = "rural", label = "ग्रामीण"),
    URBAN(apiValue = "urban", label = "शहरी"),
}
