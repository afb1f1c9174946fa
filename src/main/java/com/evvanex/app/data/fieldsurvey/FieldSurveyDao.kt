/*
 * Room data access for the field_surveys table and for the point and photo rows that reference a
 * survey through fieldSurveyId. Survey lists come back newest-first as Flows that re-emit when the
 * table changes, while suspend lookups return one row or null. Points and photos are read per
 * survey id, and each has a Flow form and a one-shot form over the same query. Status filters
 * compare against the stored enum name, so callers pass values like
 * FieldSurveyStatus.IN_PROGRESS.name.
 */
package com.evvanex.app.data.fieldsurvey

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FieldSurveyDao {
    /**
     * Returns the generated row id; pass id = 0 so Room assigns one.
     */
    @Insert
    suspend fun insertSurvey(survey: FieldSurvey): Long

    @Update
    suspend fun updateSurvey(survey: FieldSurvey)

    @Query("SELECT * FROM field_surveys ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<FieldSurvey>>

    @Query("SELECT * FROM field_surveys WHERE status = :status ORDER BY startedAt DESC")
    fun observeByStatus(status: String): Flow<List<FieldSurvey>>

    @Query("SELECT * FROM field_surveys WHERE id = :id")
    suspend fun getSurvey(id: Long): FieldSurvey?

    @Query("SELECT * FROM field_surveys WHERE khasraNumber = :khasra ORDER BY startedAt DESC LIMIT 1")
    suspend fun getLatestByKhasra(khasra: String): FieldSurvey?

    @Query("SELECT * FROM field_surveys WHERE syncedServerId = :odooId")
    suspend fun getByOdooSurveyId(odooId: Int): FieldSurvey?

    @Query("SELECT * FROM field_surveys WHERE localId = :localId")
    suspend fun getByLocalId(localId: String): FieldSurvey?

    @Query("SELECT * FROM field_surveys WHERE status = 'IN_PROGRESS' LIMIT 1")
    suspend fun getOpenSurvey(): FieldSurvey?

    @Insert
    suspend fun insertPoint(point: FieldSurveyPoint): Long

    @Query("SELECT * FROM field_survey_point WHERE fieldSurveyId = :surveyId ORDER BY id ASC")
    fun observePoints(surveyId: Long): Flow<List<FieldSurveyPoint>>

    @Query("SELECT * FROM field_survey_point WHERE fieldSurveyId = :surveyId ORDER BY id ASC")
    suspend fun getPoints(surveyId: Long): List<FieldSurveyPoint>

    @Query("SELECT COUNT(*) FROM field_survey_point WHERE fieldSurveyId = :surveyId")
    suspend fun countPoints(surveyId: Long): Int

    /**
     * COALESCE turns the NULL MAX of a survey with no points into 0, so 0 is returned both for an
     * empty survey and for one whose points all sit in segment 0.
     */
    @Query("SELECT COALESCE(MAX(segmentIndex), 0) FROM field_survey_point WHERE fieldSurveyId = :surveyId")
    suspend fun getMaxSegmentIndex(surveyId: Long): Int

    @Query("DELETE FROM field_surveys WHERE id = :id")
    suspend fun deleteSurvey(id: Long)

    @Insert
    suspend fun insertPhoto(photo: FieldSurveyPhoto): Long

    @Query("SELECT * FROM field_survey_photo WHERE fieldSurveyId = :surveyId ORDER BY capturedAt ASC")
    fun observePhotos(surveyId: Long): Flow<List<FieldSurveyPhoto>>

    @Query("SELECT * FROM field_survey_photo WHERE fieldSurveyId = :surveyId ORDER BY capturedAt ASC")
    suspend fun getPhotos(surveyId: Long): List<FieldSurveyPhoto>

    @Query("DELETE FROM field_survey_photo WHERE id = :photoId")
    suspend fun deletePhoto(photoId: Long)

    /** Completed tracks not yet synced. */
    @Query(
        """
        SELECT * FROM field_surveys
        WHERE status = 'COMPLETED'
          AND trackSyncedAt IS NULL
        ORDER BY startedAt ASC
        """
    )
    /**
     * Oldest first; a survey stays in this list until its row is updated with a non-null
     * trackSyncedAt, so callers must store that after each successful sync.
     */
    suspend fun getUnsyncedCompletedTracks(): List<FieldSurvey>
}
