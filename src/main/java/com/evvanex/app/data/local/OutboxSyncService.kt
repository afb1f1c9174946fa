/*
 * Keeps a local outbox of server writes so that survey creations and field-survey GPS tracks
 * queued offline are sent later. The enqueue methods upsert an OutboxEntry as "pending", refresh
 * pendingCount and signal changed. flushPending walks the pending entries one at a time under a
 * mutex and sends each by its kind to flushFieldSurveyOne or flushOne. Those move the entry to
 * "syncing" and then to "done", back to "pending" or to "failed" while counting retries; done rows
 * are then purged. start must be called once to load the count, backfill unsynced tracks and begin
 * watching for the device coming back online.
 */
package com.evvanex.app.data.local

import android.util.Log
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OutboxSyncService(
    internal val outboxDao: OutboxDao,
    private val preferences: AppPreferences,
    private val surveyRepository: SurveyRepository,
    private val networkMonitor: NetworkMonitor,
    private val fieldSurveyRepository: FieldSurveyRepository
) {
    companion object {
        private const val TAG = "OutboxSync"
        /**
         * A failure that brings an entry's retry count to this value marks it "failed" instead of
         * "pending": retries 3 becomes 4 and the entry stays pending, while retries 4 becomes 5
         * and it is marked failed.
         */
        private const val MAX_RETRIES = 5
    }

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use;
     * fields missing from stored JSON keep these defaults.
     */
    data class OutboxPhotoPayload(
        val localId: String = "",
        val absolutePath: String = "",
        val filename: String = "",
        val latitude: Double? = null,
        val longitude: Double? = null,
        val fileSize: Long = 0
    )

    /**
     * Stored as the entry's JSON. payloadJson is itself a JSON string nested inside it, so
     * flushOne decodes twice: once for the envelope and once for the API body. The khasra, village
     * and area fields let listPendingSurveys show drafts without reading the API body.
     */
    data class OutboxSurveyEnvelope(
        val surveyUuid: String = "",
        val payloadJson: String = "{}",
        val photos: List<OutboxPhotoPayload> = emptyList(),
        val actAsUserId: String? = null,
        val khasraNumber: String? = null,
        val villageId: String? = null,
        val villageName: String? = null,
        val totalArea: String? = null
    )

    /**
     * A read-only view for callers that joins the entry's status, error and retry count with
     * envelope metadata. photoCount is the number of queued local photos.
     */
    data class PendingSurveyDraft(
        val localId: String,
        val khasraNumber: String?,
        val villageId: String?,
        val villageName: String?,
        val totalArea: String?,
        val status: String,
        val lastError: String?,
        val retries: Int,
        val createdAt: Long,
        val photoCount: Int
    )

    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the scope or the
     * other coroutines running in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises flushPending, because the online watcher, flushNow, retry and
     * enqueueFieldSurveyTrack can all start a flush. It also protects the process-wide act-as
     * override that flushOne sets on ApiClient.
     */
    private val mutex = Mutex()
    private val gson = Gson()

    /**
     * Written only through refreshCount, which copies the DAO's pending count.
     */
    internal val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    private val _isFlushing = MutableStateFlow(false)
    val isFlushing: StateFlow<Boolean> = _isFlushing.asStateFlow()

    /**
     * Carries the number of entries still pending after a reconnect flush. With no replay, a
     * prompt emitted while nobody collects is lost.
     */
    internal val _syncPrompt = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val syncPrompt: SharedFlow<Int> = _syncPrompt.asSharedFlow()

    /** Emitted after a flush finishes or the outbox changes. */
    private val _changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Signals carry no data, so if a signal is dropped because tryEmit finds the buffer full, the
     * next signal stands in for it.
     */
    val changed: SharedFlow<Unit> = _changed.asSharedFlow()

    /**
     * Launches three independent coroutines whose order is not fixed. For example, the backfill
     * may enqueue tracks before or after the first count is loaded.
     */
    fun start() {
        scope.launch { refreshCount() }

        // Backfill: completed field surveys whose track was never uploaded.
        scope.launch { backfillUnsyncedFieldSurveyTracks() }

        scope.launch {
            // When the device comes back online, flush the outbox and prompt
            // the user if entries are still pending afterwards.
            networkMonitor.online
                .distinctUntilChanged()
                .filter { it }
                .collect {
                    // before is used only for the log line. The prompt uses the count that
                    // flushPending refreshes.
                    val before = outboxDao.pendingCount()
                    Log.d(TAG, "Back online — syncing outbox ($before pending)")
                    flushPending()
                    // If flushPending returned early because checkOnline reported offline, this is
                    // the last count refreshed before the flush.
                    val remaining = _pendingCount.value
                    if (remaining > 0) {
                        _syncPrompt.emit(remaining)
                    }
                }
        }
    }

    suspend fun refreshCount() {
        _pendingCount.value = outboxDao.pendingCount()
    }

    /**
     * Keeps only create_survey entries. An entry whose JSON cannot be parsed is skipped without
     * notice, because runCatching turns it into null and mapNotNull drops it.
     */
    suspend fun listPendingSurveys(): List<PendingSurveyDraft> =
        outboxDao.pending()
            .filter { it.kind == "create_survey" }
            .mapNotNull { entry ->
                runCatching {
                    val env = gson.fromJson(entry.payloadJson, OutboxSurveyEnvelope::class.java)
                    PendingSurveyDraft(
                        localId = entry.localId,
                        khasraNumber = env.khasraNumber,
                        villageId = env.villageId,
                        villageName = env.villageName,
                        totalArea = env.totalArea,
                        status = entry.status,
                        lastError = entry.lastError,
                        retries = entry.retries,
                        createdAt = entry.createdAt,
                        photoCount = env.photos.size
                    )
                }.getOrNull()
            }

    suspend fun enqueueCreateSurvey(
        surveyUuid: String,
        apiPayload: Map<String, Any?>,
        photos: List<SurveyPhoto>,
        khasraNumber: String?,
        villageId: String?,
        villageName: String?,
        totalArea: String?,
        actAsUserId: String?
    ) {
        // Photos flagged isRemote are left out, so only local files are carried in the envelope.
        val envelope = OutboxSurveyEnvelope(
            surveyUuid = surveyUuid,
            payloadJson = gson.toJson(apiPayload),
            photos = photos.filterNot { it.isRemote }.map {
                OutboxPhotoPayload(
                    localId = it.localId,
                    absolutePath = it.absolutePath,
                    filename = it.filename,
                    latitude = it.latitude,
                    longitude = it.longitude,
                    fileSize = it.fileSize
                )
            },
            actAsUserId = actAsUserId,
            khasraNumber = khasraNumber,
            villageId = villageId,
            villageName = villageName,
            totalArea = totalArea
        )
        // The entry is keyed by surveyUuid, so enqueuing the same survey again replaces its entry
        // with a new createdAt and status "pending".
        outboxDao.upsert(
            OutboxEntry(
                localId = surveyUuid,
                kind = "create_survey",
                payloadJson = gson.toJson(envelope),
                createdAt = System.currentTimeMillis(),
                status = "pending"
            )
        )
        // The count is refreshed before the signal, so listeners reacting to changed read the new
        // value.
        refreshCount()
        _changed.tryEmit(Unit)
    }

    /**
     * Fire-and-forget: returns at once, and the flush waits for the mutex on the service scope.
     */
    fun flushNow() {
        scope.launch { flushPending() }
    }

    /**
     * Resetting retries to 0 gives the entry a full MAX_RETRIES attempts again. The flush then
     * runs on the caller's coroutine and suspends until the mutex is free.
     */
    suspend fun retry(localId: String) {
        outboxDao.updateStatus(localId, "pending", retries = 0, lastError = null)
        refreshCount()
        flushPending()
    }

    /**
     * No server call is made. The entry is marked "done" so that purgeDone deletes it along with
     * any other done rows.
     */
    suspend fun discard(localId: String) {
        outboxDao.updateStatus(localId, "done", retries = 0, lastError = null)
        outboxDao.purgeDone()
        refreshCount()
        _changed.tryEmit(Unit)
    }

    /**
     * Entries are sent in the order pending() returns them. Each per-entry method records its own
     * failure on the entry, so one bad entry does not stop the rest of the pass.
     */
    internal suspend fun flushPending() {
        mutex.withLock {
            // This return leaves the inline withLock lambda and flushPending together; the lock is
            // released and the count is not refreshed.
            if (!networkMonitor.checkOnline()) return
            val pending = outboxDao.pending()
            if (pending.isEmpty()) {
                refreshCount()
                return
            }
            _isFlushing.value = true
            try {
                for (entry in pending) {
                    when (entry.kind) {
                        "field_survey" -> flushFieldSurveyOne(entry)
                        else -> flushOne(entry)
                    }
                }
                // Removes the entries marked done during this pass, along with any older done
                // rows.
                outboxDao.purgeDone()
                refreshCount()
                _changed.tryEmit(Unit)
            } finally {
                _isFlushing.value = false
                // Also cleared here, so no act-as override set during the pass outlives the flush,
                // even if an exception escapes.
                ApiClient.clearActAsOverride()
            }
        }
    }

    /**
     * Re-enqueue the GPS track for every completed field survey whose track
     * was never synced.
     */
    private suspend fun backfillUnsyncedFieldSurveyTracks() {
        // Each call may launch its own flush when online; the mutex makes those flushes run one
        // after another.
        fieldSurveyRepository.getUnsyncedCompletedTracks().forEach { survey ->
            enqueueFieldSurveyTrack(survey.id)
        }
    }

    /**
     * Queue a completed survey's GPS track for upload and attempt it immediately
     * if online. The entry is keyed by the survey's local id, so re-enqueueing
     * overwrites the existing entry.
     */
    suspend fun enqueueFieldSurveyTrack(fieldSurveyId: Long) {
        // Nothing is queued if the survey is missing, has no syncedServerId yet, or has no
        // recorded points.
        val survey = fieldSurveyRepository.getSurvey(fieldSurveyId) ?: return
        val surveyId = survey.syncedServerId ?: return
        val points = fieldSurveyRepository.getPoints(fieldSurveyId)
        if (points.isEmpty()) return

        // Keys starting with an underscore only locate the survey and are removed before sending.
        // The _local_field_survey_id key is read back after success.
        val payload = mapOf(
            // Locator fields (stripped before POSTing to Odoo):
            "_survey_id" to surveyId,
            "_local_field_survey_id" to fieldSurveyId,
            // Request body fields:
            "local_id" to survey.localId,
            "khasra_number" to survey.khasraNumber,
            "survey_mode" to survey.surveyMode,
            "started_at" to survey.startedAt,
            "ended_at" to survey.endedAt,
            "interval_seconds" to survey.intervalSeconds,
            "status" to survey.status,
            "path_distance_meters" to survey.pathDistanceMeters,
            "straight_distance_meters" to survey.straightDistanceMeters,
            "enclosed_area_square_meters" to survey.enclosedAreaSquareMeters,
            "parcel_overlap_square_meters" to survey.parcelOverlapSquareMeters,
            "points" to points.map {
                mapOf(
                    "lat" to it.latitude,
                    "lng" to it.longitude,
                    "alt" to it.altitude,
                    "accuracy" to it.accuracy,
                    "ts" to it.timestamp,
                    "segment_index" to it.segmentIndex
                )
            }
        )
        // The "field_survey_" prefix keeps this key apart from create_survey entries, which are
        // keyed by the bare survey UUID.
        outboxDao.upsert(
            OutboxEntry(
                localId = "field_survey_${survey.localId}",
                kind = "field_survey",
                payloadJson = gson.toJson(payload),
                createdAt = System.currentTimeMillis(),
                status = "pending"
            )
        )
        refreshCount()
        _changed.tryEmit(Unit)
        // The flush is launched, not awaited, so this method returns once the entry is stored.
        if (networkMonitor.checkOnline()) {
            scope.launch { flushPending() }
        }
    }

    private suspend fun flushFieldSurveyOne(entry: OutboxEntry) {
        val payload = runCatching {
            // Gson reads every JSON number into a Map<String, Any?> as a Double, hence the Number
            // casts below. For example, a stored _survey_id of 42 comes back as 42.0, and toInt
            // gives 42.
            gson.fromJson<Map<String, Any?>>(
                entry.payloadJson,
                object : TypeToken<Map<String, Any?>>() {}.type
            )
        }.getOrNull()

        val surveyId = (payload?.get("_survey_id") as? Number)?.toInt()
        // An unreadable payload or a missing survey id goes straight to "failed" whatever the
        // retry count, since resending cannot fix it.
        if (payload == null || surveyId == null) {
            outboxDao.updateStatus(
                entry.localId,
                "failed",
                retries = entry.retries + 1,
                lastError = "Corrupt field survey payload"
            )
            return
        }

        // Marks the entry in flight; the retry count is unchanged until the outcome is known.
        outboxDao.updateStatus(entry.localId, "syncing", retries = entry.retries, lastError = null)
        try {
            // Strip locator-only keys before POSTing — only the real
            // request fields are sent to Odoo.
            val body = payload
                .minus("_survey_id")
                .minus("_local_field_survey_id")
            val response = ApiClient.uploadFieldSurveyTrack(surveyId, body)
            if (response.isSuccessful) {
                // After the entry is marked done, the local survey is flagged as having its track
                // synced, if the locator id was present.
                outboxDao.markDone(entry.localId, surveyId)
                (payload["_local_field_survey_id"] as? Number)?.toLong()?.let {
                    fieldSurveyRepository.markTrackSynced(it)
                }
            } else {
                val nextRetries = entry.retries + 1
                val status = if (nextRetries >= MAX_RETRIES) {
                    "failed"
                } else {
                    "pending"
                }
                // lastError prefers the message ApiClient reads from the error body and falls back
                // to the status, such as "HTTP 500".
                outboxDao.updateStatus(
                    entry.localId,
                    status,
                    retries = nextRetries,
                    lastError = ApiClient.readErrorMessage(response.errorBody()?.string())
                        ?: "HTTP ${response.code()}"
                )
            }
        } catch (e: Exception) {
            val nextRetries = entry.retries + 1
            val status = if (nextRetries >= MAX_RETRIES) {
                "failed"
            } else {
                "pending"
            }
            outboxDao.updateStatus(entry.localId, status, retries = nextRetries, lastError = e.message)
            Log.w(TAG, "Field survey track flush error ${entry.localId}", e)
        }
    }

    private suspend fun flushOne(entry: OutboxEntry) {
        // A failure here counts one retry and marks the entry "failed" at once.
        val envelope = runCatching {
            gson.fromJson(entry.payloadJson, OutboxSurveyEnvelope::class.java)
        }.getOrNull()
        if (envelope == null) {
            outboxDao.updateStatus(
                entry.localId,
                "failed",
                retries = entry.retries + 1,
                lastError = "Corrupt outbox payload"
            )
            return
        }

        outboxDao.updateStatus(entry.localId, "syncing", retries = entry.retries, lastError = null)
        // Set before any network call so that createSurvey and uploadPhotos run under
        // envelope.actAsUserId. The finally below clears it on every path, including the early
        // return.
        ApiClient.setActAsOverride(envelope.actAsUserId)
        try {
            // Unlike a corrupt envelope, a failure while parsing this inner body is caught below
            // and counted as an ordinary retry.
            val rawPayload = gson.fromJson<Map<String, Any?>>(
                envelope.payloadJson,
                object : TypeToken<Map<String, Any?>>() {}.type
            ).toMutableMap()
            // JSON ints come back as Double — normalize IDs
            for (key in listOf(
                "project_id", "village_id", "department_id", "district_id",
                "tehsil_id", "crop_type_id", "well_count", "tubewell_count"
            )) {
                val v = rawPayload[key]
                // A Double from Gson is narrowed to Int, so 12.0 is sent as 12.
                if (v is Number) rawPayload[key] = v.toInt()
            }
            (rawPayload["landowner_ids"] as? List<*>)?.let { list ->
                rawPayload["landowner_ids"] = list.mapNotNull { (it as? Number)?.toInt() }
            }
            // Always set from the envelope, replacing any survey_uuid already present in the
            // stored body.
            rawPayload["survey_uuid"] = envelope.surveyUuid

            val createResult = surveyRepository.createSurvey(rawPayload)
            // A failed create counts one retry. The return still runs the finally, which clears
            // the override.
            createResult.exceptionOrNull()?.let { err ->
                val nextRetries = entry.retries + 1
                val status = if (nextRetries >= MAX_RETRIES) "failed" else "pending"
                outboxDao.updateStatus(entry.localId, status, retries = nextRetries, lastError = err.message)
                Log.w(TAG, "Outbox create failed ${entry.localId}: ${err.message}")
                return
            }

            // A successful create can still return null. Photos are then skipped, and the entry is
            // marked done with a null id.
            val surveyId = createResult.getOrNull()
            // Photos are uploaded only when the create call returned an ID. A photo upload error
            // keeps the entry queued; its retry sends the same survey_uuid, which the server
            // answers with the survey already created, and uploads the photos again.
            if (surveyId != null && envelope.photos.isNotEmpty()) {
                val photos = envelope.photos.map {
                    // A blank stored localId gets a fresh random UUID, so such a photo has a
                    // different id on each attempt.
                    SurveyPhoto(
                        localId = it.localId.ifBlank { UUID.randomUUID().toString() },
                        uri = it.absolutePath,
                        absolutePath = it.absolutePath,
                        filename = it.filename,
                        latitude = it.latitude,
                        longitude = it.longitude,
                        fileSize = it.fileSize
                    )
                }
                val photoResult = surveyRepository.uploadPhotos(surveyId, photos)
                photoResult.exceptionOrNull()?.let { err ->
                    Log.w(TAG, "Outbox photos failed for $surveyId: ${err.message}")
                    // The catch below counts the retry and keeps the entry queued.
                    throw err
                }
            }

            // Reached only after the create succeeded and any photo upload did not fail.
            outboxDao.markDone(entry.localId, surveyId)
        } catch (e: Exception) {
            // As in the other paths, the fifth counted failure marks the entry "failed"; earlier
            // failures leave it "pending" for the next flush.
            val nextRetries = entry.retries + 1
            val status = if (nextRetries >= MAX_RETRIES) "failed" else "pending"
            outboxDao.updateStatus(entry.localId, status, retries = nextRetries, lastError = e.message)
            Log.w(TAG, "Outbox flush error ${entry.localId}", e)
        } finally {
            ApiClient.clearActAsOverride()
        }
    }
}
