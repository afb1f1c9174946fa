/*
 * Carries one house detail's id, internal and display names, and its per-square-foot rate as a
 * number.
 */
package com.evvanex.app.ui.viewmodel

data class CoalHouseDetail(
    val id: Int,
    val name: String,
    val displayName: String,
    val ratePerSqft: Double,
)
