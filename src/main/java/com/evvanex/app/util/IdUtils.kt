package com.evvanex.app.util

/**
 * Normalizes an ID value into a plain numeric string (e.g. "12").
 * Returns null for null, blank or "null" input.
 */
fun Any?.asDbId(): String? {
    if (this == null) return null
    return when (this) {
        is Int -> toString()
        is Long -> toString()
        is Number -> toLong().toString()
        else -> {
            val raw = toString().trim()
            // "null" in any case is treated as absent. " 12.7 " becomes "12", since the double is
            // truncated; non-numeric text is returned trimmed.
            if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) null
            else raw.toLongOrNull()?.toString() ?: raw.toDoubleOrNull()?.toLong()?.toString() ?: raw
        }
    }
}

/** Same as [asDbId] but typed for Int foreign keys. */
fun String?.asDbIdInt(): Int? = asDbId()?.toIntOrNull()
