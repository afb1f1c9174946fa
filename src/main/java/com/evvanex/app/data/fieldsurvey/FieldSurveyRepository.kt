/*
 * Stores field surveys with their GPS points and photos through one DAO, and derives distance,
 * area and status from the stored points. After a write, the survey is read back and its summary
 * fields are rewritten. Adding a point or pausing refreshes the point count and path distance.
 * Completing also computes straight-line distance, enclosed area and parcel overlap, and stamps
 * the end time and status. Khasra numbers are trimmed before storage and lookup, and a blank one
 * makes start, rename and completion fail.
 */
package com.evvanex.app.data.fieldsurvey

import kotlinx.coroutines.flow.Flow

class FieldSurveyRepository(
    private val dao: FieldSurveyDao,
) {

    fun observeAll(): Flow<List<FieldSurvey>> = dao.observeAll()

    /**
     * The status is matched by the enum's name string, so stored status text must equal
     * COMPLETED.name exactly.
     */
    fun observeCompleted(): Flow<List<FieldSurvey>> =
        dao.observeByStatus(FieldSurveyStatus.COMPLETED.name)

    fun observePoints(surveyId: Long): Flow<List<FieldSurveyPoint>> =
        dao.observePoints(surveyId)

    suspend fun getOpenSurvey(): FieldSurvey? = dao.getOpenSurvey()

    suspend fun getSurvey(id: Long): FieldSurvey? = dao.getSurvey(id)

    suspend fun getByLocalId(localId: String): FieldSurvey? = dao.getByLocalId(localId)

    suspend fun getPoints(surveyId: Long): List<FieldSurveyPoint> = dao.getPoints(surveyId)

    fun observePhotos(surveyId: Long): Flow<List<FieldSurveyPhoto>> =
        dao.observePhotos(surveyId)

    suspend fun getPhotos(surveyId: Long): List<FieldSurveyPhoto> = dao.getPhotos(surveyId)

    suspend fun addPhoto(
        surveyId: Long,
        localPath: String,
        latitude: Double? = null,
        longitude: Double? = null,
        accuracy: Float? = null,
        note: String? = null,
    ): Long = dao.insertPhoto(
        FieldSurveyPhoto(
            fieldSurveyId = surveyId,
            localPath = localPath,
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracy,
            note = note,
        ),
    )

    suspend fun deletePhoto(photoId: Long) {
        dao.deletePhoto(photoId)
    }

    suspend fun countPoints(surveyId: Long): Int = dao.countPoints(surveyId)

    suspend fun getMaxSegmentIndex(surveyId: Long): Int = dao.getMaxSegmentIndex(surveyId)

    suspend fun getByOdooSurveyId(odooId: Int): FieldSurvey? =
        dao.getByOdooSurveyId(odooId)

    /**
     * Trimming here matches the trimmed values that startSurvey and updateKhasra store.
     */
    suspend fun getLatestByKhasra(khasra: String): FieldSurvey? =
        dao.getLatestByKhasra(khasra.trim())

    suspend fun getUnsyncedCompletedTracks(): List<FieldSurvey> =
        dao.getUnsyncedCompletedTracks()

    /**
     * The linked server id wins when it finds a row; otherwise the latest khasra match is used.
     * For example, id 42 with no local row and khasra " 12/3 " falls through to a lookup of
     * "12/3", while a blank khasra returns null.
     */
    suspend fun findForOdooSurvey(odooSurveyId: Int?, khasra: String): FieldSurvey? {
        if (odooSurveyId != null) {
            getByOdooSurveyId(odooSurveyId)?.let { return it }
        }
        val k = khasra.trim()
        if (k.isEmpty()) return null
        return getLatestByKhasra(k)
    }

    suspend fun startSurvey(
        khasraNumber: String,
        villageId: String? = null,
        projectId: String? = null,
        intervalSeconds: Int = 1,
        mode: FieldSurveyMode = FieldSurveyMode.CONTINUOUS,
        odooSurveyId: Int? = null,
    ): Long {
        val k = khasraNumber.trim()
        // The require throws IllegalArgumentException before anything is inserted.
        require(k.isNotEmpty()) { "Khasra number is required" }
        // An interval below 1 is clamped, so 0 or -5 are stored as 1. Status is written as the
        // literal "IN_PROGRESS" rather than through the status enum.
        return dao.insertSurvey(
            FieldSurvey(
                khasraNumber = k,
                villageId = villageId,
                projectId = projectId,
                surveyMode = mode.name,
                intervalSeconds = intervalSeconds.coerceAtLeast(1),
                status = "IN_PROGRESS",
                syncedServerId = odooSurveyId,
            ),
        )
    }

    suspend fun updateKhasra(surveyId: Long, khasraNumber: String) {
        // An unknown survey id returns before the khasra is checked, so a blank khasra for a
        // missing survey throws nothing.
        val survey = dao.getSurvey(surveyId) ?: return
        val k = khasraNumber.trim()
        require(k.isNotEmpty()) { "Khasra number is required" }
        dao.updateSurvey(survey.copy(khasraNumber = k))
    }

    suspend fun addPoint(
        surveyId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double? = null,
        accuracy: Float? = null,
        segmentIndex: Int = 0,
        timestamp: Long = System.currentTimeMillis(),
    ): Long {
        val point = FieldSurveyPoint(
            fieldSurveyId = surveyId,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            accuracy = accuracy,
            timestamp = timestamp,
            segmentIndex = segmentIndex,
        )
        // The insert must come first so that refreshLiveStats counts the new point and includes it
        // in the path distance.
        val id = dao.insertPoint(point)
        refreshLiveStats(surveyId)
        return id
    }

    /**
     * Pausing does not change the status; it only brings the point count and path distance up to
     * date.
     */
    suspend fun pauseSurvey(surveyId: Long) {
        refreshLiveStats(surveyId)
    }

    suspend fun completeSurvey(
        surveyId: Long,
        parcelOverlay: ParcelOverlay? = null,
    ): FieldSurvey? {
        val survey = dao.getSurvey(surveyId) ?: return null
        require(survey.khasraNumber.isNotBlank()) { "Khasra number is required before save" }

        // Distances follow the order the DAO returns points in.
        val points = dao.getPoints(surveyId)
        val coords = points.map { it.latitude to it.longitude }
        val pathMeters = GeoUtils.pathDistanceMeters(coords)
        // Straight distance runs from the first point to the last; with fewer than two points it
        // is 0.0.
        val straightMeters = if (coords.size >= 2) {
            GeoUtils.distanceMeters(
                coords.first().first,
                coords.first().second,
                coords.last().first,
                coords.last().second,
            )
        } else 0.0

        val area = computeAreaSummary(points, parcelOverlay, survey.getMode())
        // Only a found enclosed area makes the survey COMPLETED; a parcel overlap alone still
        // leaves it INCOMPLETE.
        val status = if (area.enclosedAreaSquareMeters != null) {
            FieldSurveyStatus.COMPLETED.name
        } else {
            FieldSurveyStatus.INCOMPLETE.name
        }

        // These values come from the full point list and replace whatever the live refreshes
        // wrote.
        val updated = survey.copy(
            endedAt = System.currentTimeMillis(),
            status = status,
            pathDistanceMeters = pathMeters,
            straightDistanceMeters = straightMeters,
            enclosedAreaSquareMeters = area.enclosedAreaSquareMeters,
            parcelOverlapSquareMeters = area.parcelOverlapSquareMeters,
            pointCount = points.size,
        )
        dao.updateSurvey(updated)
        return updated
    }

    suspend fun deleteSurvey(id: Long) {
        dao.deleteSurvey(id)
    }

    /**
     * Only the sync time is set; an unknown id does nothing.
     */
    suspend fun markTrackSynced(surveyId: Long) {
        val survey = dao.getSurvey(surveyId) ?: return
        dao.updateSurvey(
            survey.copy(trackSyncedAt = System.currentTimeMillis()),
        )
    }

    data class AreaSummary(
        val enclosedAreaSquareMeters: Double?,
        val parcelOverlapSquareMeters: Double?,
    )

    /**
     * Nothing is written here, so callers can preview the area before completing.
     */
    fun computeAreaSummary(
        points: List<FieldSurveyPoint>,
        parcelOverlay: ParcelOverlay?,
        mode: FieldSurveyMode = FieldSurveyMode.CONTINUOUS,
    ): AreaSummary {
        if (points.isEmpty()) {
            return AreaSummary(null, null)
        }

        // Continuous tracks fall back to segment geometry when the whole track gives no area.
        val enclosed = ParcelIntersection.enclosedSurveyAreaSquareMeters(points)
            ?: when (mode) {
                FieldSurveyMode.CONTINUOUS -> {
                    val segClosure = SegmentGeometry.detectPerimeterClosure(points)
                    if (segClosure != null) {
                        segClosure.areaSquareMeters
                    } else {
                        SegmentGeometry.enclosedAreaSquareMeters(points.filter { it.segmentIndex == 0 })
                    }
                }
                FieldSurveyMode.EDGE -> null
            }

        /**
         * Overlap is computed even when the enclosed area is null.
         */
        val overlap = ParcelIntersection.parcelOverlapAreaSquareMeters(points, parcelOverlay)

        return AreaSummary(
            enclosedAreaSquareMeters = enclosed,
            parcelOverlapSquareMeters = overlap,
        )
    }

    /**
     * The whole point list is reloaded on every call, so each added point costs more as the track
     * grows.
     */
    private suspend fun refreshLiveStats(surveyId: Long) {
        val survey = dao.getSurvey(surveyId) ?: return
        val points = dao.getPoints(surveyId)
        val coords = points.map { it.latitude to it.longitude }
        dao.updateSurvey(
            survey.copy(
                pointCount = points.size,
                pathDistanceMeters = GeoUtils.pathDistanceMeters(coords),
            ),
        )
    }
}
