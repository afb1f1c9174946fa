package com.evvanex.app.domain.model

/** `[code] : Name` when a code is present. */
fun formatSelectOptionLabel(code: String?, name: String): String {
    val n = name.trim()
    val c = code?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        c != null && n.isNotEmpty() -> "[$c] : $n"
        c != null -> "[$c]"
        else -> n
    }
}

private fun serverTimestampLocalDate(raw: String?): java.time.LocalDate? {
    val s = raw?.trim().orEmpty()
    if (s.isBlank()) return null
    // The first 19 characters are read as a UTC date-time, so "2024-01-31 23:30:00" gives the UTC
    // date even when the device is already on the next day.
    if (s.length >= 19) {
        runCatching {
            return java.time.LocalDateTime
                .parse(s.take(19), java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(java.time.ZoneOffset.UTC)
                .toLocalDate()
        }
    }
    // Falls back to a plain leading ISO date. A string shorter than 10 characters or not parsable
    // yields null.
    return s.take(10).takeIf { it.length == 10 }?.let { runCatching { java.time.LocalDate.parse(it) }.getOrNull() }
}

/** Create timestamp or survey date of a survey matches device today. */
internal fun isServerTimestampToday(createDate: String?, surveyDate: String?): Boolean {
    val today = java.time.LocalDate.now()
    serverTimestampLocalDate(createDate)?.let { if (it == today) return true }
    // The survey date is compared as text against today's ISO date on the device, not parsed.
    surveyDate?.take(10)?.takeIf { it.isNotBlank() }?.let { sd ->
        return sd == today.toString()
    }
    return false
}

/** `create_date` and `write_date` fall on the same calendar day. */
internal fun surveyCreateWriteSameDay(createDate: String?, writeDate: String?): Boolean {
    val create = serverTimestampLocalDate(createDate) ?: return false
    // A blank write date falls back to the create date, so only a create date still counts as the
    // same day.
    val write = serverTimestampLocalDate(writeDate?.takeIf { it.isNotBlank() } ?: createDate) ?: return false
    return create == write
}

/**
 * Draft/submitted surveys, records last written on the same day they were created,
 * or surveys whose create timestamp or survey date is today.
 */
fun surveyMobileEditAllowed(
    state: String?,
    createDate: String?,
    writeDate: String?,
    surveyDate: String? = null,
): Boolean {
    // Draft and submitted surveys are always editable.
    if (state?.trim()?.lowercase() in listOf("draft", "submitted")) return true
    // Created and last written on the same calendar day.
    if (surveyCreateWriteSameDay(createDate, writeDate)) return true
    // Created or surveyed today.
    if (isServerTimestampToday(createDate, surveyDate)) return true
    return false
}
