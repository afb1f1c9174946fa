/*
 * Handles survey create, read, update and delete over untyped maps, plus cloning and photo upload
 * or deletion.
 */
package com.evvanex.app.domain.repository

import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.model.SurveyPhoto

interface SurveyRepository {
    /**
     * The village, query and state filter are all optional.
     */
    suspend fun fetchSurveys(villageId: String?, query: String?, stateFilter: String?): List<SurveyListItem>
    suspend fun fetchSurvey(id: Int): Map<String, Any?>
    /**
     * The Result may hold a null id even on success, and cloneSurvey works the same way.
     */
    suspend fun createSurvey(payload: Map<String, Any?>): Result<Int?>
    suspend fun updateSurvey(id: Int, payload: Map<String, Any?>): Result<Unit>
    suspend fun deleteSurvey(id: Int): Result<Unit>
    suspend fun cloneSurvey(id: Int): Result<Int?>
    suspend fun uploadPhotos(surveyId: Int, photos: List<SurveyPhoto>): Result<Unit>
    suspend fun deletePhoto(photoId: Int): Result<Unit>
}
