package com.evvanex.app.data.repository

import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.TreeLine

/**
 * Serialises a [TreeLine] into a request payload; `id`, `house_owner_id` and `girth_cm`
 * are only added when present.
 */
fun TreeLine.toPayload(): Map<String, Any?> = buildMap {
    put("client_uuid", localId)
    put("tree_master_id", treeMasterId)
    put("quantity", quantity)
    put("development_stage", stage.apiValue)
    if (id != null) put("id", id)
    if (houseOwnerId != null) put("house_owner_id", houseOwnerId)
    // A blank or non-numeric girth leaves the key out entirely instead of sending null or zero.
    girthCm.trim().toDoubleOrNull()?.let { put("girth_cm", it) }
}

/**
 * Serialises an [AwardStructure] into a request payload.
 */
fun AwardStructure.toPayload(): Map<String, Any?> = buildMap {
    put("client_uuid", localId)
    if (id != null) put("id", id)
    if (houseOwnerId != null) put("house_owner_id", houseOwnerId)
    put("structure_type", structureType.apiValue)
    put("construction_type", constructionType.apiValue)
    put("description", description.trim())
    put("asset_count", assetCount)
    // Per-instance areas and their total, only for structure kinds measured by area.
    if (structureType.usesArea) {
        // Entries that don't parse as numbers are dropped, so the sum covers only valid areas;
        // e.g. "12", "x", "3.5" gives [12.0, 3.5] and 15.5.
        val areas = unitAreas.mapNotNull { it.trim().toDoubleOrNull() }
        put("unit_areas", areas)
        put("area_sqm", areas.sum())
    }
    // An unparsable rate is sent as 0.0, unlike girth, which is omitted.
    put("market_rate_per_sqm", marketRatePerSqm.trim().toDoubleOrNull() ?: 0.0)
}
