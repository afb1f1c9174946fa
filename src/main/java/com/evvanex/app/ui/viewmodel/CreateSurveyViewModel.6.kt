package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.evvanex.app.domain.model.HouseType
import com.evvanex.app.domain.model.IrrigationType
import com.evvanex.app.domain.model.Landowner
import com.evvanex.app.domain.model.WellType
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CreateSurveyViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(CreateSurveyUiState())

    /**
     * This and some other setters go through a keyed update helper, while the rest call
     * _uiState.update directly.
     */
    fun onAcquiredArea(value: String) {
        update("acquiredArea") { it.copy(acquiredArea = value) }
    }

    fun onDistance(value: String) {
        _uiState.update { it.copy(distance = value) }
    }

    fun onKhasraLatitude(value: String) {
        // Any manual coordinate edit clears a pending location error.
        _uiState.update { it.copy(khasraLatitude = value, locationError = null) }
    }

    fun onKhasraLongitude(value: String) {
        _uiState.update { it.copy(khasraLongitude = value, locationError = null) }
    }

    fun setCapturingLocation(capturing: Boolean, error: String? = null) {
        // Passing capturing=false without an error also wipes any earlier error.
        _uiState.update { it.copy(isCapturingLocation = capturing, locationError = error) }
    }

    fun setKhasraLocation(lat: Double, lng: Double, accuracy: Float?) {
        // The timestamp uses the device's local time zone and clock at capture, not the time the
        // fix was taken.
        val ts = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())
        _uiState.update {
            // Coordinates are rendered to 8 decimal places, e.g. 21.25 becomes "21.25000000"; a
            // null accuracy is stored as an empty string rather than omitted.
            it.copy(
                khasraLatitude = "%.8f".format(lat),
                khasraLongitude = "%.8f".format(lng),
                khasraAccuracy = accuracy?.let { acc -> "%.1f".format(acc) } ?: "",
                khasraTimestamp = ts,
                isCapturingLocation = false,
                locationError = null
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
        update("landType") { it.copy(landType = id) }
    }

    fun onIrrigationType(type: IrrigationType) {
        update("irrigation") { it.copy(irrigationType = type) }
    }

    /**
     * Only the exact string "no" clears houseArea; any other value keeps it.
     */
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

    /**
     * Unlike the other yes/no answers, this has no dependent field to clear.
     */
    fun onHasPond(value: String) {
        _uiState.update { it.copy(hasPond = value) }
    }

    fun onRemarks(value: String) {
        _uiState.update { it.copy(remarks = value) }
    }

    // Adds the landowner if not yet selected, otherwise removes it (matched by id).
    fun toggleLandowner(owner: Landowner) {
        update("landowners") { state ->
            val selected = state.selectedLandowners
            // Selection identity is the id, not object equality, so a Landowner with the same id
            // but different fields still toggles the existing entry off.
            val updated = if (selected.any { it.id == owner.id }) {
                selected.filterNot { it.id == owner.id }
            } else {
                // Appending keeps selection order; duplicates by id cannot arise because the
                // branch above removes any match first.
                selected + owner
            }
            state.copy(selectedLandowners = updated)
        }
    }
}
