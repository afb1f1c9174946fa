/*
 * Pairs each house type's API value with its display label.
 */
package com.evvanex.app.domain.model

enum class HouseType(val apiValue: String, val label: String) {
    PAKKA("pakka", "Pakka"),
    KACCHA("kaccha", "Kaccha"),
}
