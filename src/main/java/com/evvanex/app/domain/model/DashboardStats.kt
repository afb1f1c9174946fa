package com.evvanex.app.domain.model

/** Aggregated survey counts. */
data class DashboardStats(
    val totalSurveys: Int = 0,
    val approved: Int = 0,
    val rejected: Int = 0,
    val pending: Int = 0,
)
