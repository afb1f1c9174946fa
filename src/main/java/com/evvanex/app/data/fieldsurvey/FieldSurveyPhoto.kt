/*
 * Room entity for one photo linked to a field survey, holding the image's local path plus an
 * optional location fix, capture time and caption.
 */
package com.evvanex.app.data.fieldsurvey

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a FieldSurvey row cascades to its photo rows, and the fieldSurveyId index backs lookups
 * by survey.
 */
@Entity(
    tableName = "field_survey_photo",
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
data class FieldSurveyPhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fieldSurveyId: Long,
    /** Local path to the photo image file. */
    val localPath: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val capturedAt: Long = System.currentTimeMillis(),
    /** Optional caption for the photo. */
    val note: String? = null
)
