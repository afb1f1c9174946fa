/*
 * Holds editable form text for a new landowner, with every field defaulting to empty and the
 * relation to father.
 */
package com.evvanex.app.domain.model

data class LandownerDraft(
    val name: String = "",
    val relationType: RelationType = RelationType.FATHER,
    val fatherName: String = "",
    val spouseName: String = "",
    val address: String = "",
    val bankName: String = "",
    val accountNumber: String = "",
    val ifscCode: String = "",
    val accountHolderName: String = ""
) {
    /**
     * Selects between two relation kinds, while the draft still carries both name fields.
     */
    enum class RelationType {
        FATHER,
        SPOUSE
    }
}
