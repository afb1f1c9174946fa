/*
 * Two tree categories, each holding the label text shown for it.
 */
package com.evvanex.app.ui.screens.survey.create

internal enum class TreeCategory(val label: String) {
    FRUIT("Fruit"),
    NON_FRUIT("Non-Fruit"),

}
