/*
 * Provides cascading department, project and village choices, their saved selection, and dashboard
 * and assignment data.
 */
package com.evvanex.app.domain.repository

import com.evvanex.app.domain.model.DashboardStats
import com.evvanex.app.domain.model.LocationSelection
import com.evvanex.app.domain.model.SelectOption

interface LocationRepository {
    suspend fun fetchDepartments(): List<SelectOption>
    suspend fun fetchProjects(departmentId: String?): List<SelectOption>
    suspend fun fetchVillages(projectId: String?): List<SelectOption>
    suspend fun fetchDashboard(villageId: String?): DashboardStats?
    suspend fun fetchAssignmentSummary(): Triple<List<String>, List<String>, List<String>>

    suspend fun loadSavedSelection(): LocationSelection
    suspend fun saveDepartment(id: String?, name: String?)
    suspend fun saveProject(id: String?, name: String?)
    suspend fun clearBelowProject()
    suspend fun clearBelowDepartment()
    /**
     * District fields default to null, so callers may pass only the village id, name and tehsil.
     */
    suspend fun saveVillage(
        id: String?,
        name: String?,
        tehsilId: String?,
        districtId: String? = null,
        districtName: String? = null
    )
    /**
     * Not suspending, so it can be called outside a coroutine.
     */
    fun invalidateUserCache()
}
