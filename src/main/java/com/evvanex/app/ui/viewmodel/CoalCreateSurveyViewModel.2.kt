package com.evvanex.app.ui.viewmodel

/**
 * Keys are converted with toString, so a null key becomes "null"; when two keys stringify alike,
 * the later entry wins.
 */
internal fun Map<*, *>.stringMap(): Map<String, Any?> =
    entries.associate { it.key.toString() to it.value }

/**
 * Blank values and the literal text "null" both read as an empty string, never null.
 */
internal fun Map<String, Any?>.str(key: String): String =
    this[key]?.toString()?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()

/**
 * Text that does not parse as a number becomes 0.0 rather than failing.
 */
internal fun Any?.asDouble(): Double = when (this) {
    is Number -> toDouble()
    else -> toString().toDoubleOrNull() ?: 0.0
}

/** Numeric values are shown as "1" rather than "1.00" when whole; other text is passed through. */
internal fun Any?.toPlainOrEmpty(): String = when (this) {
    null -> ""
    is Number -> toDouble().toPlain()
    else -> {
        val d = toString().toDoubleOrNull()
        if (d != null) d.toPlain() else toString().takeIf { it != "null" }.orEmpty()
    }
}

/**
 * 3.0 becomes "3", 2.5 becomes "2.50"; the US locale keeps a dot separator whatever the device
 * locale.
 */
internal fun Double.toPlain(): String =
    if (this == toLong().toDouble()) toLong().toString() else String.format(java.util.Locale.US, "%.2f", this)
