/*
 * Two well kinds, each mapping an apiValue string to a label.
 */
package com.evvanex.app.domain.model

enum class WellType(val apiValue: String, val label: String) {
    PAKKA("pakka", "Pakka"),
    KACCHA("kaccha", "Kaccha")
}
