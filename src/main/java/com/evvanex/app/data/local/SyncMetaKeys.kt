/*
 * Key names for sync_meta rows; per-village keys embed the id, so a null id gives the suffix
 * "null".
 */
package com.evvanex.app.data.local

object SyncMetaKeys {
    const val LAST_ONLINE_AT = "last_online_at"
    const val MASTER_DATA = "master_data"
    const val LOCATION_TREE = "location_tree"
    fun surveys(villageId: String?) = "surveys_$villageId"
    fun landowners(villageId: String) = "landowners_$villageId"
    fun dashboard(villageId: String?) = "dashboard_$villageId"
}
