package com.evvanex.app.data.fieldsurvey

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Entity representing a complete field survey with metadata.
 */
@Entity(tableName = "field_surveys")
data class FieldSurvey(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    /** Stable UUID identifying this survey. */
    val localId: String = UUID.randomUUID().toString(),

    /** Khasra / parcel number this survey captures. */
    val khasraNumber: String = "",

    /** Optional user name; falls back to [khasraNumber] or [GeoUtils.surveyCode]. */
    val name: String? = null,

    /** [FieldSurveyMode] name */
    val surveyMode: String = FieldSurveyMode.CONTINUOUS.name,

    val startedAt: Long = System.currentTimeMillis(),

    val endedAt: Long? = null,

    /** Seconds between GPS samples */
    val intervalSeconds: Int = 1,

    val pointCount: Int = 0,

    /** Sum of straight-line segments between consecutive points */
    val pathDistanceMeters: Double = 0.0,

    /** First-to-last point distance */
    val straightDistanceMeters: Double = 0.0,

    /** Area of the enclosed boundary */
    val enclosedAreaSquareMeters: Double? = null,

    /** Overlap with the parcel polygon */
    val parcelOverlapSquareMeters: Double? = null,

    /** [FieldSurveyStatus] name */
    val status: String = FieldSurveyStatus.IN_PROGRESS.name,

    val syncedServerId: Int? = null,

    val villageId: String? = null,

    val projectId: String? = null,

    /** When the track was synced; null while it is not. */
    val trackSyncedAt: Long? = null
) {
    /**
     * Any stored string that is not a current FieldSurveyMode name reads as CONTINUOUS instead of
     * throwing.
     */
    fun getMode(): FieldSurveyMode = runCatching {
        FieldSurveyMode.valueOf(surveyMode)
    }.getOrDefault(FieldSurveyMode.CONTINUOUS)

    /**
     * An unrecognised status string reads as IN_PROGRESS, so such a row may be picked up as the
     * open survey.
     */
    fun getSurveyStatus(): FieldSurveyStatus = runCatching {
        FieldSurveyStatus.valueOf(status)
    }.getOrDefault(FieldSurveyStatus.IN_PROGRESS)

    /**
     * Null until a boundary area has been stored; 10,000 m² gives 1.0 ha.
     */
    val totalAreaHa: Double?
        get() = enclosedAreaSquareMeters?.let { GeoUtils.squareMetersToHectares(it) }

    val acquiredAreaHa: Double?
        get() = parcelOverlapSquareMeters?.let { GeoUtils.squareMetersToHectares(it) }

    /**
     * Names or khasra numbers made only of whitespace are skipped. An unsaved survey still has id
     * 0 when it falls through to surveyCode.
     */
    val displayName: String
        get() = when {
            !name.isNullOrBlank() -> name
            khasraNumber.isNotBlank() -> khasraNumber
            else -> GeoUtils.surveyCode(id)
        }
}
