package com.evvanex.app.data.local

import android.util.Log
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Background, best-effort refresh of the offline cache.
 *
 * Runs a full prefetch when:
 *  - the device reports being online after [start],
 *  - [prefetchNow] is called.
 *
 * Designed to be safe to call repeatedly:
 *  - Runs are serialized via [mutex];
 *  - Each run captures a [generation] counter (bumped by [prefetchNow]) and bails
 *    if it has been superseded during fetches, so a stale run cannot overwrite
 *    a newer one.
 */
class PrefetchService(
    private val networkMonitor: NetworkMonitor,
    private val cacheStore: CacheStore,
    private val locationRepository: LocationRepository,
    private val masterDataRepository: MasterDataRepository,
    private val ownerRepository: OwnerRepository,
    private val surveyRepository: SurveyRepository
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later online events and
     * prefetchNow calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val generation = AtomicLong(0)

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _lastSyncedAt = MutableStateFlow<Long?>(null)
    val lastSyncedAt: StateFlow<Long?> = _lastSyncedAt.asStateFlow()

    fun start() {
        scope.launch {
            _lastSyncedAt.value = cacheStore.lastAnyFetch()
            // Only false-to-true transitions trigger a run; a repeated true or an offline report
            // starts nothing.
            networkMonitor.online.distinctUntilChanged().filter { it }.collect {
                cacheStore.markSynced("last_online_at")
                prefetchAll()
            }
        }
    }

    /** Force a full prefetch. */
    fun prefetchNow() {
        // Bumping before launching makes every run already waiting or in progress see a newer
        // generation and stop at its next check.
        generation.incrementAndGet()
        scope.launch { prefetchAll() }
    }

    private suspend fun prefetchAll() {
        // The generation is read before waiting on the lock, so a prefetchNow call made while this
        // run waits makes it return at the check inside the lock instead of running a stale fetch.
        val gen = generation.get()
        mutex.withLock {
            // Honor a newer request that arrived while we were waiting for the lock.
            if (gen != generation.get()) return
            // Cheap online check; if it's offline, no point hitting the network.
            if (!networkMonitor.checkOnline()) return
            _isSyncing.value = true
            try {
                if (gen != generation.get()) return
                // Master data first (land types, trees, departments).
                runCatching { masterDataRepository.fetchLandTypes() }
                runCatching { masterDataRepository.fetchTrees() }
                // Each fetch is wrapped on its own, so one failing endpoint leaves the rest of the
                // run going; a failed department fetch just leaves no fallback department.
                val departments = runCatching { locationRepository.fetchDepartments() }
                    .getOrDefault(emptyList())
                cacheStore.markSynced("location_tree")

                // Resolve a target village from the persisted selection.
                val selection = locationRepository.loadSavedSelection()
                // A blank saved id counts as unset and falls back to the first fetched department,
                // and the same rule applies to the project below.
                val targetDept = selection.departmentId?.takeIf { it.isNotBlank() }
                    ?: departments.firstOrNull()?.id
                if (!targetDept.isNullOrBlank()) {
                    val projects = runCatching { locationRepository.fetchProjects(targetDept) }
                        .getOrDefault(emptyList())
                    val targetProj = selection.projectId?.takeIf { it.isNotBlank() }
                        ?: projects.firstOrNull()?.id
                    if (!targetProj.isNullOrBlank()) {
                        runCatching { locationRepository.fetchVillages(targetProj) }
                    }
                }

                // The village-level fetches use only the saved village, never a fallback, so with
                // no saved village nothing village-specific is cached.
                val villageId = selection.villageId?.takeIf { it.isNotBlank() }
                if (!villageId.isNullOrBlank()) {
                    if (gen != generation.get()) return

                    // Deep-cache the most-used data for this village so listings,
                    // dashboard, and surveys are offline ready.
                    runCatching { locationRepository.fetchDashboard(villageId) }
                    runCatching { ownerRepository.fetchLandowners(villageId) }
                    runCatching { surveyRepository.fetchSurveys(villageId, null, null) }
                }
                // The timestamp is written only when no newer run superseded this one, so
                // lastSyncedAt never reflects a stale run.
                if (gen != generation.get()) return
                val ts = System.currentTimeMillis()
                cacheStore.markSynced("master_data", ts)
                _lastSyncedAt.value = ts
                Log.d(TAG, "Prefetch finished at $ts")
            } catch (e: Exception) {
                Log.w(TAG, "Prefetch failed: ${e.message}")
            } finally {
                // Cleared on every exit path, including the early generation returns inside try.
                _isSyncing.value = false
            }
        }
    }

    companion object {
        private const val TAG = "PrefetchService"
    }
}
