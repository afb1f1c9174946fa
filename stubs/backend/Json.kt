// Stand-in for the app's backend server, written for tests and the start command:
// JSON, request/reply and number helpers shared by its files.
package com.evvanex.stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

internal object Json {
    /** Untyped numbers parse as Long when integral, else Double, so ids echo back as integers. */
    val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .disableHtmlEscaping()
        .create()

    fun parseObject(text: String): Map<String, Any?> {
        if (text.isBlank()) return emptyMap()
        val value = runCatching { gson.fromJson(text, Any::class.java) }.getOrNull()
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: fail(400, "Request body must be a JSON object")
    }

    /** A deep copy made of plain maps, lists, strings, Long/Double numbers and booleans. */
    @Suppress("UNCHECKED_CAST")
    fun <T> copy(value: T): T = gson.fromJson(gson.toJson(value), Any::class.java) as T
}

internal class HttpError(val status: Int, message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

/** One authenticated (or auth) API call, path relative to /api/. */
internal class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: Map<String, Any?>,
    val session: Session?,
    val actAsHeader: String?,
)

internal class Session(val token: String, val userId: Int, var actAs: Int? = null)

internal class Reply(
    val status: Int,
    val json: Any? = null,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
    /** Built outside the state lock (PDF rendering). */
    val render: (() -> ByteArray)? = null,
)

internal fun ok(data: Any?, status: Int = 200) = Reply(status, mapOf("data" to data))

internal fun Any?.asInt(): Int? = when (this) {
    is Number -> toDouble().takeIf { it % 1.0 == 0.0 }?.toInt()
    is String -> trim().toDoubleOrNull()?.takeIf { it % 1.0 == 0.0 }?.toInt()
    else -> null
}

internal fun Any?.asDouble(): Double? = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull()
    else -> null
}

internal fun Map<String, Any?>.int(key: String): Int? = this[key].asInt()

internal fun Map<String, Any?>.text(key: String): String? =
    this[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

/** A query parameter that must be an integer when present. */
internal fun Call.intParam(name: String): Int? =
    query[name]?.takeIf { it.isNotBlank() }?.let { it.asInt() ?: fail(400, "$name must be an integer") }

internal fun Call.requireIntParam(name: String): Int = intParam(name) ?: fail(400, "$name is required")

internal fun Call.limitOffset(defaultLimit: Int): Pair<Int, Int> =
    ((intParam("limit") ?: defaultLimit).coerceIn(0, 10_000)) to ((intParam("offset") ?: 0).coerceAtLeast(0))

internal fun <T> List<T>.page(lo: Pair<Int, Int>): List<T> = drop(lo.second).take(lo.first)
