/*
 * Builds a one-line picker label for a khasra from its number or id, its area in hectares and its
 * owner count, joined with " · ".
 */
package com.evvanex.app.ui.viewmodel

/** Picker row for a DFCCIL khasra. */
data class DfccilKhasraOption(
    val id: Int,
    val khasraNumber: String,
    val villageName: String,
    val totalArea: Double,
    val acquiredArea: Double,
    val landownerCount: Int,
    val landownerNames: String,
    val cropTypeId: String?,
    val cropTypeName: String,
    val state: String,
) {
    val pickerLabel: String
        get() {
            // A blank khasra number falls back to the id, so id 7 gives "#7".
            val head = khasraNumber.ifBlank { "#$id" }
            val owners = if (landownerCount > 0) "$landownerCount owners" else null
            // A blank area label is dropped along with a zero owner count, leaving just the head.
            return listOfNotNull(head, areaLabel.takeIf { it.isNotBlank() }, owners).joinToString(" · ")
        }

    /**
     * A positive acquired area is shown in preference to the total area; if both are zero or less,
     * the label is blank.
     */
    private val areaLabel: String get() = when {
        acquiredArea > 0 -> "${acquiredArea.toPlainArea()} ha"
        totalArea > 0 -> "${totalArea.toPlainArea()} ha"
        else -> ""
    }

}
