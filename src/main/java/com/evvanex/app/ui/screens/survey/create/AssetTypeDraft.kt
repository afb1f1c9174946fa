/*
 * Holds the editable form state of one asset type, with its numeric inputs kept as strings. It is
 * built either blank or from an existing award structure, and resizedTo keeps the per-unit area
 * list in step with the count.
 */
package com.evvanex.app.ui.screens.survey.create

import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.ConstructionType
import com.evvanex.app.domain.model.StructureType

/**
 * Editable draft of one asset type. [id]/[localId] are taken from the
 * existing structure row when the draft was seeded from one.
 */
internal data class AssetTypeDraft(
    val selected: Boolean = false,
    val constructionType: ConstructionType = ConstructionType.PUKKA,
    val count: Int = 1,
    val unitAreas: List<String> = listOf(""),
    val marketRate: String = "",
    val localId: String? = null,
    val id: Int? = null,
) {
    /**
     * Clamps the count to at least 1, then pads or trims unitAreas to match. For example, areas
     * [a,b,c] resized to 2 become [a,b], resized to 0 become [a] with count 1, and resized to 5
     * get two blank entries appended.
     */
    fun resizedTo(newCount: Int): AssetTypeDraft {
        val target = newCount.coerceAtLeast(1)
        val resized = when {
            unitAreas.size == target -> unitAreas
            unitAreas.size > target -> unitAreas.take(target)
            else -> unitAreas + List(target - unitAreas.size) { "" }
        }
        return copy(count = target, unitAreas = resized)
    }

    companion object {
        fun from(type: StructureType, current: AwardStructure?): AssetTypeDraft = when (current) {
            // A type that does not use area gets no area fields, and any other type starts with
            // one blank entry.
            null -> AssetTypeDraft(unitAreas = if (type.usesArea) listOf("") else emptyList())
            else -> AssetTypeDraft(
                selected = true,
                constructionType = current.constructionType,
                count = current.assetCount,
                unitAreas = if (type.usesArea) {
                    // An existing structure with no stored areas still gets one blank field to
                    // edit.
                    current.unitAreas.ifEmpty { listOf("") }
                } else {
                    emptyList()
                },
                marketRate = current.marketRatePerSqm,
                localId = current.localId,
                id = current.id,
            )
        }
    }
}
