/*
 * Immutable value pairing department, project and village counts with their name lists, defaulting
 * to zero and empty.
 */
package com.evvanex.app.ui.viewmodel

data class AssignmentCounts(
    val departments: Int = 0,
    val projects: Int = 0,
    val villages: Int = 0,
    val departmentNames: List<String> = emptyList(),
    val projectNames: List<String> = emptyList(),
    val villageNames: List<String> = emptyList()
)
