package com.evvanex.app.data.fieldsurvey

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * GPS fix recorded during a Field Survey, tagged with [segmentIndex] so the recording can be
 * split into numbered segments.
 */
@Entity(
    tableName = "field_survey_point",
    foreignKeys = [
        ForeignKey(
            entity = FieldSurvey::class,
            parentColumns = ["id"],
            childColumns = ["fieldSurveyId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("fieldSurveyId")]
)
/**
 * Points are removed along with their FieldSurvey through the cascading foreign key.
 */
data class FieldSurveyPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fieldSurveyId: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val timestamp: Long,
    /** Zero-based index of the segment this point belongs to. */
    val segmentIndex: Int = 0
)
