package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.ConstructionType
import com.evvanex.app.domain.model.HouseType
import com.evvanex.app.domain.model.IrrigationType
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.StructureType
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.model.SurveyType
import com.evvanex.app.domain.model.TreeLine
import com.evvanex.app.domain.model.TreeStage
import com.evvanex.app.domain.model.WellType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CreateSurveyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    /** Populate the wizard from a raw survey map; a clone starts without khasra, location and photos. */
    private fun applySource(
        src: Map<String, Any?>, allLandowners: List<Landowner>, editId: Int?, isReuse: Boolean,
    ) {
        // Enum values are matched case-insensitively on their API value; a missing or unknown
        // value falls back to the listed default.
        val survey = SurveyType.entries.find { it.apiValue.equals(src["survey_type"]?.toString(), true) } ?: SurveyType.RURAL
        val irr = IrrigationType.entries.find { it.apiValue.equals(src["irrigation_type"]?.toString(), true) } ?: IrrigationType.UNIRRIGATED
        val house = HouseType.entries.find { it.apiValue.equals(src["house_type"]?.toString(), true) } ?: HouseType.PAKKA
        val well = WellType.entries.find { it.apiValue.equals(src["well_type"]?.toString(), true) } ?: WellType.PAKKA

        // Landowners arrive either as bare ids or as objects; unknown ids get a placeholder entry.
        val owners = (src["landowner_ids"] as? List<*>)?.mapNotNull { raw ->
            when (raw) {
                is Number -> {
                    val id = raw.toInt()
                    // A known landowner from the full list is preferred over the data in the
                    // source map.
                    allLandowners.find { it.id == id }
                        ?: Landowner(id = id, name = "Landowner $id")
                }
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = raw as Map<String, Any?>
                    // An object entry without a numeric id cannot be matched or shown, so it is
                    // skipped.
                    val id = (m["id"] as? Number)?.toInt() ?: return@mapNotNull null
                    allLandowners.find { it.id == id } ?: Landowner(
                        id = id,
                        name = (m["name"]?.toString().orEmpty()).ifBlank { "Landowner $id" },
                        fatherName = m["father_name"]?.toString(),
                        spouseName = m["spouse_name"]?.toString(),
                        owner_address = m["owner_address"]?.toString(),
                    )
                }
                else -> null
            }
        } ?: emptyList()

        // Parse existing tree lines
        val treeLines = (src["tree_lines"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.mapNotNull { tl ->
            val dev = TreeStage.entries.find { it.apiValue.equals(tl["development_stage"]?.toString(), true) } ?: TreeStage.FULLY_DEVELOPED
            // A tree line without a numeric tree_master_id is dropped entirely rather than kept
            // with a default.
            val treeId = (tl["tree_master_id"] as? Number)?.toInt() ?: return@mapNotNull null
            TreeLine(
                localId = serverLineLocalId("tree", tl["client_uuid"], tl["id"]),
                serverId = (tl["id"] as? Number)?.toInt(),
                treeMasterId = treeId,
                treeName = (tl["tree_name"]?.toString().orEmpty()).ifBlank { "Tree" },
                quantity = (tl["quantity"] as? Number)?.toInt() ?: 1,
                developmentStage = dev,
                girthCm = numStr(tl["girth_cm"]),
            )
        } ?: emptyList()

        // Parse existing structures. The list may come under any of these keys; the first list found is used.
        val structures = (listOf("award_structures", "award_structure_ids", "structures").asSequence()
            .mapNotNull { key -> src[key] as? List<*> }
            .firstOrNull() ?: emptyList<Any?>())
            .filterIsInstance<Map<*, *>>()
            .mapNotNull { st ->
                val type = StructureType.entries.find { it.apiValue.equals(st["structure_type"]?.toString(), true) } ?: return@mapNotNull null
                val constr = ConstructionType.entries.find { it.apiValue.equals(st["construction_type"]?.toString(), true) } ?: ConstructionType.PUKKA
                val count = (st["asset_count"] as? Number)?.toInt() ?: 1
                val serverUnitAreas = (st["unit_areas"] as? List<*>)
                    ?.map { v -> numStr(v) }
                    ?.filter { it.isNotBlank() }
                val legacyArea = numStr(st["area_sqm"])
                val unit = when {
                    // Saved per-asset areas win over area_sqm; blank entries are dropped first, so
                    // a list of only blanks falls through to the legacy area.
                    !serverUnitAreas.isNullOrEmpty() -> serverUnitAreas                 // saved per-asset areas (preferred)
                    // Legacy records hold one area for all assets; it is repeated once per asset,
                    // at least once, so asset_count 3 with area_sqm 12.5 gives three entries of
                    // 12.5.
                    type.usesArea && legacyArea.isNotBlank() ->
                        List(count.coerceAtLeast(1)) { legacyArea }                    // legacy: one area repeated per asset
                    else -> emptyList<String>()
                }
                AwardStructure(
                    localId = serverLineLocalId("structure", st["client_uuid"], st["id"]),
                    serverId = (st["id"] as? Number)?.toInt(),
                    structureType = type,
                    constructionType = constr,
                    description = st["description"]?.toString() ?: "",
                    assetCount = count,
                    unitAreas = unit,
                    marketRatePerSqm = numStr(st["market_rate_per_sqm"]),
                )
            }

        // crop_type is tried first and crop_type_id only when crop_type gives no usable id.
        val cropId = masterId(src["crop_type"]) ?: masterId(src["crop_type_id"])

        // A clone never carries the khasra number over; the literal string "null" is treated as
        // empty so a serialized null does not show up as text.
        val khasraValue = if (isReuse) "" else (src["khasra_number"]?.toString() ?: "").let { if (it == "null") "" else it }
        val khataValue = (src["khata_no"]?.toString() ?: "").let { if (it == "null") "" else it }
        // Existing photos belong to the source record, so a clone starts with none.
        val existingPhotos: List<SurveyPhoto> = if (isReuse) emptyList() else parseExistingPhotos(src)

        // All fields are set in one update so observers never see a half-filled wizard state.
        _uiState.update { curr ->
            curr.copy(
                surveyType = survey,
                khasraNumber = khasraValue.ifBlank { khataValue },
                khataNo = khataValue,
                landAcquireYear = (src["land_acquire_year"]?.toString() ?: "").let { if (it == "null") "" else it },
                // A clone starts with fresh GPS; otherwise the stored location is kept.
                latitude = if (isReuse) "" else gpsStr(src["latitude"]),
                longitude = if (isReuse) "" else gpsStr(src["longitude"]),
                locationAccuracy = if (isReuse) "" else numStr(src["location_accuracy"]),
                locationTimestamp = if (isReuse) "" else (src["location_timestamp"]?.toString() ?: "").let { if (it == "null") "" else it },
                locationError = null,
                totalArea = numStr(src["total_area"]),
                acquiredArea = numStr(src["acquired_area"]),
                distanceFromMainRoad = numStr(src["distance_from_main_road"]),
                hasTradedLand = yesNo(src["has_traded_land"]),
                tradedLandArea = numStr(src["traded_land_area"]),
                selectedLandTypeId = cropId?.let { id ->
                    curr.landTypes.firstOrNull { it.id == id }?.id ?: id
                },
                irrigationType = irr,
                hasHouse = yesNo(src["has_house"]),
                houseType = house,
                houseArea = numStr(src["house_area"]),
                hasShed = yesNo(src["has_shed"]),
                shedArea = numStr(src["shed_area"]),
                hasWell = yesNo(src["has_well"]),
                wellType = well,
                wellCount = numStr(src["well_count"]),
                hasTubewell = yesNo(src["has_tubewell"]),
                tubewellCount = numStr(src["tubewell_count"]),
                hasPond = yesNo(src["has_pond"]),
                selectedLandownerIds = owners,
                treeLines = treeLines,
                derivedStructures = structures,
                existingPhotos = existingPhotos,
                remarks = (src["remarks"]?.toString() ?: "").let { if (it == "null") "" else it },
                isReuseMode = isReuse,
                editingServerId = editId,
                selectedKhasraId = editId ?: curr.selectedKhasraId,
            )
        }
    }

    private fun masterId(v: Any?): String? {
        if (v == null) return null

        // A numeric master id is used as its integer value; other values drop any decimal part.
        if (v is Number) return v.toInt().toString()
        // Non-numeric ids keep only the text before the first dot, so "7.0" becomes "7"; blank or
        // "null" text yields no id.
        return v.toString().substringBefore('.').takeIf { it.isNotBlank() && it != "null" }
    }
}
