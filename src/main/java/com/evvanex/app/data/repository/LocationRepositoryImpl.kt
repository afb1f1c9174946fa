/*
 * Serves department, project and village choices, the assignment summary and dashboard counts, and
 * keeps the user's current location selection in preferences. The three option lists and the
 * summary all come from one per-user project tree that loadUserProjectTree fetches from the API on
 * every call, falling back to an in-memory copy and then to the cache store. Village lists and
 * dashboard maps are also cached under their own keys, so they can be served when a fetch fails or
 * yields nothing. The save methods write selection keys, the clear methods blank the lower levels,
 * and loadSavedSelection reads them all back.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.local.CacheKeys
import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.data.local.SyncMetaKeys
import com.evvanex.app.domain.model.DashboardStats
import com.evvanex.app.domain.model.LocationSelection
import com.evvanex.app.domain.model.SelectOption
import com.evvanex.app.domain.model.formatSelectOptionLabel
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.util.asDbId

class LocationRepositoryImpl(
    private val preferences: AppPreferences,
    private val cacheStore: CacheStore,
) : LocationRepository {

    /**
     * Only the three ids read above are written back, and only when asDbId gives a value; tehsil
     * and district ids are passed through asDbId but not stored again, and names are returned as
     * stored.
     */
    override suspend fun loadSavedSelection(): LocationSelection {
        val villageId = preferences.getString("selected_village_id").asDbId()
        val projectId = preferences.getString("selected_project_id").asDbId()
        val departmentId = preferences.getString("selected_department_id").asDbId()
        // Store the normalized ids back
        if (villageId != null) preferences.setString("selected_village_id", villageId)
        if (projectId != null) preferences.setString("selected_project_id", projectId)
        if (departmentId != null) preferences.setString("selected_department_id", departmentId)
        return LocationSelection(
            departmentId = departmentId,
            departmentName = preferences.getString("selected_department_name"),
            projectId = projectId,
            projectName = preferences.getString("selected_project_name"),
            villageId = villageId,
            villageName = preferences.getString("selected_village_name"),
            tehsilId = preferences.getString("selected_tehsil_id").asDbId(),
            districtId = preferences.getString("selected_district_id").asDbId(),
            districtName = preferences.getString("selected_district_name"),
        )
    }

    /**
     * Each top-level tree entry is a department; entries whose id gives no asDbId value are
     * dropped, and the name falls back from name to department_name to "Department <id>". The sort
     * is stable, so departments with equal survey counts keep their tree order.
     */
    override suspend fun fetchDepartments(): List<SelectOption> {
        return loadUserProjectTree()
            .mapNotNull { dept ->
                val id = dept["id"].asDbId() ?: return@mapNotNull null
                val name = dept["name"]?.toString() ?: dept["department_name"]?.toString() ?: "Department $id"
                val code = dept["code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                SelectOption(
                    id = id,
                    label = formatSelectOptionLabel(code, name),
                    code = code,
                    surveyCount = dept["survey_count"].asSurveyCount(),
                )
            }
            .sortedByDescending { it.surveyCount }
    }

    /**
     * Holds the last tree seen in memory, tagged with the user it belongs to; it is read only when
     * a fetch fails or no user is known.
     */
    private var cachedDepartments: List<Map<String, Any?>> = emptyList()
    private var cachedForUserId: String? = null

    /**
     * Network fetches still happen after this; the reset only means a later failed fetch skips
     * memory and goes to the cache store.
     */
    override fun invalidateUserCache() {
        cachedDepartments = emptyList()
        cachedForUserId = null
    }

    /** Sorted, distinct department, project and village names from the user's project tree. */
    override suspend fun fetchAssignmentSummary(): Triple<List<String>, List<String>, List<String>> {
        val tree = loadUserProjectTree()
        val departments = mutableListOf<String>()
        val projects = mutableListOf<String>()
        val villages = mutableSetOf<String>()
        for (dept in tree) {
            // A department with neither name is skipped together with all its projects and
            // villages.
            val deptName = dept["name"]?.toString() ?: dept["department_name"]?.toString() ?: continue
            departments += deptName
            for (project in dept["projects"] as? List<*> ?: emptyList<Any>()) {
                val map = project as? Map<*, *> ?: continue
                // A project with a blank name is skipped, and so are its villages, even if they
                // have names.
                val pName = map["name"]?.toString()?.takeIf { it.isNotBlank() } ?: continue
                projects += pName
                for (v in map["villages"] as? List<*> ?: emptyList<Any>()) {
                    val vm = v as? Map<*, *> ?: continue
                    val vName = vm["name"]?.toString()?.takeIf { it.isNotBlank() } ?: continue
                    villages += vName
                }
            }
        }
        return Triple(
            departments.distinct().sorted(),
            projects.distinct().sorted(),
            villages.sorted(),
        )
    }

    override suspend fun fetchProjects(departmentId: String?): List<SelectOption> {
        val departments = loadUserProjectTree()
        val deptId = departmentId.asDbId()
        // A null or empty id lists projects from every department; otherwise only departments
        // whose id matches contribute, so an unknown id gives an empty list.
        val projects = when {
            deptId.isNullOrEmpty() -> departments.flatMap { dept ->
                (dept["projects"] as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: emptyList()
            }
            else -> departments
                .filter { it["id"].asDbId() == deptId }
                .flatMap { dept ->
                    (dept["projects"] as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: emptyList()
                }
        }
        return projects.mapNotNull { project ->
            val id = project["id"].asDbId() ?: return@mapNotNull null
            val name = project["name"]?.toString().orEmpty()
            val code = project["code"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            SelectOption(
                id = id,
                label = formatSelectOptionLabel(code, name),
                code = code,
                surveyCount = project["survey_count"].asSurveyCount(),
            )
        }
            .filter { it.label.isNotEmpty() || it.id.isNotEmpty() }
            .sortedByDescending { it.surveyCount }
    }

    override suspend fun fetchVillages(projectId: String?): List<SelectOption> {
        val cacheKey = CacheKeys.villages(projectId)
        // An empty result here can mean the project was not found or no tree could be loaded;
        // either way the last cached list for this key is used.
        val fromTree = villagesForProject(projectId)
        val villages = when {
            fromTree.isEmpty() -> cacheStore.getList(cacheKey) ?: emptyList()
            else -> {
                // Only a non-empty tree result overwrites the cache, so a cached list is not
                // replaced by an empty one.
                cacheStore.putList(cacheKey, fromTree)
                fromTree
            }
        }
        return villages
            .mapNotNull { v ->
                val id = v["id"].asDbId() ?: return@mapNotNull null
                val name = v["name"]?.toString().orEmpty()
                // village_code wins over display_code; when the formatted label is blank,
                // dropdown_label is used, and a village left with no label at all is dropped.
                val code = (v["village_code"] ?: v["display_code"])?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                val label = formatSelectOptionLabel(code, name).ifBlank {
                    v["dropdown_label"]?.toString().orEmpty()
                }
                if (label.isEmpty()) return@mapNotNull null
                SelectOption(
                    id = id,
                    label = label,
                    code = code,
                    districtId = v["district_id"].asDbId(),
                    districtName = v["district_name"]?.toString()?.takeIf { it.isNotBlank() },
                    tehsilId = v["tehsil_id"].asDbId(),
                    surveyCount = v["survey_count"].asSurveyCount(),
                    villageType = v["village_type"]?.toString()?.takeIf { it.isNotBlank() && it != "null" },
                )
            }
            .sortedByDescending { it.surveyCount }
    }

    /**
     * Numbers are truncated, so 3.9 gives 3; the string "12.7" gives 12; an unparsable string or
     * any other type gives 0.
     */
    private fun Any?.asSurveyCount(): Int = when (this) {
        is Number -> toInt()
        is String -> toDoubleOrNull()?.toInt() ?: 0
        else -> 0
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loadUserProjectTree(): List<Map<String, Any?>> {
        val userId = preferences.effectiveUserId()
        // Without a user id the network is skipped: memory first, then the shared "user_projects"
        // entry.
        if (userId == null) {
            if (cachedDepartments.isNotEmpty()) return cachedDepartments
            return cacheStore.getList("user_projects") ?: emptyList()
        }
        // When the user changes, the previous user's memory copy is dropped so a failed fetch
        // cannot return it.
        if (cachedForUserId != userId) {
            cachedDepartments = emptyList()
            cachedForUserId = userId
        }
        val cacheKey = "user_projects_$userId"
        // Any thrown exception or an unsuccessful response becomes null, which sends control to
        // the fallbacks below.
        val remote = runCatching {
            val response = ApiClient.api.getUserProjects(userId)
            if (response.isSuccessful) ApiClient.parseDataList(response.body()) else null
        }.getOrNull()
        if (remote == null) {
            // Fall back to memory, then the per-user cache. The shared cache holds whichever user
            // last synced successfully, so it is never served as this user's tree.
            if (cachedDepartments.isNotEmpty()) return cachedDepartments
            val cached = cacheStore.getList(cacheKey) ?: emptyList()
            if (cached.isNotEmpty()) {
                cachedDepartments = cached
                return cached
            }
            return emptyList()
        }
        // A successful result, even an empty list, replaces memory, the per-user cache and the
        // shared cache, and marks the tree as synced.
        cachedDepartments = remote
        cacheStore.putList(cacheKey, remote)
        cacheStore.putList("user_projects", remote)
        cacheStore.markSynced("location_tree")
        return remote
    }

    /**
     * The first project whose id matches wins; if no project matches, the result is empty.
     */
    private suspend fun villagesForProject(projectId: String?): List<Map<String, Any>> {
        val pId = projectId.asDbId() ?: projectId
        val departments = loadUserProjectTree()
        for (dept in departments) {
            val projects = (dept["projects"] as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: emptyList()
            for (project in projects) {
                if (project["id"].asDbId() == pId) {
                    return (project["villages"] as? List<*>)?.filterIsInstance<Map<String, Any>>() ?: emptyList()
                }
            }
        }
        return emptyList()
    }

    /**
     * On a successful fetch the whole response map is cached and marked synced, and its
     * "statistics" entry is used. On failure the cached map's "statistics" is used. If neither
     * yields a map, null is returned.
     */
    override suspend fun fetchDashboard(villageId: String?): DashboardStats? {
        val cacheKey = CacheKeys.dashboard(villageId)
        val remote = runCatching {
            val response = ApiClient.api.getDashboard(villageId)
            if (response.isSuccessful) ApiClient.parseDataMap(response.body()) else null
        }.getOrNull()
        val statsMap = when {
            remote == null -> {
                @Suppress("UNCHECKED_CAST")
                (cacheStore.getMap(cacheKey)?.get("statistics") as? Map<String, Any>)
            }
            else -> {
                cacheStore.putMap(cacheKey, remote)
                cacheStore.markSynced(SyncMetaKeys.dashboard(villageId))
                @Suppress("UNCHECKED_CAST")
                (remote["statistics"] as? Map<String, Any>)
            }
        } ?: return null
        // Only Number values count; a count sent as a string becomes 0, unlike asSurveyCount.
        return DashboardStats(
            totalSurveys = (statsMap["total_surveys"] as? Number)?.toInt() ?: 0,
            approved = (statsMap["approved"] as? Number)?.toInt() ?: 0,
            rejected = (statsMap["rejected"] as? Number)?.toInt() ?: 0,
            pending = (statsMap["pending"] as? Number)?.toInt() ?: 0,
        )
    }

    /**
     * The asDbId form is stored when it exists, otherwise the raw id. Lower-level selections are
     * left as they are; clearBelowDepartment blanks them.
     */
    override suspend fun saveDepartment(id: String?, name: String?) {
        val dbId = id.asDbId() ?: id
        preferences.setString("selected_department_id", dbId)
        preferences.setString("selected_department_name", name)
    }

    override suspend fun saveProject(id: String?, name: String?) {
        val dbId = id.asDbId() ?: id
        preferences.setString("selected_project_id", dbId)
        preferences.setString("selected_project_name", name)
    }

    override suspend fun saveVillage(id: String?, name: String?, tehsilId: String?, districtId: String?, districtName: String?) {
        val dbId = id.asDbId() ?: id
        preferences.setString("selected_village_id", dbId)
        preferences.setString("selected_village_name", name)
        // Tehsil id, district id and district name are written only when present, so a null
        // argument keeps the previously stored value.
        tehsilId.asDbId()?.let { preferences.setString("selected_tehsil_id", it) }
        districtId.asDbId()?.let { preferences.setString("selected_district_id", it) }
        if (districtName != null) {
            preferences.setString("selected_district_name", districtName)
        }
    }

    /**
     * Ids and the district name are blanked with empty strings; the project name, village name and
     * tehsil id keep their old values.
     */
    override suspend fun clearBelowDepartment() {
        listOf(
            "selected_project_id",
            "selected_village_id",
            "selected_district_id",
            "selected_district_name",
        ).forEach { preferences.setString(it, "") }
    }

    /**
     * Leaves the project selection intact and blanks only the village id and district fields; the
     * village name and tehsil id are kept.
     */
    override suspend fun clearBelowProject() {
        listOf(
            "selected_village_id",
            "selected_district_id",
            "selected_district_name",
        ).forEach { preferences.setString(it, "") }
    }
}
