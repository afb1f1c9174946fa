/*
 * Defines one string key per survey field, so code that refers to a field shares a single
 * spelling.
 */
package com.evvanex.app.ui.viewmodel

object SurveyField {
    const val VILLAGE = "village"
    const val KHASRA = "khasra"
    const val LAND_TYPE = "landType"
    const val TOTAL_AREA = "totalArea"
    const val ACQUIRED_AREA = "acquiredArea"
    const val TRADED_AREA = "tradedArea"
    const val IRRIGATION = "irrigation"
    const val LANDOWNERS = "landowners"
}
