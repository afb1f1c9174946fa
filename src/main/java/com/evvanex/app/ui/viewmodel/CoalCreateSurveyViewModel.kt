/*
 * Drives a form that records landowner, house owner and house measurement lines for one khasra,
 * then posts them to that survey's MB endpoint. load fills the screen names from preferences and
 * fetches the house detail types and the khasra list. selectKhasra first shows the chosen khasra's
 * landowner values, then overwrites them with any saved MB data. The on* handlers edit fields one
 * at a time, and submit sends a payload built from the state at call time. All of this shares one
 * state flow changed through update, and a khasra can be picked only from the list that load has
 * fetched.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.network.ApiClient
import com.evvanex.app.util.asDbId

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CoalCreateSurveyViewModel(
    private val preferences: AppPreferences,
) : ViewModel() {

    /**
     * The one source of screen state; every change goes through update, so concurrent handlers and
     * coroutines each apply their copy atomically.
     */
    private val _uiState = MutableStateFlow(CoalCreateSurveyUiState())
    val uiState: StateFlow<CoalCreateSurveyUiState> = _uiState.asStateFlow()

    /**
     * Repeated calls refetch both lists but leave the selected khasra and the typed fields as they
     * are.
     */
    fun load() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    departmentName = read("selected_department_name"),
                    projectName = read("selected_project_name"),
                    villageName = read("selected_village_name"),
                    submitError = null,
                )
            }
            // These IDs are read only as query filters for the khasra list; the names above are
            // for display.
            val projectId = read("selected_project_id").asDbId()
            val villageId = read("selected_village_id").asDbId()
            val departmentId = read("selected_department_id").asDbId()

            // Both fetches run one after the other and return an empty list on any failure, so
            // isLoading always returns to false and the screen shows empty choices instead of an
            // error.
            val details = fetchHouseDetails()
            val khasras = fetchKhasras(projectId, villageId, departmentId)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    houseDetails = details,
                    khasras = khasras,
                )
            }
        }
    }

    /**
     * Clearing the selection resets only the selection, the landowner id and the error; the
     * landowner and house fields typed so far stay in the state.
     */
    fun selectKhasra(surveyId: Int?) {
        if (surveyId == null) {
            _uiState.update {
                it.copy(
                    selectedKhasraId = null,
                    landownerId = null,
                    submitError = null,
                )
            }
            return
        }
        // An id that is not in the loaded khasra list changes nothing, so a stale pick made before
        // load finishes is ignored.
        val khasra = _uiState.value.khasras.firstOrNull { it.id == surveyId } ?: return
        _uiState.update {
            it.copy(
                selectedKhasraId = surveyId,
                landownerId = khasra.landownerId,
                landownerName = khasra.landownerName,
                landownerRakba = khasra.rakba,
                landownerCaste = khasra.caste,
                submitError = null,
            )
        }
        // Saved MB data is fetched after the khasra values are shown and then overwrites them. A
        // reply for a khasra that is no longer selected is dropped. If the fetch fails, the
        // selection is cleared with an error, so a submit can't overwrite the saved details with
        // a blank form.
        viewModelScope.launch {
            val mbData = fetchMb(surveyId)
            if (_uiState.value.selectedKhasraId != surveyId) return@launch
            if (mbData == null) {
                _uiState.update { it.copy(selectedKhasraId = null, submitError = "Could not load saved MB details") }
                return@launch
            }
            applyMbData(khasra, mbData)
        }
    }

    fun onLandownerAadhar(value: String) {
        // Non-digits are stripped and the result is cut to 12 digits, so a pasted "1234 5678 9012
        // 34" becomes "123456789012".
        _uiState.update { it.copy(landownerAadhar = value.filter(Char::isDigit).take(12)) }
    }

    fun onLandownerCaste(value: String) {
        _uiState.update { it.copy(landownerCaste = value) }
    }

    fun onLandownerDob(value: String) {
        _uiState.update { it.copy(landownerDob = value) }
    }

    fun onSameAsLandowner(checked: Boolean) {
        _uiState.update { it.copy(sameAsLandowner = checked) }
    }

    fun onHouseNumber(value: String) {
        _uiState.update { it.copy(houseNumber = value) }
    }

    fun onMohalla(value: String) {
        _uiState.update { it.copy(mohalla = value) }
    }

    fun onHouseOwnerName(value: String) {
        _uiState.update { it.copy(houseOwnerName = value) }
    }

    fun onHouseOwnerFather(value: String) {
        _uiState.update { it.copy(houseOwnerFather = value) }
    }

    fun onHouseOwnerRelation(value: String) {
        _uiState.update { it.copy(houseOwnerRelation = value) }
    }

    fun onHouseOwnerAadhar(value: String) {
        _uiState.update { it.copy(houseOwnerAadhar = value.filter(Char::isDigit).take(12)) }
    }

    fun onHouseOwnerCaste(value: String) {
        _uiState.update { it.copy(houseOwnerCaste = value) }
    }

    fun onHouseOwnerDob(value: String) {
        _uiState.update { it.copy(houseOwnerDob = value) }
    }

    fun onHouseOwnerPhone(value: String) {
        // Keeps at most the first 10 digits, so a pasted "+91 98765 43210" becomes "9198765432".
        _uiState.update { it.copy(houseOwnerPhone = value.filter(Char::isDigit).take(10)) }
    }

    fun addHouseLine() {
        _uiState.update { it.copy(houseLines = it.houseLines + CoalHouseLine()) }
    }

    /**
     * The form always keeps at least one line; removing the last one puts back a single blank
     * line.
     */
    fun removeHouseLine(localId: String) {
        _uiState.update { state ->
            val next = state.houseLines.filterNot { it.localId == localId }
            state.copy(houseLines = if (next.isEmpty()) listOf(CoalHouseLine()) else next)
        }
    }

    fun onLineDetail(localId: String, detailId: Int?) {
        // A null or unknown detailId finds no detail, so an auto rate becomes empty.
        val detail = _uiState.value.houseDetails.firstOrNull { it.id == detailId }
        updateLine(localId) {
            it.copy(
                detailId = detailId,
                // A rate typed in by hand is kept when the detail changes
                ratePerSqft = if (it.rateManual) it.ratePerSqft else detail?.ratePerSqft?.toPlain().orEmpty(),
            )
        }
    }

    /**
     * autoArea runs on the copy that already holds the new length, so the area is recomputed from
     * the new value and the current width.
     */
    fun onLineLength(localId: String, value: String) {
        updateLine(localId) { line ->
            autoArea(line.copy(lengthFt = value))
        }
    }

    fun onLineWidth(localId: String, value: String) {
        updateLine(localId) { line ->
            autoArea(line.copy(widthFt = value))
        }
    }

    fun onLineArea(localId: String, value: String) {
        // Blanking the area clears the manual flag, so the next length or width edit fills it in
        // again; a non-blank value locks it against autoArea.
        updateLine(localId) { it.copy(areaSqft = value, areaManual = value.isNotBlank()) }
    }

    fun onLineRate(localId: String, value: String) {
        // Once set by hand, the rate stays fixed when the detail changes until the line is
        // removed.
        updateLine(localId) { it.copy(ratePerSqft = value, rateManual = true) }
    }

    fun submit(onSaved: () -> Unit) {
        // The payload uses this snapshot, so edits made after the tap but before the request is
        // built are not sent.
        val state = _uiState.value
        val surveyId = state.selectedKhasraId
        if (surveyId == null) {
            _uiState.update { it.copy(submitError = "Select a khasra imported from Form 6.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, submitError = null) }
            // Network errors and the exception thrown for a non-2xx reply both end in onFailure
            // below, so isSubmitting is cleared on every path.
            val payload = buildSubmitPayload(state, surveyId)
            val result = runCatching {
                val url = ApiClient.apiUrl(ApiEndpoints.coalSurveyMb(surveyId))
                val response = ApiClient.api.postByUrl(url, payload)
                if (!response.isSuccessful) {
                    val errorBody = response.errorBody()?.string()
                    // The server's own message is preferred; without one the text carries the HTTP
                    // code, e.g. "Could not save MB details (422)".
                    val message = ApiClient.readErrorMessage(errorBody)
                        ?: "Could not save MB details (${response.code()})"
                    throw IllegalStateException(message)
                }
            }
            result.onSuccess {
                _uiState.update { it.copy(isSubmitting = false) }
                // Called only after a 2xx reply and after isSubmitting is cleared.
                onSaved()
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        submitError = error.message ?: "Could not save MB details",
                    )
                }
            }
        }
    }

    fun clearSubmitError() {
        _uiState.update { it.copy(submitError = null) }
    }

    /**
     * An empty map, when nothing has been saved yet, keeps the khasra's name, rakba, caste and
     * landowner id, and blanks the other fields.
     */
    private fun applyMbData(khasra: CoalKhasraOption, data: Map<String, Any?>) {
        val landowner = (data["landowner"] as? Map<*, *>)?.stringMap() ?: emptyMap()
        val houseOwner = (data["house_owner"] as? Map<*, *>)?.stringMap() ?: emptyMap()
        // Saved lines are marked manual, so later edits to length, width or detail do not
        // overwrite the saved area and rate.
        val houseLines = (data["house_lines"] as? List<*>)?.mapNotNull { item ->
            val map = (item as? Map<*, *>)?.stringMap() ?: return@mapNotNull null
            CoalHouseLine(
                detailId = map["detail_id"].asDbId()?.toIntOrNull(),
                lengthFt = map["length_ft"].toPlainOrEmpty(),
                widthFt = map["width_ft"].toPlainOrEmpty(),
                areaSqft = map["area_sqft"].toPlainOrEmpty(),
                ratePerSqft = map["rate_per_sqft"].toPlainOrEmpty(),
                areaManual = true,
                rateManual = true,
            )
        }.orEmpty()

        // Anything other than an explicit false counts as the same person
        val sameAsLandowner = when (val raw = houseOwner["same_as_landowner"]) {
            is Boolean -> raw
            else -> raw?.toString() != "false"
        }

        _uiState.update {
            it.copy(
                landownerId = landowner["id"].asDbId()?.toIntOrNull() ?: khasra.landownerId,
                landownerName = landowner.str("name").ifBlank { khasra.landownerName },
                landownerRakba = landowner.str("rakba").ifBlank { khasra.rakba },
                landownerAadhar = landowner.str("aadhar_number"),
                landownerCaste = landowner.str("caste").ifBlank { khasra.caste },
                landownerDob = landowner.str("dob"),
                sameAsLandowner = sameAsLandowner,
                houseNumber = houseOwner.str("house_number"),
                mohalla = houseOwner.str("mohalla"),
                houseOwnerName = houseOwner.str("name"),
                houseOwnerFather = houseOwner.str("father_name"),
                houseOwnerRelation = houseOwner.str("relation"),
                houseOwnerAadhar = houseOwner.str("aadhar_number").ifBlank { landowner.str("aadhar_number") },
                houseOwnerCaste = houseOwner.str("caste").ifBlank { landowner.str("caste") },
                houseOwnerDob = houseOwner.str("dob").ifBlank { landowner.str("dob") },
                houseOwnerPhone = houseOwner.str("phone"),
                houseLines = houseLines.ifEmpty { listOf(CoalHouseLine()) },
            )
        }
    }

    /**
     * Text fields are trimmed, and a sameAsLandowner of true sets both relation fields to "SELF"
     * and leaves out the house owner's name and father's name.
     */
    private fun buildSubmitPayload(state: CoalCreateSurveyUiState, surveyId: Int): Map<String, Any?> {
        val sameAsLandowner = state.sameAsLandowner
        return mapOf(
            "survey_id" to surveyId,
            "landowner_id" to (state.landownerId ?: 0),
            "landowner" to mapOf(
                "caste" to state.landownerCaste.trim(),
                "aadhar_number" to state.landownerAadhar.trim(),
                "dob" to state.landownerDob.trim(),
                "is_landowner" to true,
                "is_houseowner" to sameAsLandowner,
                "house_number" to state.houseNumber.trim(),
                "mohalla" to state.mohalla.trim(),
                "relation_house_land" to if (sameAsLandowner) "SELF" else state.houseOwnerRelation.trim(),
            ),
            "house_owner" to buildMap {
                put("same_as_landowner", sameAsLandowner)
                put("house_number", state.houseNumber.trim())
                put("mohalla", state.mohalla.trim())
                put("aadhar_number", state.houseOwnerAadhar.trim())
                put("caste", state.houseOwnerCaste.trim())
                put("dob", state.houseOwnerDob.trim())
                put("phone", state.houseOwnerPhone.trim())
                put("relation", if (sameAsLandowner) "SELF" else state.houseOwnerRelation.trim())
                if (!sameAsLandowner) {
                    put("name", state.houseOwnerName.trim())
                    put("father_name", state.houseOwnerFather.trim())
                }
            },
            // Lines without a selected detail are not sent
            "house_lines" to state.houseLines.mapNotNull { line ->
                val detailId = line.detailId ?: return@mapNotNull null
                // Numbers that do not parse are sent as 0.0, so a line with a detail but an empty
                // length still posts a row.
                mapOf(
                    "detail_id" to detailId,
                    "length_ft" to (line.lengthFt.toDoubleOrNull() ?: 0.0),
                    "width_ft" to (line.widthFt.toDoubleOrNull() ?: 0.0),
                    "area_sqft" to (line.areaSqft.toDoubleOrNull() ?: 0.0),
                    "rate_per_sqft" to (line.ratePerSqft.toDoubleOrNull() ?: 0.0),
                )
            },
        )
    }

    private suspend fun fetchHouseDetails(): List<CoalHouseDetail> {
        val response = runCatching {
            ApiClient.api.getByUrl(ApiClient.apiUrl("evvanex/coal/house-details"))
        }.getOrNull() ?: return emptyList()
        if (!response.isSuccessful) return emptyList()
        // Rows without a usable id are dropped; an empty display name falls back to the name, and
        // a missing rate reads as 0.0.
        return ApiClient.parseDataList(response.body()).mapNotNull { row ->
            CoalHouseDetail(
                id = row["id"].asDbId()?.toIntOrNull() ?: return@mapNotNull null,
                name = row.str("name"),
                displayName = row.str("display_name").ifBlank { row.str("name") },
                ratePerSqft = row["rate_per_sqft"].asDouble(),
            )
        }
    }

    private suspend fun fetchKhasras(
        projectId: String?,
        villageId: String?,
        departmentId: String?,
    ): List<CoalKhasraOption> {
        // Only non-blank selections are sent as filters
        val query = buildList {
            if (!projectId.isNullOrBlank()) add("project_id=$projectId")
            if (!villageId.isNullOrBlank()) add("village_id=$villageId")
            if (!departmentId.isNullOrBlank()) add("department_id=$departmentId")
        }
        // With only a project ID of "5" the path is "evvanex/coal/khasras?project_id=5"; with no
        // filters there is no query at all.
        val path = "evvanex/coal/khasras" + if (query.isEmpty()) "" else "?${query.joinToString("&")}"
        val response = runCatching {
            ApiClient.api.getByUrl(ApiClient.apiUrl(path))
        }.getOrNull() ?: return emptyList()
        if (!response.isSuccessful) return emptyList()
        // Rows without a usable id are dropped, so they can never be selected.
        return ApiClient.parseDataList(response.body()).mapNotNull { row ->
            CoalKhasraOption(
                id = row["id"].asDbId()?.toIntOrNull() ?: return@mapNotNull null,
                khasraNumber = row.str("khasra_number"),
                villageName = row.str("village_name"),
                landownerId = row["landowner_id"].asDbId()?.toIntOrNull(),
                landownerName = row.str("landowner_name"),
                landownerFather = row.str("landowner_father"),
                rakba = row.str("rakba"),
                caste = row.str("caste"),
                totalArea = row["total_area"].asDouble(),
                acquiredArea = row["acquired_area"].asDouble(),
            )
        }
    }

    /**
     * Errors and non-2xx replies give null, which callers tell apart from an empty map ("nothing
     * saved yet").
     */
    private suspend fun fetchMb(surveyId: Int): Map<String, Any?>? {
        val response = runCatching {
            ApiClient.api.getByUrl(ApiClient.apiUrl(ApiEndpoints.coalSurveyMb(surveyId)))
        }.getOrNull() ?: return null
        if (!response.isSuccessful) return null
        return ApiClient.parseDataMap(response.body())
    }

    /**
     * An unknown localId leaves every line unchanged.
     */
    private fun updateLine(localId: String, transform: (CoalHouseLine) -> CoalHouseLine) {
        _uiState.update { state ->
            state.copy(
                houseLines = state.houseLines.map { line ->
                    if (line.localId == localId) transform(line) else line
                },
            )
        }
    }

    private fun autoArea(line: CoalHouseLine): CoalHouseLine {
        // A manual area is never replaced, and missing, non-numeric, zero or negative sizes keep
        // the old area.
        if (line.areaManual) return line
        val length = line.lengthFt.toDoubleOrNull() ?: return line
        val width = line.widthFt.toDoubleOrNull() ?: return line
        if (length <= 0 || width <= 0) return line
        // Rounded to two decimal places
        val area = kotlin.math.round(length * width * 100.0) / 100.0
        return line.copy(areaSqft = area.toPlain())
    }

    /**
     * A missing preference reads as an empty string.
     */
    private suspend fun read(key: String): String = preferences.getString(key).orEmpty()
}

/**
 * Keys become their toString text, so a null key becomes "null"; if two keys share a text form,
 * the later entry wins.
 */
internal fun Map<*, *>.stringMap(): Map<String, Any?> =
    entries.associate { it.key.toString() to it.value }

/**
 * Blank values and the literal text "null" both read as an empty string.
 */
internal fun Map<String, Any?>.str(key: String): String =
    this[key]?.toString()?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()

/**
 * A numeric string such as "12.5" gives 12.5; null and non-numeric text give 0.0.
 */
internal fun Any?.asDouble(): Double = when (this) {
    is Number -> toDouble()
    else -> toString().toDoubleOrNull() ?: 0.0
}

/** Numeric values are shown as "1" rather than "1.00" when whole; other text is passed through. */
internal fun Any?.toPlainOrEmpty(): String = when (this) {
    // Null gives an empty field, not the text "null".
    null -> ""
    is Number -> toDouble().toPlain()
    else -> {
        val d = toString().toDoubleOrNull()
        // Numeric text is reformatted, so "7.500" becomes "7.50" and "4.0" becomes "4"; other text
        // is kept as it is.
        if (d != null) d.toPlain() else toString().takeIf { it != "null" }.orEmpty()
    }
}

internal fun Double.toPlain(): String =
    if (this == toLong().toDouble()) toLong().toString() else String.format(java.util.Locale.US, "%.2f", this)
