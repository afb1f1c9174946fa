/*
 * Maps each construction type to its API value and display label.
 */
package com.evvanex.app.domain.model

enum class ConstructionType(val apiValue: String, val label: String) {
    KACCHA("kaccha", "Kaccha"),
    PUKKA("pukka", "Pukka"),
    OTHER("other", "Other"),
}
