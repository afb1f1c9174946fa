/*
 * Describes a khasra that can be picked, with its village, landowner, caste and area data, and
 * builds the label the picker shows.
 */
package com.evvanex.app.ui.viewmodel

import kotlin.collections.listOfNotNull

data class CoalKhasraOption(
    val id: Int,
    val khasraNumber: String,
    val villageName: String,
    val landownerId: Int?,
    val landownerName: String,
    val landownerFather: String,
    val rakba: String,
    val caste: String,
    val totalArea: Double,
    val acquiredArea: Double,
) {
    val pickerLabel: String
        get() = listOfNotNull(
            khasraNumber.ifBlank { "#$id" },
            landownerName.ifBlank { null },
        ).joinToString(" · ")
}
