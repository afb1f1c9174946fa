/*
 * Holds one editable house row as raw text, so the form can keep partial input, and derives its
 * amount from the parsed area and rate.
 */
package com.evvanex.app.ui.viewmodel

data class CoalHouseLine(
    val localId: String = java.util.UUID.randomUUID().toString(),
    val detailId: Int? = null,
    val lengthFt: String = "",
    val widthFt: String = "",
    val areaSqft: String = "",
    val ratePerSqft: String = "",
    val areaManual: Boolean = false,
    val rateManual: Boolean = false,
) {
    val amount: Double
        get() {
            // Blank or non-numeric text counts as 0.0, so area "120" with an empty rate gives
            // amount 0.0.
            val area = areaSqft.toDoubleOrNull() ?: 0.0
            val rate = ratePerSqft.toDoubleOrNull() ?: 0.0
            return area * rate
        }
}
