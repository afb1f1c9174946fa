/*
 * Holds the full state of the coal survey creation form as one immutable value. It carries the
 * loading and submit flags, the project context, the khasra options, the landowner and house owner
 * fields, and the house lines. The selected khasra and the house total are recomputed on each
 * read, so they stay in step with every copy.
 */
package com.evvanex.app.ui.viewmodel

data class CoalCreateSurveyUiState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val departmentName: String = "",
    val projectName: String = "",
    val villageName: String = "",
    val khasras: List<CoalKhasraOption> = emptyList(),
    val houseDetails: List<CoalHouseDetail> = emptyList(),
    val selectedKhasraId: Int? = null,
    val landownerId: Int? = null,
    val landownerName: String = "",
    val landownerRakba: String = "",
    val landownerAadhar: String = "",
    val landownerCaste: String = "",
    val landownerDob: String = "",
    val sameAsLandowner: Boolean = true,
    val houseNumber: String = "",
    val mohalla: String = "",
    val houseOwnerName: String = "",
    val houseOwnerFather: String = "",
    val houseOwnerRelation: String = "",
    val houseOwnerAadhar: String = "",
    val houseOwnerCaste: String = "",
    val houseOwnerDob: String = "",
    val houseOwnerPhone: String = "",
    val houseLines: List<CoalHouseLine> = listOf(
        CoalHouseLine()
    ),
    val submitError: String? = null
) {
    /**
     * Null when no khasra is chosen or when the stored id matches no option in khasras.
     */
    val selectedKhasra: CoalKhasraOption?
        get() = khasras.find { it.id == selectedKhasraId }

    /**
     * Only lines with a detailId count; for example, amounts of 500.0 with a detail and 200.0
     * without give 500.0, and no chosen lines give 0.0.
     */
    val housesTotal: Double
        get() = houseLines.filter { it.detailId != null }.sumOf { it.amount }
}
