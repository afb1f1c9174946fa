/*
 * Groups four per-category counts, each zero unless set.
 */
package com.evvanex.app.ui.viewmodel

data class TodayStatDeltas(
    val total: Int = 0,
    val approved: Int = 0,
    val pending: Int = 0,
    val rejected: Int = 0,
)
