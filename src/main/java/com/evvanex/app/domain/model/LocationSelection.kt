/*
 * Carries the chosen department, project, village and district as nullable ids and names, all null
 * until picked; tehsil keeps only an id.
 */
package com.evvanex.app.domain.model

data class LocationSelection(
    val departmentId: String? = null,
    val departmentName: String? = null,
    val projectId: String? = null,
    val projectName: String? = null,
    val villageId: String? = null,
    val villageName: String? = null,
    val tehsilId: String? = null,
    val districtId: String? = null,
    val districtName: String? = null
)
