/*
 * Writes a ParcelOverlay as JSON shaped {name, rings: [{name, points: [[lat, lon], ...]}]} and
 * parses that shape back.
 */
package com.evvanex.app.data.fieldsurvey

import org.json.JSONArray
import org.json.JSONObject

fun ParcelOverlay.toJson(): String {
    val root = JSONObject()
    root.put("name", name)
    val ringsJson = JSONArray()
    for (ring in rings) {
        val ringObj = JSONObject()
        ringObj.put("name", ring.name)
        val pts = JSONArray()
        for ((lat, lon) in ring.points) {
            pts.put(JSONArray().put(lat).put(lon))
        }
        ringObj.put("points", pts)
        ringsJson.put(ringObj)
    }
    root.put("rings", ringsJson)
    return root.toString()
}

/**
 * A missing rings or points array, or a non-numeric coordinate, throws inside runCatching, so the
 * whole parse returns null rather than a partial overlay.
 */
fun String.toParcelOverlay(): ParcelOverlay? = runCatching {
    val root = JSONObject(this)
    val ringsJson = root.getJSONArray("rings")
    val rings = mutableListOf<ParcelRing>()
    for (i in 0 until ringsJson.length()) {
        val ringObj = ringsJson.getJSONObject(i)
        val ptsJson = ringObj.getJSONArray("points")
        val pts = mutableListOf<Pair<Double, Double>>()
        for (j in 0 until ptsJson.length()) {
            val pair = ptsJson.getJSONArray(j)
            pts.add(pair.getDouble(0) to pair.getDouble(1))
        }
        rings.add(
            ParcelRing(
            name = ringObj.optString("name", "Parcel ${i + 1}"),
            points = pts,
        ),
        )
    }
    ParcelOverlay(
        name = root.optString("name", "Overlay"),
        rings = rings,
    )
}.getOrNull()
