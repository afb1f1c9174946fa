/*
 * Cache key strings for stored responses; per-id keys are built by interpolation, so a null id
 * yields the text "null", as in "villages_null".
 */
package com.evvanex.app.data.local

object CacheKeys {
    const val USER_PROJECTS = "user_projects"
    const val LAND_TYPES = "land_types"
    const val TREES = "trees"
    fun villages(projectId: String?) = "villages_$projectId"
    fun landowners(villageId: String) = "landowners_$villageId"
    fun surveys(villageId: String?) = "surveys_$villageId"
    fun survey(id: Int) = "survey_$id"
    fun dashboard(villageId: String?) = "dashboard_$villageId"
}
