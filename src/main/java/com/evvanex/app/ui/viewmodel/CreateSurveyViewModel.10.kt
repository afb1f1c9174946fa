package com.evvanex.app.ui.viewmodel

import java.util.Locale
import java.util.UUID

// Deterministic local id for a server line that has no client_uuid.
// Falls back to a fresh uuid only when there is no id either.
private fun serverLineLocalId(prefix: String, clientUuid: Any?, id: Any?): String {
    (clientUuid?.toString()?.takeIf { it.isNotBlank() })?.let { return it }
    // A fractional or non-numeric id is truncated or dropped, so "7.9" style values do not produce
    // a prefix id.
    val sid = (id as? Number)?.toInt()
    return if (sid != null) "$prefix-$sid" else UUID.randomUUID().toString()
}

/**
 * Whole values print without decimals; others keep at most four places with trailing zeros cut, so
 * 2.5 gives "2.5" and 1.23456 gives "1.2346".
 */
internal fun Double.toPlainArea(): String =
    if (this == toLong().toDouble()) toLong().toString() else "%.4f".format(Locale.US, this).trimEnd('0').trimEnd('.')

/**
 * The literal text "null" counts as empty, like a blank value.
 */
private fun Map<String, Any?>.str(key: String): String =
    this[key]?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: ""

/**
 * Unparseable or null input reads as zero rather than failing.
 */
private fun Any?.asDouble(): Double = when (this) {
    is Number -> toDouble()
    else -> toString().toDoubleOrNull() ?: 0.0
}

private fun Any?.asInt(): Int = when (this) {
    is Number -> toInt()
    else -> toString().toDoubleOrNull()?.toInt() ?: 0
}

private fun Map<String, Any?>.isFruitTree(): Boolean {
    (this["is_fruit"] as? Boolean)?.let { return it }
    val kind = listOf("tree_type", "category", "type")
        .firstNotNullOfOrNull { this[it]?.toString() }
        ?.lowercase()
    // An explicit is_fruit flag wins; otherwise any text containing "non", such as "non-fruit", is
    // excluded.
    return kind != null && kind.contains("fruit") && !kind.contains("non")
}
