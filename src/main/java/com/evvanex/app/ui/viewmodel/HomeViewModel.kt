/*
 * Builds the Home screen state: the saved location selection (department, project, village), the
 * user's name and role, dashboard stats, today's survey counts, a draft to resume, and assignment
 * counts, all held in one StateFlow. load and refresh run loadHome in a single tracked job, so a
 * new call cancels the previous load before it writes state. The select methods save each choice
 * to the location repository first, fetch the next level's data, reset everything below the
 * changed level, and then call AppGlobals.notifySelectionChanged.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.model.SelectOption
import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.util.AppGlobals
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val locationRepository: LocationRepository,
    private val surveyRepository: SurveyRepository,
    private val preferences: AppPreferences,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Only load and refresh assign this job. Selection coroutines are launched separately, so a
     * reload does not cancel them.
     */
    private var loadJob: Job? = null

    /** First load from Home screen. */
    fun load(refreshKey: Int = 0) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadHome(showFullLoading = true) }
    }

    /** Pull-to-refresh: keeps the previous state visible while reloading. */
    fun refresh() {
        // Only a running pull-to-refresh blocks this call. A full-screen load that is still
        // running is cancelled and replaced by a refresh.
        if (_uiState.value.isRefreshing) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch { loadHome(showFullLoading = false) }
    }

    private suspend fun loadHome(showFullLoading: Boolean) {
        // Exactly one of the two spinner flags is set, and any earlier error is cleared before
        // fetching starts. The previous data stays visible until the new state replaces it.
        _uiState.update {
            it.copy(
                isLoading = showFullLoading,
                isRefreshing = !showFullLoading,
                error = null,
            )
        }
        try {
            // Exceptions from these repository calls go to the generic catch below and become the
            // error message. Only the survey fetch and the assignment summary have their own
            // fallbacks.
            val saved = locationRepository.loadSavedSelection()
            val userName = preferences.displayUserName().trim().ifBlank { null }
            val userRole = preferences.displayUserRole().trim().ifBlank { null }
            val departments = locationRepository.fetchDepartments()
            val projects = locationRepository.fetchProjects(saved.departmentId)
            // Each level is fetched only when its parent is saved. No project means no villages,
            // and no village means no stats and no surveys.
            val villages = saved.projectId?.let { locationRepository.fetchVillages(it) } ?: emptyList()
            val stats =
                saved.villageId?.let { locationRepository.fetchDashboard(it) }

            val surveys =
                if (saved.villageId != null) {
                    // A failed survey fetch gives an empty list, so Home still loads, with zero
                    // deltas and no resume survey.
                    runCatching {
                        surveyRepository.fetchSurveys(saved.villageId, null, null)
                    }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
            val todayDeltas = computeTodayDeltas(surveys)
            val resume = findResumeSurvey(surveys)
            val counts = loadAssignmentCounts(departments)
            // The fallbacks above also swallow a cancellation, so a load superseded meanwhile
            // stops here instead of replacing the newer load's state.
            currentCoroutineContext().ensureActive()

            // The name saved with the selection wins. Otherwise the village is looked up in the
            // freshly fetched list, and the result is null if it is absent.
            val villageName = saved.villageName ?: villages.find { it.id == saved.villageId }?.label
            val districtName =
                saved.districtName
                    ?: villages.find { it.id == saved.villageId }?.districtName

            // On success the whole state is replaced rather than copied, so any stale error or
            // loadingVillages flag is reset to the HomeUiState defaults.
            _uiState.value =
                HomeUiState(
                    userName = userName,
                    userRole = userRole,
                    departments = departments,
                    projects = projects,
                    villages = villages,
                    selectedDepartmentId = saved.departmentId,
                    selectedDepartmentName =
                        saved.departmentName ?: departments.find { it.id == saved.departmentId }?.label,
                    selectedProjectId = saved.projectId,
                    selectedProjectName = saved.projectName ?: projects.find { it.id == saved.projectId }?.label,
                    selectedVillageId = saved.villageId,
                    selectedVillageName = villageName,
                    selectedDistrictName = districtName,
                    stats = stats,
                    todayDeltas = todayDeltas,
                    resumeSurvey = resume,
                    assignmentCounts = counts,
                    isLoading = false,
                    isRefreshing = false,
                )
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being shown as a load error and lets the
            // coroutine finish as cancelled.
            throw e
        } catch (e: Exception) {
            // Uses copy rather than a new state, so the lists and selection from the last
            // successful load stay on screen with the error.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = e.message ?: "Failed to load home data",
                )
            }
        } finally {
            // Cancelling a load skips the catch blocks; a cancelled job leaves the spinner flags to
            // the newer load, which has already set them, so only an active job resets them.
            if (currentCoroutineContext().isActive && (_uiState.value.isLoading || _uiState.value.isRefreshing)) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
            }
        }
    }

    /**
     * The repository is updated and cleared below department before projects are fetched. The UI
     * state changes only after fetchProjects returns.
     */
    fun selectDepartment(id: String, name: String) {
        viewModelScope.launch {
            locationRepository.saveDepartment(id, name)
            locationRepository.clearBelowDepartment()
            val projects = locationRepository.fetchProjects(id)
            _uiState.update {
                // Everything below department is reset, including villages, stats, deltas and the
                // resume draft. assignmentCounts is kept.
                it.copy(
                    selectedDepartmentId = id,
                    selectedDepartmentName = name,
                    projects = projects,
                    selectedProjectId = null,
                    selectedProjectName = null,
                    villages = emptyList(),
                    selectedVillageId = null,
                    selectedVillageName = null,
                    selectedDistrictName = null,
                    stats = null,
                    todayDeltas = TodayStatDeltas(),
                    resumeSurvey = null,
                )
            }
            // Runs only after the saved selection and the UI state both reflect the new
            // department.
            AppGlobals.notifySelectionChanged()
        }
    }

    fun selectProject(id: String, name: String) {
        viewModelScope.launch {
            locationRepository.saveProject(id, name)
            locationRepository.clearBelowProject()
            // Turned on before the village fetch and turned off in the same update that installs
            // the fetched villages.
            _uiState.update { it.copy(loadingVillages = true) }
            val villages = locationRepository.fetchVillages(id)
            _uiState.update {
                it.copy(
                    selectedProjectId = id,
                    selectedProjectName = name,
                    villages = villages,
                    selectedVillageId = null,
                    selectedVillageName = null,
                    selectedDistrictName = null,
                    stats = null,
                    todayDeltas = TodayStatDeltas(),
                    resumeSurvey = null,
                    loadingVillages = false,
                )
            }
            AppGlobals.notifySelectionChanged()
        }
    }

    /**
     * Unlike the other two selectors, this keeps the current village list and only replaces the
     * village-level fields.
     */
    fun selectVillage(option: SelectOption) {
        viewModelScope.launch {
            locationRepository.saveVillage(
                id = option.id,
                name = option.label,
                tehsilId = option.tehsilId,
                districtId = option.districtId,
                districtName = option.districtName,
            )
            // The stats fetch has no fallback. Survey failures fall back to an empty list, as in
            // loadHome.
            val stats = locationRepository.fetchDashboard(option.id)
            val surveys =
                runCatching {
                    surveyRepository.fetchSurveys(option.id, null, null)
                }.getOrDefault(emptyList())
            _uiState.update {
                it.copy(
                    selectedVillageId = option.id,
                    selectedVillageName = option.label,
                    selectedDistrictName = option.districtName,
                    stats = stats,
                    todayDeltas = computeTodayDeltas(surveys),
                    resumeSurvey = findResumeSurvey(surveys),
                )
            }
            AppGlobals.notifySelectionChanged()
        }
    }

    /**
     * If the summary fetch fails, the fetched department labels stand in for department names,
     * with no projects or villages. The department count is never below the fetched department
     * count. For example, 2 summary names and 3 fetched departments give a count of 3 while
     * departmentNames keeps the 2 summary names. Empty summary names are replaced by the fetched
     * labels.
     */
    private suspend fun loadAssignmentCounts(departments: List<SelectOption>): AssignmentCounts {
        val (departmentNames, projectNames, villageNames) =
            runCatching { locationRepository.fetchAssignmentSummary() }
                .getOrElse {
                    Triple(
                        departments.map { dept -> dept.label },
                        emptyList<String>(),
                        emptyList<String>(),
                    )
                }
        return AssignmentCounts(
            departments = departmentNames.size.coerceAtLeast(departments.size),
            projects = projectNames.size,
            villages = villageNames.size,
            departmentNames = departmentNames.ifEmpty { departments.map { dept -> dept.label } },
            projectNames = projectNames,
            villageNames = villageNames,
        )
    }

    /**
     * Only surveys whose state is "draft", in any case, with a positive id are candidates. The
     * latest is chosen by comparing surveyDate as plain strings, with null treated as "" so it
     * sorts before any date. Ties are broken by the higher id, so drafts 7 and 9 with the same
     * date pick 9.
     */
    private fun findResumeSurvey(surveys: List<SurveyListItem>): ResumeSurveyInfo? {
        val draft =
            surveys
                .filter { it.state.equals("draft", ignoreCase = true) && it.id > 0 }
                .maxWithOrNull(compareBy({ it.surveyDate ?: "" }, { it.id }))
                ?: return null
        return ResumeSurveyInfo(
            id = draft.id,
            khasraNumber = draft.khasraNumber,
            state = draft.state.orEmpty(),
        )
    }

    /**
     * "Today" is the device's local date. States are compared in lowercase, with "pending" and
     * "submitted" both counted as pending. Other states count only toward total, so approved,
     * submitted and draft today give total 3, approved 1, pending 1, rejected 0.
     */
    private fun computeTodayDeltas(surveys: List<SurveyListItem>): TodayStatDeltas {
        val today = LocalDate.now()
        val todays = surveys.filter { isSameDay(it.surveyDate, today) }
        if (todays.isEmpty()) return TodayStatDeltas()
        var approved = 0
        var pending = 0
        var rejected = 0
        todays.forEach { item ->
            when (item.state?.lowercase()) {
                "approved" -> approved++
                "pending", "submitted" -> pending++
                "rejected" -> rejected++
            }
        }
        return TodayStatDeltas(
            total = todays.size,
            approved = approved,
            pending = pending,
            rejected = rejected,
        )
    }

    /**
     * Only the first 10 characters after trimming are parsed as yyyy-MM-dd, so a date-time string
     * matches by its written date with no time-zone conversion. Blank or unparsable values count
     * as not today.
     */
    private fun isSameDay(raw: String?, today: LocalDate): Boolean {
        if (raw.isNullOrBlank()) return false
        val datePart = raw.trim().take(10)
        return runCatching {
            LocalDate.parse(datePart, DateTimeFormatter.ISO_LOCAL_DATE) == today
        }.getOrDefault(false)
    }
}
