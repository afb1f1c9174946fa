/*
 * Pairs each irrigation class's API value with its display label.
 */
package com.evvanex.app.domain.model

/**
 * Agricultural irrigation classification.
 */
enum class IrrigationType(val apiValue: String, val label: String) {
    IRRIGATED("irrigated", "Irrigated"),
    UNIRRIGATED("unirrigated", "Unirrigated"),
}
