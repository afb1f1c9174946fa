/*
 * Holds a saved landowner and builds a one-line subtitle from its optional relation and address
 * fields.
 */
package com.evvanex.app.domain.model

data class Landowner(
    val id: Int,
    val name: String,
    val fatherName: String? = null,
    val spouseName: String? = null,
    val address: String? = null,
) {
    /**
     * Null or blank parts drop out, so father X and address Y with no spouse give "S/o X • Y".
     */
    val subtitle: String
        get() = listOfNotNull(
            fatherName?.takeIf { it.isNotBlank() }?.let { "S/o $it" },
            spouseName?.takeIf { it.isNotBlank() }?.let { "W/o $it" },
            address?.takeIf { it.isNotBlank() }
        ).joinToString(" • ")
}
