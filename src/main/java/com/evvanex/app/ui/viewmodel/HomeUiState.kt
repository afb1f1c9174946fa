/*
 * Holds one immutable snapshot of the home screen: the user's name and role, the department,
 * project and village option lists, each selection kept as both id and name, dashboard stats,
 * today's deltas, resume and assignment info, and the loading, refreshing and error flags.
 */
package com.evvanex.app.ui.viewmodel

import com.evvanex.app.domain.model.DashboardStats
import com.evvanex.app.domain.model.SelectOption

/**
 * The defaults form the starting state, with isLoading true, empty lists and nothing selected. A
 * data class copy with changed fields yields each later state.
 */
data class HomeUiState(
    val userName: String? = null,
    val userRole: String? = null,
    val departments: List<SelectOption> = emptyList(),
    val projects: List<SelectOption> = emptyList(),
    val villages: List<SelectOption> = emptyList(),
    val selectedDepartmentId: String? = null,
    val selectedDepartmentName: String? = null,
    val selectedProjectId: String? = null,
    val selectedProjectName: String? = null,
    val selectedVillageId: String? = null,
    val selectedVillageName: String? = null,
    val selectedDistrictName: String? = null,
    val stats: DashboardStats? = null,
    val todayDeltas: TodayStatDeltas = TodayStatDeltas(),
    val resumeSurvey: ResumeSurveyInfo? = null,
    val assignmentCounts: AssignmentCounts = AssignmentCounts(),
    val loadingVillages: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: String? = null
)
