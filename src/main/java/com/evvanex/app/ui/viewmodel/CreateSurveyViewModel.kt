/*
 * Backs the survey wizard by holding one CreateSurveyUiState in a StateFlow and replacing it with
 * copies as the user edits fields. load must run first: it sets the location that validation,
 * landowner creation and the payload read, and it fills the lists the pickers show. A raw survey
 * map from the repository passes through applySource, which turns loosely typed values into domain
 * models. Structure edits feed back into the house, shed, well, tubewell and pond answers. submit
 * validates a snapshot and builds an API payload, then updates, creates, or queues a create in the
 * outbox; after an online save it attaches structures and uploads photos not yet on the server.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.OutboxSyncService
import com.evvanex.app.data.repository.toPayload
import com.evvanex.app.domain.model.AwardStructure
import com.evvanex.app.domain.model.ConstructionType
import com.evvanex.app.domain.model.HouseType
import com.evvanex.app.domain.model.IrrigationType
import com.evvanex.app.domain.model.LandType
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.LandownerDraft
import com.evvanex.app.domain.model.StructureType
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.model.SurveyType
import com.evvanex.app.domain.model.TreeLine
import com.evvanex.app.domain.model.TreeMaster
import com.evvanex.app.domain.model.TreeStage
import com.evvanex.app.domain.model.WellType
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.util.asDbId
import com.evvanex.app.util.surveyPhotoLoadUrl
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The outbox sync service may be null, and both it and the connectivity check have defaults, so
 * the view model can be built from the repositories and preferences alone.
 *
 * Without an outbox service, or when isOnline reports true, creates always go straight to the
 * repository.
 */
class CreateSurveyViewModel(
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val masterDataRepository: MasterDataRepository,
    private val ownerRepository: OwnerRepository,
    private val outboxSyncService: OutboxSyncService? = null,
    // Connectivity check; assumes online unless told otherwise.
    private val isOnline: () -> Boolean = { true },
    private val dfccilImportedMode: Boolean = false,
) : ViewModel() {

    // Single source of truth for the screen; every handler replaces it through copy inside update,
    // so each change applies atomically against the latest value.
    private val _uiState = MutableStateFlow(CreateSurveyUiState())
    val uiState: StateFlow<CreateSurveyUiState> = _uiState.asStateFlow()

    // Reads the saved location and master data, then applies the survey to edit or clone when one is requested.
    fun load(cloneFromId: Int?, editSurveyId: Int?) {
        // Everything runs in one coroutine, so the steps happen in order: location first, then the
        // lists, then the source survey, with isLoading cleared last.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Each read returns an empty string when the key is unset, so a missing selection
            // shows up later as a blank id rather than null.
            val departmentId = read("selected_department_id")
            val departmentName = read("selected_department_name")
            val projectId = read("selected_project_id")
            val projectName = read("selected_project_name")
            val villageId = read("selected_village_id")
            val villageName = read("selected_village_name")
            val districtId = read("selected_district_id")
            val districtName = read("selected_district_name")
            val tehsilId = read("selected_tehsil_id")
            val tehsilName = read("selected_tehsil_name")
            val location = LocationContext(
                departmentId = departmentId,
                departmentName = departmentName,
                projectId = projectId,
                projectName = projectName,
                villageId = villageId,
                villageName = villageName,
                districtId = districtId,
                districtName = districtName,
                tehsilId = tehsilId,
                tehsilName = tehsilName
            )
            // The location is published before the network lists are fetched, so the screen can
            // show it while the remaining calls are pending.
            _uiState.update { it.copy(location = location, dfccilImportedMode = dfccilImportedMode) }
            // A blank village id becomes null, which the owner repository receives instead of an
            // empty string.
            val landownerVillageId = location.villageId.takeIf { it.isNotBlank() }
            // In imported mode land types and trees come from the DFCCIL endpoints, filtered by
            // the current location; those calls yield empty lists on any failure.
            val landTypes = if (dfccilImportedMode) {
                fetchDfccilLandTypes(location)
            } else {
                masterDataRepository.fetchLandTypes()
            }
            val trees = if (dfccilImportedMode) fetchDfccilTrees(location) else masterDataRepository.fetchTrees()
            val landowners = ownerRepository.fetchLandowners(landownerVillageId)
            // Khasra options exist only in imported mode; the normal form leaves the list empty.
            val dfccilKhasraOptions = if (dfccilImportedMode) fetchDfccilKhasras(location) else emptyList()
            // Outside imported mode, a land type that is still unset defaults to the first fetched
            // one; in imported mode it stays unset until a khasra or the user picks one.
            _uiState.update {
                it.copy(
                    landTypes = landTypes,
                    selectedLandTypeId = if (dfccilImportedMode) it.selectedLandTypeId else it.selectedLandTypeId ?: landTypes.firstOrNull()?.id,
                    availableLandowners = landowners,
                    trees = trees,
                    khasras = dfccilKhasraOptions
                )
            }
            // An edit id wins over a clone id, and ids of zero or below count as absent. Example:
            // editSurveyId = 0 and cloneFromId = 5 loads survey 5, but because editSurveyId is not
            // null it is applied as a non-clone with no editing id.
            val idToEdit = editSurveyId?.takeIf { it > 0 }
            val idToLoad = idToEdit ?: cloneFromId?.takeIf { it > 0 }
            if (idToLoad != null) {
                val src = surveyRepository.fetchSurvey(idToLoad)
                // An empty map is how a failed fetch appears here; the error text and mode flags
                // are still set so the screen knows what was attempted.
                if (src.isNotEmpty()) {
                    applySource(src, landowners, idToEdit, editSurveyId == null)
                } else {
                    _uiState.update {
                        it.copy(
                            submitError = if (editSurveyId != null) "Could not load survey to edit" else "Could not load survey to clone",
                            isCloneMode = editSurveyId == null,
                            editingSurveyId = editSurveyId
                        )
                    }
                }
            }
            // Reached whether or not a source survey was requested or loaded.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * Loads an imported khasra into the form. Passing null clears the current selection.
     * Only active in DFCCIL imported mode.
     */
    fun selectImportedKhasra(surveyId: Int?) {
        // Outside imported mode the call is ignored entirely.
        if (!dfccilImportedMode) {
            return
        }
        // Clearing also drops the editing id, so a later submit creates a new survey instead of
        // updating the previously chosen one.
        if (surveyId == null) {
            _uiState.update {
                it.copy(
                    khasra = "",
                    submitError = null,
                    editingSurveyId = null,
                    selectedKhasraId = null
                )
            }
            return
        }
        viewModelScope.launch {
            val source = surveyRepository.fetchSurvey(surveyId)
            if (source.isEmpty()) {
                _uiState.update { it.copy(submitError = "Could not load imported khasra") }
                return@launch
            }
            // The imported survey is applied as an edit of itself, not a clone, so its khasra, GPS
            // and photos are kept and submit will update this survey id.
            applySource(source, _uiState.value.availableLandowners, surveyId, false)
            // applySource has already set selectedKhasraId to this id; this step also clears any
            // earlier load error.
            _uiState.update {
                it.copy(
                    submitError = null,
                    selectedKhasraId = surveyId
                )
            }
        }
    }

    // Pure parsers for the loosely typed values in server survey maps; they do not throw and fall
    // back to "no" or an empty string.
    private companion object {
        /** Maps "1", "yes" and "true" (any case) to "yes"; everything else to "no". */
        fun yesNo(value: Any?): String =
            when (value?.toString()?.lowercase(Locale.ROOT)) {
                "1", "yes", "true" -> "yes"
                else -> "no"
            }

        /** Drops a trailing ".0" from whole numbers; blank or "null" becomes "". */
        fun numStr(value: Any?): String {
            // Example: 12.0 or "12.0" gives "12", "12.50" is returned as typed, and non-numeric
            // text such as "abc" is returned unchanged.
            val raw = value?.toString() ?: ""
            if (raw.isBlank() || raw == "null") {
                return ""
            }
            return raw.toDoubleOrNull()?.let {
                // The whole-number test compares against the value truncated to Long; fractional
                // values keep their original text rather than a reformatted one.
                if (it == it.toLong().toDouble()) it.toLong().toString() else raw
            } ?: raw
        }

        /** Formats a coordinate with up to 8 decimals; values near zero are treated as missing. */
        fun gpsStr(value: Any?): String {
            // Numbers and numeric strings are both accepted; anything else yields an empty string.
            val d = if (value is Number) value.toDouble() else value?.toString()?.toDoubleOrNull()
            if (d == null) {
                return ""
            }
            // A stored 0 or 0.0 therefore shows as an empty field, the same threshold buildPayload
            // uses when deciding whether to send coordinates.
            if (abs(d) < 0.0001) {
                return ""
            }
            // Example: 28.5 formats as "28.50000000" and trimming gives "28.5"; 77.0 becomes "77."
            // and then "77". Locale.ROOT keeps the decimal point a dot.
            return String.format(Locale.ROOT, "%.8f", d).trimEnd('0').trimEnd('.')
        }
    }

    /** Populate the wizard from a raw survey map; a clone starts without khasra, location and photos. */
    private fun applySource(
        src: Map<String, Any?>, allLandowners: List<Landowner>, editId: Int?, isReuse: Boolean,
    ) {
        // Enum values are matched case-insensitively against apiValue; a missing or unknown value
        // falls back to the default after the elvis operator rather than failing.
        val survey = SurveyType.entries.find { it.apiValue.equals(src["survey_type"]?.toString(), true) } ?: SurveyType.RURAL
        val irr = IrrigationType.entries.find { it.apiValue.equals(src["irrigation_type"]?.toString(), true) } ?: IrrigationType.UNIRRIGATED
        val house = HouseType.entries.find { it.apiValue.equals(src["house_type"]?.toString(), true) } ?: HouseType.PAKKA
        val well = WellType.entries.find { it.apiValue.equals(src["well_type"]?.toString(), true) } ?: WellType.PAKKA

        // Landowners arrive either as bare ids or as objects; unknown ids get a placeholder entry.
        val owners = (src["landowner_ids"] as? List<*>)?.mapNotNull { raw ->
            when (raw) {
                is Number -> {
                    // Example: id 7 that is not in the fetched list becomes Landowner(7,
                    // "Landowner 7"), so the selection survives even when the village list lacks
                    // that owner.
                    val id = raw.toInt()
                    allLandowners.find { it.id == id }
                        ?: Landowner(id = id, name = "Landowner $id")
                }
                is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    val m = raw as Map<String, Any?>
                    // Object entries without a numeric id are dropped; entries with a known id use
                    // the fetched landowner and ignore the map's own fields.
                    val id = (m["id"] as? Number)?.toInt() ?: return@mapNotNull null
                    allLandowners.find { it.id == id } ?: Landowner(
                        id = id,
                        name = (m["name"]?.toString().orEmpty()).ifBlank { "Landowner $id" },
                        fatherName = m["father_name"]?.toString(),
                        spouseName = m["spouse_name"]?.toString(),
                        address = m["owner_address"]?.toString(),
                    )
                }
                else -> null
            }
        } ?: emptyList()

        // Parse existing tree lines
        val treeLines = (src["tree_lines"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.mapNotNull { tl ->
            val stage = TreeStage.entries.find { it.apiValue.equals(tl["development_stage"]?.toString(), true) } ?: TreeStage.FULLY_DEVELOPED
            // Tree lines without a numeric tree_master_id are skipped; quantity defaults to 1 and
            // the stage to fully developed.
            val treeId = (tl["tree_master_id"] as? Number)?.toInt() ?: return@mapNotNull null
            // localId prefers the server client_uuid, then "tree-<id>", so photos parsed later
            // with the same uuid or id attach to this line.
            TreeLine(
                localId = serverLineLocalId("tree", tl["client_uuid"], tl["id"]),
                id = (tl["id"] as? Number)?.toInt(),
                treeMasterId = treeId,
                treeName = (tl["tree_name"]?.toString().orEmpty()).ifBlank { "Tree" },
                quantity = (tl["quantity"] as? Number)?.toInt() ?: 1,
                stage = stage,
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
                // A structure whose type is not recognised is dropped, while an unknown
                // construction type falls back to PUKKA.
                val constr = ConstructionType.entries.find { it.apiValue.equals(st["construction_type"]?.toString(), true) } ?: ConstructionType.PUKKA
                val count = (st["asset_count"] as? Number)?.toInt() ?: 1
                // Per-asset areas are normalised through numStr and blanks are removed, so a list
                // of only blanks counts as empty and falls through to the legacy branch.
                val serverUnitAreas = (st["unit_areas"] as? List<*>)
                    ?.map { area -> numStr(area) }
                    ?.filter { it.isNotBlank() }
                val legacyArea = numStr(st["area_sqm"])
                // Example: no unit_areas, asset_count 3 and area_sqm 12.0 on a type that uses area
                // gives ["12", "12", "12"]; an asset_count of 0 still yields one entry because of
                // coerceAtLeast(1).
                val unitAreas = when {
                    !serverUnitAreas.isNullOrEmpty() -> serverUnitAreas                 // saved per-asset areas (preferred)
                    type.usesArea && legacyArea.isNotBlank() ->
                        List(count.coerceAtLeast(1)) { legacyArea }                    // legacy: one area repeated per asset
                    else -> emptyList<String>()
                }
                AwardStructure(
                    localId = serverLineLocalId("structure", st["client_uuid"], st["id"]),
                    id = (st["id"] as? Number)?.toInt(),
                    structureType = type,
                    constructionType = constr,
                    description = st["description"]?.toString() ?: "",
                    assetCount = count,
                    unitAreas = unitAreas,
                    marketRatePerSqm = numStr(st["market_rate_per_sqm"]),
                )
            }

        // crop_type is tried before crop_type_id. When neither yields an id, selectedLandTypeId
        // becomes null and replaces any default chosen in load; a found id is used as is, even if
        // it is absent from landTypes.
        val cropId = masterId(src["crop_type"]) ?: masterId(src["crop_type_id"])

        // A clone clears the khasra; the literal text "null" is treated as empty here, as it is
        // for the other text fields in this method.
        val khasraValue = if (isReuse) "" else (src["khasra_number"]?.toString() ?: "").let { if (it == "null") "" else it }
        val khataValue = (src["khata_no"]?.toString() ?: "").let { if (it == "null") "" else it }
        // Existing photos are kept only when the source is not being reused; a clone must capture
        // its own.
        val existingPhotos: List<SurveyPhoto> = if (isReuse) emptyList() else parseExistingPhotos(src)

        // The whole form is replaced in one update; fields not listed here, such as location and
        // the fetched lists, keep their current values.
        _uiState.update { curr ->
            curr.copy(
                surveyType = survey,
                khasra = if (isReuse) "" else khasraValue.ifBlank { khataValue },
                khataNo = khataValue,
                landAcquireYear = (src["land_acquire_year"]?.toString() ?: "").let { if (it == "null") "" else it },
                // A clone starts with fresh GPS; otherwise the stored location is kept.
                khasraLatitude = if (isReuse) "" else gpsStr(src["latitude"]),
                khasraLongitude = if (isReuse) "" else gpsStr(src["longitude"]),
                locationAccuracy = if (isReuse) "" else numStr(src["location_accuracy"]),
                locationTimestamp = if (isReuse) "" else (src["location_timestamp"]?.toString() ?: "").let { if (it == "null") "" else it },
                locationCaptureError = null,
                totalArea = numStr(src["total_area"]),
                acquiredArea = numStr(src["acquired_area"]),
                distanceFromRoad = numStr(src["distance_from_main_road"]),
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
                selectedLandowners = owners,
                treeLines = treeLines,
                structures = structures,
                photos = existingPhotos,
                remarks = (src["remarks"]?.toString() ?: "").let { if (it == "null") "" else it },
                isCloneMode = isReuse,
                editingSurveyId = editId,
                selectedKhasraId = editId ?: curr.selectedKhasraId,
            )
        }
    }

    // Example: 5 or 5.0 given as a Number gives "5", the string "5.0" gives "5", and blank text or
    // "null" gives null.
    private fun masterId(value: Any?): String? {
        if (value == null) return null

        // A numeric master id is used as its integer value; other values drop any decimal part.
        if (value is Number) return value.toInt().toString()
        return value.toString().substringBefore('.').takeIf { it.isNotBlank() && it != "null" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseExistingPhotos(src: Map<String, Any?>): List<SurveyPhoto> {
        // Photo entries are kept only when they are maps with a numeric id and a load URL from
        // surveyPhotoLoadUrl; other entries are skipped without an error.
        return (src["photos"] as? List<*>)?.mapNotNull { raw ->
            val photo = raw as? Map<String, Any?> ?: return@mapNotNull null
            val serverPhotoId = photo["id"]?.let { (it as? Number)?.toInt() } ?: return@mapNotNull null
            val imageUrl = surveyPhotoLoadUrl(photo) ?: return@mapNotNull null
            // Server photos get localId "server-<id>" and use the URL as both uri and remoteUrl;
            // tree and structure links go through serverLineLocalId, so they equal the localIds
            // assigned to the parsed lines.
            SurveyPhoto(
                localId = "server-$serverPhotoId",
                uri = imageUrl,
                serverPhotoId = serverPhotoId,
                remoteUrl = imageUrl,
                filename = photo["filename"]?.toString()?.takeIf { it.isNotBlank() && it != "null" }
                    ?: "photo_$serverPhotoId.jpg",
                latitude = photo["latitude"]?.toString()?.toDoubleOrNull(),
                longitude = photo["longitude"]?.toString()?.toDoubleOrNull(),
                treeLineLocalId = photo["tree_line_id"]?.let {
                    serverLineLocalId("tree", photo["tree_line_client_uuid"], it)
                },
                structureLocalId = photo["award_structure_id"]?.let {
                    serverLineLocalId("structure", photo["award_structure_client_uuid"], it)
                }
            )
        }.orEmpty()
    }

    private suspend fun read(key: String): String = preferences.getString(key).orEmpty()

    // Builds the request from the current location filters and maps each item to an option; items
    // whose id does not parse as an integer are dropped.
    private suspend fun fetchDfccilKhasras(context: LocationContext): List<DfccilKhasraOption> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/khasras${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = item["id"].asDbId()?.toIntOrNull() ?: return@mapNotNull null
            DfccilKhasraOption(
                id = id,
                khasraNumber = item.str("khasra_number"),
                villageName = item.str("village_name"),
                totalArea = item["total_area"].asDouble(),
                acquiredArea = item["acquired_area"].asDouble(),
                landownerCount = item["landowner_count"].asInt(),
                landownerNames = item.str("landowner_names"),
                cropTypeId = item["crop_type_id"].asDbId(),
                cropTypeName = item.str("crop_type_name"),
                state = item.str("state")
            )
        }
    }

    // Land type ids stay strings, unlike khasra and tree ids, which must parse as integers.
    private suspend fun fetchDfccilLandTypes(context: LocationContext): List<LandType> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/land-types${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = item["id"].asDbId() ?: return@mapNotNull null
            LandType(id = id, name = item.str("name"), code = item.str("code"))
        }
    }

    private suspend fun fetchDfccilTrees(context: LocationContext): List<TreeMaster> {
        val q = buildDfccilQuery(context)
        val path = "evvanex/dfccil/trees${if (q.isEmpty()) "" else "?$q"}"
        return dfccilGetList(path).mapNotNull { item ->
            val id = item["id"].asDbId()?.toIntOrNull() ?: return@mapNotNull null
            // The name falls back to tree_name when name is blank; fruit status comes from
            // isFruitTree at the end of the file.
            TreeMaster(
                id = id,
                name = item.str("name").ifBlank { item.str("tree_name") },
                isFruit = item.isFruitTree()
            )
        }
    }

    // Only non-blank filters are included, and their values are inserted as stored. Example:
    // project 3 and village 9 with the rest blank gives "project_id=3&village_id=9"; all blank
    // gives "", and the callers then omit the "?".
    private fun buildDfccilQuery(location: LocationContext): String {
        val params = buildList {
            if (location.projectId.isNotBlank()) add("project_id=${location.projectId}")
            if (location.villageId.isNotBlank()) add("village_id=${location.villageId}")
            if (location.departmentId.isNotBlank()) add("department_id=${location.departmentId}")
            if (location.districtId.isNotBlank()) add("district_id=${location.districtId}")
        }
        return params.joinToString("&")
    }

    // Any thrown exception or unsuccessful HTTP status becomes an empty list, so load continues
    // with empty pickers instead of failing.
    private suspend fun dfccilGetList(path: String): List<Map<String, Any?>> {
        val response = runCatching { ApiClient.api.getByUrl(ApiClient.apiUrl(path)) }.getOrNull()
            ?: return emptyList()
        if (!response.isSuccessful) return emptyList()
        return ApiClient.parseDataList(response.body())
    }

    fun onSurveyType(type: SurveyType) = _uiState.update { it.copy(surveyType = type) }

    // While creating a new survey the khata number follows the khasra number.
    fun onKhasra(value: String) = update("khasra") {
        // The "khasra" field error is cleared on every change through update.
        it.copy(
            khasra = value,
            khataNo = if (it.editingSurveyId == null) value else it.khataNo
        )
    }

    // Editing the khata number clears the same "khasra" error, since buildPayload falls back to
    // the khata number for khasra_number.
    fun onKhataNo(value: String) = update("khasra") { it.copy(khataNo = value) }

    fun onLandAcquireYear(value: String) = _uiState.update { it.copy(landAcquireYear = value) }

    fun onTotalArea(value: String) = update("totalArea") { it.copy(totalArea = value) }

    fun onAcquiredArea(value: String) {
        update("acquiredArea") { it.copy(acquiredArea = value) }
    }

    fun onDistance(value: String) {
        _uiState.update { it.copy(distanceFromRoad = value) }
    }

    // Typing a coordinate by hand clears any earlier capture error.
    fun onKhasraLatitude(value: String) {
        _uiState.update { it.copy(khasraLatitude = value, locationCaptureError = null) }
    }

    fun onKhasraLongitude(value: String) {
        _uiState.update { it.copy(khasraLongitude = value, locationCaptureError = null) }
    }

    // The given error replaces any previous one, and null clears it.
    fun setCapturingLocation(capturing: Boolean, error: String? = null) {
        _uiState.update { it.copy(isCapturingLocation = capturing, locationCaptureError = error) }
    }

    // Records a captured fix with 8-decimal coordinates, accuracy to one decimal (3.0f gives
    // "3.0", null gives "") and the device's local time as yyyy-MM-dd HH:mm:ss.
    fun setKhasraLocation(lat: Double, lng: Double, accuracy: Float?) {
        val ts = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())
        _uiState.update {
            it.copy(
                khasraLatitude = "%.8f".format(Locale.ROOT, lat),
                khasraLongitude = "%.8f".format(Locale.ROOT, lng),
                locationAccuracy = accuracy?.let { acc -> "%.1f".format(Locale.ROOT, acc) } ?: "",
                locationTimestamp = ts,
                isCapturingLocation = false,
                locationCaptureError = null
            )
        }
    }

    // Answering "no" clears the dependent area/count field.
    fun onHasTradedLand(value: String) {
        _uiState.update {
            it.copy(
                hasTradedLand = value,
                tradedLandArea = if (value == "no") "" else it.tradedLandArea
            )
        }
    }

    fun onTradedLandArea(value: String) {
        update("tradedArea") { it.copy(tradedLandArea = value) }
    }

    fun onLandType(id: String) {
        update("landType") { it.copy(selectedLandTypeId = id) }
    }

    fun onIrrigationType(type: IrrigationType) {
        update("irrigation") { it.copy(irrigationType = type) }
    }

    // Same rule as traded land: "no" clears the area, while the house type is left as is.
    fun onHasHouse(value: String) {
        _uiState.update {
            it.copy(
                hasHouse = value,
                houseArea = if (value == "no") "" else it.houseArea
            )
        }
    }

    fun onHouseType(type: HouseType) {
        _uiState.update { it.copy(houseType = type) }
    }

    fun onHouseArea(value: String) {
        _uiState.update { it.copy(houseArea = value) }
    }

    fun onHasShed(value: String) {
        _uiState.update {
            it.copy(
                hasShed = value,
                shedArea = if (value == "no") "" else it.shedArea
            )
        }
    }

    fun onShedArea(value: String) {
        _uiState.update { it.copy(shedArea = value) }
    }

    // Answering "no" clears the count but keeps the chosen well type.
    fun onHasWell(value: String) {
        _uiState.update {
            it.copy(
                hasWell = value,
                wellCount = if (value == "no") "" else it.wellCount
            )
        }
    }

    fun onWellType(type: WellType) {
        _uiState.update { it.copy(wellType = type) }
    }

    fun onWellCount(value: String) {
        _uiState.update { it.copy(wellCount = value) }
    }

    fun onHasTubewell(value: String) {
        _uiState.update {
            it.copy(
                hasTubewell = value,
                tubewellCount = if (value == "no") "" else it.tubewellCount
            )
        }
    }

    fun onTubewellCount(value: String) {
        _uiState.update { it.copy(tubewellCount = value) }
    }

    // A pond has no dependent field, so nothing else changes.
    fun onHasPond(value: String) {
        _uiState.update { it.copy(hasPond = value) }
    }

    fun onRemarks(value: String) {
        _uiState.update { it.copy(remarks = value) }
    }

    // Adds the landowner if not yet selected, otherwise removes it (matched by id).
    fun toggleLandowner(owner: Landowner) {
        // Example: with owners [1, 2] selected, toggling 2 leaves [1] and toggling 3 gives [1, 2,
        // 3]; either change clears the "landowners" error.
        update("landowners") { state ->
            val selected = state.selectedLandowners
            val updated = if (selected.any { it.id == owner.id }) {
                selected.filterNot { it.id == owner.id }
            } else {
                selected + owner
            }
            state.copy(selectedLandowners = updated)
        }
    }

    // The new owner is tied to the current village, district and tehsil ids; onDone receives null
    // on success or an error message, and it is called from the coroutine once the repository
    // returns.
    fun createLandowner(draft: LandownerDraft, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val location = _uiState.value.location
            ownerRepository.createLandowner(
                draft = draft,
                villageId = location.villageId,
                districtId = location.districtId,
                tehsilId = location.tehsilId
            ).onSuccess { landowner ->
                _uiState.update {
                    // The new owner is placed first, and distinctBy keeps the first entry for each
                    // id, so it replaces an older copy in the list; it is also selected, which
                    // satisfies the landowner check in validate.
                    it.copy(
                        availableLandowners = (listOf(landowner) + it.availableLandowners)
                            .distinctBy { owner -> owner.id },
                        selectedLandowners = it.selectedLandowners + landowner,
                        fieldErrors = (it.fieldErrors) - "landowners"
                    )
                }
                onDone(null)
            }.onFailure { error ->
                onDone(error.message ?: "Could not save landowner")
            }
        }
    }

    // New lines get a random localId and no server id; photos captured for them link through that
    // localId.
    fun addTreeLine(tree: TreeMaster, quantity: Int, stage: TreeStage, girthCm: String) {
        _uiState.update {
            it.copy(
                treeLines = it.treeLines + TreeLine(
                    localId = UUID.randomUUID().toString(),
                    treeMasterId = tree.id,
                    treeName = tree.name,
                    quantity = quantity,
                    stage = stage,
                    girthCm = girthCm
                )
            )
        }
    }

    fun removeTreeLine(localId: String) {
        _uiState.update { it.copy(treeLines = it.treeLines.filterNot { tree -> tree.localId == localId }) }
    }

    // Removing or saving structures re-derives the house, shed, well, tubewell and pond answers,
    // so after such changes those answers match the structure list.
    fun removeStructure(localId: String) {
        _uiState.update {
            val structures = it.structures.filterNot { structure -> structure.localId == localId }
            syncInfrastructureFromStructures(it.copy(structures = structures))
        }
    }

    // Replaces the whole list with the one passed in.
    fun saveStructures(structures: List<AwardStructure>) {
        _uiState.update { syncInfrastructureFromStructures(it.copy(structures = structures)) }
    }

    // Adding a photo also clears the last photo error.
    fun addPhoto(photo: SurveyPhoto) {
        _uiState.update { it.copy(photos = it.photos + photo, photoActionError = null) }
    }

    // Reads the current snapshot, so the returned list does not follow later photo changes.
    fun photosForTreeLine(localId: String): List<SurveyPhoto> =
        _uiState.value.photos.filter { it.treeLineLocalId == localId }

    fun photosForStructure(localId: String): List<SurveyPhoto> =
        _uiState.value.photos.filter { it.structureLocalId == localId }

    // Stores a copy of the photo that carries the tree line link; the photo object passed in is
    // not changed.
    fun captureTreeLinePhoto(treeLineLocalId: String, photo: SurveyPhoto) {
        addPhoto(photo.copy(treeLineLocalId = treeLineLocalId))
    }

    fun captureStructurePhoto(structureLocalId: String, photo: SurveyPhoto) {
        addPhoto(photo.copy(structureLocalId = structureLocalId))
    }

    fun removePhoto(localId: String) {
        // Unknown ids are ignored.
        val photo = _uiState.value.photos.firstOrNull { it.localId == localId } ?: return
        if (photo.isRemote) {
            // Remote photos leave the state only after the server has deleted them.
            val serverId = photo.serverPhotoId ?: return
            viewModelScope.launch {
                // On failure the photo stays listed and photoActionError carries the message.
                surveyRepository.deletePhoto(serverId)
                    .onSuccess {
                        _uiState.update { state ->
                            state.copy(photos = state.photos.filterNot { it.localId == localId }, photoActionError = null)
                        }
                    }
                    .onFailure { error ->
                        _uiState.update { state -> state.copy(photoActionError = error.message ?: "Could not delete photo") }
                    }
            }
            return
        }
        // Local photos: delete the file on a best-effort basis, then drop the entry.
        if (photo.absolutePath.isNotBlank()) {
            // The deletion result and any exception are ignored; the entry is removed either way.
            runCatching { File(photo.absolutePath).delete() }
        }
        _uiState.update { state ->
            state.copy(photos = state.photos.filterNot { it.localId == localId }, photoActionError = null)
        }
    }

    // onSaved runs only after a successful save or enqueue; on any validation or save failure the
    // screen stays with submitError set.
    fun submit(onSaved: () -> Unit) {
        // Validation and the payload both use this snapshot, so edits made while the save is
        // running are not sent.
        val state = _uiState.value
        val errors = validate(state)
        if (errors.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    fieldErrors = errors,
                    submitError = "Please fix ${errors.size} field(s) highlighted below"
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, submitError = null) }
            val payload = buildPayload(state).toMutableMap()
            val editId = state.editingSurveyId
            // Connectivity is sampled once per submit.
            val online = isOnline()

            // ── Offline queue (create only) ────────────────────────────────
            if (editId == null && !online && outboxSyncService != null) {
                // The queued create gets its own uuid in the payload, and only photos not already
                // on the server travel with it; khasra, village and total area are passed
                // separately alongside the payload.
                val surveyUuid = java.util.UUID.randomUUID().toString()
                payload["survey_uuid"] = surveyUuid
                val queued = runCatching {
                    outboxSyncService.enqueueCreateSurvey(
                        surveyUuid = surveyUuid,
                        apiPayload = payload,
                        photos = state.photos.filterNot { it.isRemote },
                        khasraNumber = state.khasra.trim(),
                        villageId = state.location.villageId,
                        villageName = state.location.villageName,
                        totalArea = state.totalArea.trim(),
                        actAsUserId = preferences.getString("act_as_user_id"),
                    )
                }
                // On success the screen moves on just as after an online save; on failure the
                // message stays on screen.
                queued.onSuccess {
                    _uiState.update { it.copy(isSubmitting = false) }
                    onSaved()
                }
                queued.onFailure { err ->
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            submitError = err.message ?: "Could not save offline",
                        )
                    }
                }
                return@launch
            }

            // Online creates also get a fresh survey_uuid; updates send none.
            if (editId == null) {
                payload["survey_uuid"] = java.util.UUID.randomUUID().toString()
            }
            // Updates map a successful result to the edit id, so both branches yield the survey id
            // that the follow-up steps use.
            val saveResult = if (editId != null) {
                surveyRepository.updateSurvey(editId, payload).map { editId }
            } else {
                surveyRepository.createSurvey(payload)
            }

            // Structures are attached first and local photos uploaded second, both before onSaved;
            // a null survey id skips both. The upload result is not inspected here.
            saveResult.onSuccess { surveyId ->
                persistStructures(surveyId, state)
                val newPhotos = state.photos.filterNot { it.isRemote }
                if (surveyId != null && newPhotos.isNotEmpty()) {
                    surveyRepository.uploadPhotos(surveyId, newPhotos)
                }
                _uiState.update { it.copy(isSubmitting = false) }
                onSaved()
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        submitError = err.message ?: "Submit failed"
                    )
                }
            }
        }
    }

    // Returns a map from field key to message. The keys match those cleared by the update helper,
    // except "village", which no handler here clears.
    private fun validate(state: CreateSurveyUiState): Map<String, String> {
        val errors = mutableMapOf<String, String>()

        if (state.location.villageId.isBlank()) {
            // A blank village id means no village was picked on Home.
            errors["village"] = "Select a village on the Home screen first"
        }

        // In DFCCIL imported mode the selected khasra id is required and the
        // typed `khasra` field may be left blank; other surveys require it.
        if (state.dfccilImportedMode && state.selectedKhasraId == null) {
            errors["khasra"] = "Select an imported khasra"
        } else if (state.khasra.isBlank()) {
            // Reached outside imported mode and also in imported mode once a khasra id is
            // selected, so in both cases a blank khasra text is reported here.
            errors["khasra"] = "Khasra number is required"
        }

        // Example: total "2.5" with acquired "3" gives "Cannot be greater than total area"; an
        // unparsable total skips that comparison and only flags the total.
        val total = state.totalArea.trim().toDoubleOrNull()
        if (state.totalArea.isBlank()) errors["totalArea"] = "Total area is required"
        else if (total == null) errors["totalArea"] = "Enter a valid number"

        val acquired = state.acquiredArea.trim().toDoubleOrNull()
        if (state.acquiredArea.isBlank()) errors["acquiredArea"] = "Acquired area is required"
        else if (acquired == null) errors["acquiredArea"] = "Enter a valid number"
        else if (total != null && acquired > total) errors["acquiredArea"] = "Cannot be greater than total area"

        // Traded area is checked only when the answer is "yes"; house, shed, well and tubewell
        // values are not validated.
        if (state.hasTradedLand == "yes") {
            val traded = state.tradedLandArea.trim().toDoubleOrNull()
            if (state.tradedLandArea.isBlank()) errors["tradedArea"] = "Area is required"
            else if (traded == null) errors["tradedArea"] = "Enter a valid number"
        }

        if (state.selectedLandTypeId == null) errors["landType"] = "Land type is required"
        if (state.selectedLandowners.isEmpty()) errors["landowners"] = "Select at least one landowner"

        return errors
    }

    // Builds the API map from a state snapshot: blank or non-numeric ids and numbers become null,
    // and dependent values are null whenever their yes/no answer is not "yes".
    private fun buildPayload(
        state: CreateSurveyUiState,
    ): Map<String, Any?> {
        val location = state.location
        return mutableMapOf<String, Any?>(
            "project_id" to location.projectId.toIntOrNull(),
            "village_id" to location.villageId.toIntOrNull(),
            "department_id" to location.departmentId.toIntOrNull(),
            "district_id" to location.districtId.toIntOrNull(),
            "tehsil_id" to location.tehsilId.toIntOrNull(),
            "survey_type" to state.surveyType.apiValue,
        ).also { payload ->
            location.districtName?.takeIf { it.isNotBlank() }?.let { payload["district_name"] = it }
            location.tehsilName?.takeIf { it.isNotBlank() }?.let { payload["tehsil_name"] = it }
            // khasra_number falls back to the khata number, matching how applySource fills khasra
            // from khata_no when loading.
            payload["khasra_number"] = state.khasra.trim().ifBlank { state.khataNo.trim() }
            state.khataNo.trim().takeIf { it.isNotBlank() }?.let { payload["khata_no"] = it }
            state.landAcquireYear.trim().takeIf { it.isNotBlank() }?.let { payload["land_acquire_year"] = it }
            payload["total_area"] = state.totalArea.trim().toDoubleOrNull()
            payload["acquired_area"] = state.acquiredArea.trim().toDoubleOrNull()
            payload["crop_type_id"] = state.selectedLandTypeId?.toIntOrNull()
            // Irrigation is sent only when the state reports it as applicable.
            payload["irrigation_type"] = if (state.irrigationApplicable) state.irrigationType.apiValue else null

            payload["has_house"] = state.hasHouse
            payload["house_type"] = if (state.hasHouse == "yes") state.houseType.apiValue else null
            payload["house_area"] = if (state.hasHouse == "yes") state.houseArea.trim().toDoubleOrNull() else null
            payload["has_shed"] = state.hasShed
            payload["shed_area"] = if (state.hasShed == "yes") state.shedArea.trim().toDoubleOrNull() else null
            payload["has_well"] = state.hasWell
            payload["well_type"] = if (state.hasWell == "yes") state.wellType.apiValue else null
            payload["well_count"] = if (state.hasWell == "yes") state.wellCount.trim().toIntOrNull() else null
            payload["has_tubewell"] = state.hasTubewell
            payload["tubewell_count"] = if (state.hasTubewell == "yes") state.tubewellCount.trim().toIntOrNull() else null

            payload["has_pond"] = state.hasPond
            payload["has_traded_land"] = state.hasTradedLand
            payload["traded_land_area"] =
                if (state.hasTradedLand == "yes") state.tradedLandArea.trim().toDoubleOrNull() else null
            payload["landowner_ids"] = state.selectedLandowners.map { it.id }
            // tree_lines is left out entirely when there are none, rather than sent as an empty
            // list.
            if (state.treeLines.isNotEmpty()) {
                payload["tree_lines"] = state.treeLines.map { tree ->
                    tree.toPayload()
                }
            }
            payload["remarks"] = state.remarks.trim()

            // Distance defaults to 0.0 when it is blank or invalid.
            payload["distance_from_main_road"] = state.distanceFromRoad.trim().toDoubleOrNull() ?: 0.0
            // Coordinates within 0.0001 of zero are left out, the same threshold gpsStr uses when
            // displaying them; accuracy and timestamp are added only when present.
            state.khasraLatitude.trim().toDoubleOrNull()?.takeIf { kotlin.math.abs(it) > 0.0001 }?.let { payload["latitude"] = it }
            state.khasraLongitude.trim().toDoubleOrNull()?.takeIf { kotlin.math.abs(it) > 0.0001 }?.let { payload["longitude"] = it }
            state.locationAccuracy.trim().toDoubleOrNull()?.let { payload["location_accuracy"] = it }
            state.locationTimestamp.trim().takeIf { it.isNotBlank() }?.let { payload["location_timestamp"] = it }

            // Every save marks the survey as submitted and dates it with today's local date in ISO
            // form.
            payload["state"] = "submitted"
            payload["survey_date"] = java.time.LocalDate.now().toString()
        }
    }

    private suspend fun persistStructures(
        surveyId: Int?,
        state: CreateSurveyUiState,
    ) {
        // Nothing is attached without a survey id; otherwise the full structure list from the
        // snapshot is sent, including lines that came from the server.
        if (surveyId == null) return
        ownerRepository.attachStructures(surveyId, state.structures)
    }

    fun clearSubmitError() {
        _uiState.update { it.copy(submitError = null) }
    }

    // Example: two well structures with asset counts 2 and 3 give hasWell "yes" and wellCount "5";
    // with no house structure, hasHouse becomes "no" and houseArea "", while houseType keeps its
    // previous value.
    private fun syncInfrastructureFromStructures(
        state: CreateSurveyUiState,
    ): CreateSurveyUiState {
        val structures = state.structures
        val houses = structures.filter { it.structureType == StructureType.HOUSE }
        val sheds = structures.filter { it.structureType == StructureType.SHED }
        val wells = structures.filter { it.structureType == StructureType.WELL }
        val tubewells = structures.filter { it.structureType == StructureType.TUBEWELL }
        val ponds = structures.filter { it.structureType == StructureType.POND }
        // Types and areas come only from the first structure of each kind; an area of zero or less
        // becomes empty, and toPlainArea formats the rest.
        return state.copy(
            hasHouse = if (houses.isNotEmpty()) "yes" else "no",
            houseType = houses.firstOrNull()?.constructionType?.toHouseType() ?: state.houseType,
            houseArea = houses.firstOrNull()?.totalAreaSqm?.takeIf { it > 0.0 }?.toPlainArea().orEmpty(),
            hasShed = if (sheds.isNotEmpty()) "yes" else "no",
            shedArea = sheds.firstOrNull()?.totalAreaSqm?.takeIf { it > 0.0 }?.toPlainArea().orEmpty(),
            hasWell = if (wells.isNotEmpty()) "yes" else "no",
            wellType = wells.firstOrNull()?.constructionType?.toWellType() ?: state.wellType,
            wellCount = if (wells.isNotEmpty()) wells.sumOf { it.assetCount }.toString() else "",
            hasTubewell = if (tubewells.isNotEmpty()) "yes" else "no",
            tubewellCount = if (tubewells.isNotEmpty()) tubewells.sumOf { it.assetCount }.toString() else "",
            hasPond = if (ponds.isNotEmpty()) "yes" else "no",
        )
    }

    // Every construction type other than PUKKA maps to KACCHA.
    private fun ConstructionType.toHouseType(): HouseType =
        when (this) {
            ConstructionType.PUKKA -> HouseType.PAKKA
            else -> HouseType.KACCHA
        }

    private fun ConstructionType.toWellType(): WellType =
        when (this) {
            ConstructionType.PUKKA -> WellType.PAKKA
            else -> WellType.KACCHA
        }

    // Applies transform and then removes clearError from fieldErrors in the same atomic update;
    // MutableStateFlow.update may run transform more than once under contention, so transform must
    // have no side effects.
    private fun update(
        clearError: String? = null,
        transform: (CreateSurveyUiState) -> CreateSurveyUiState,
    ) {
        _uiState.update { state ->
            val next = transform(state)
            if (clearError != null) {
                next.copy(fieldErrors = next.fieldErrors - clearError)
            } else {
                next
            }
        }
    }
}

// Deterministic local id for a server line that has no client_uuid.
// Falls back to a fresh uuid only when there is no id either.
private fun serverLineLocalId(prefix: String, clientUuid: Any?, id: Any?): String {
    (clientUuid?.toString()?.takeIf { it.isNotBlank() })?.let { return it }
    // Example: client_uuid "abc" gives "abc", no uuid with id 42 gives "tree-42", and neither
    // gives a random uuid, which differs on every load.
    val sid = (id as? Number)?.toInt()
    return if (sid != null) "$prefix-$sid" else UUID.randomUUID().toString()
}

/**
 * Example: 12.0 gives "12", 12.34567 gives "12.3457" and 12.5 gives "12.5"; Locale.US keeps a dot
 * as the separator.
 */
internal fun Double.toPlainArea(): String =
    if (this == toLong().toDouble()) toLong().toString() else "%.4f".format(Locale.US, this).trimEnd('0').trimEnd('.')

/**
 * Non-numbers are parsed from their text with decimals truncated; null or unparsable values give
 * 0. Example: "3.7" gives 3.
 */
private fun Any?.asInt(): Int = when (this) {
    is Number -> toInt()
    else -> toString().toDoubleOrNull()?.toInt() ?: 0
}

/**
 * An explicit is_fruit boolean decides; otherwise the first present of tree_type, category and
 * type is checked. Example: "Fruit" gives true, "Non-Fruit" gives false, and no such key gives
 * false.
 */
private fun Map<String, Any?>.isFruitTree(): Boolean {
    (this["is_fruit"] as? Boolean)?.let { return it }
    val kind = listOf("tree_type", "category", "type")
        .firstNotNullOfOrNull { this[it]?.toString() }
        ?.lowercase()
    return kind != null && kind.contains("fruit") && !kind.contains("non")
}
