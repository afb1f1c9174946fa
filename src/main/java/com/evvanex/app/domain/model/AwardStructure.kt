/*
 * Models one survey award-structure line, totalling its per-unit area strings and keeping that
 * list sized to the asset count.
 */
package com.evvanex.app.domain.model

/**
 * One award-structure line of a survey.
 */
data class AwardStructure(
    val localId: String,
    val id: Int? = null,
    val houseOwnerId: Int? = null,
    val structureType: StructureType,
    val constructionType: ConstructionType,
    val description: String = "",
    val assetCount: Int = 1,
    val unitAreas: List<String> = emptyList(),
    /** Market rate (₹/sq.m.) entered on the structure. */
    val marketRatePerSqm: String = "",
) {
    /**
     * Blank or unparsable entries count as 0.0, so ["12.5", "", "x"] totals 12.5.
     */
    val totalAreaSqm: Double
        get() = unitAreas.sumOf { it.trim().toDoubleOrNull() ?: 0.0 }

    fun withAssetCount(count: Int): AwardStructure {
        // Counts below one become one.
        val target = count.coerceAtLeast(1)
        val areas = when {
            !structureType.usesArea -> emptyList()
            target == unitAreas.size -> unitAreas
            // Shrinking keeps the first entries; growing pads with blanks, so 2 areas resized to 4
            // gain two empty strings.
            target < unitAreas.size -> unitAreas.take(target)
            else -> unitAreas + List(target - unitAreas.size) { "" }
        }
        return copy(assetCount = target, unitAreas = areas)
    }
}
