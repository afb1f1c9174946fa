/*
 * Groups id and name pairs for department, project, village, district and tehsil into one value.
 */
package com.evvanex.app.ui.viewmodel

/**
 * Fields are read-only; change one pair via copy().
 */
data class LocationContext(
    val departmentId: String = "",
    val departmentName: String = "",
    val projectId: String = "",
    val projectName: String = "",
    val villageId: String = "",
    val villageName: String = "",
    val districtId: String = "",
    val districtName: String = "",
    val tehsilId: String = "",
    val tehsilName: String = ""
)
