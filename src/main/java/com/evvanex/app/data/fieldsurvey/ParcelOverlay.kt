/*
 * Named set of parcel rings; total area sums every ring of at least three points, counting
 * overlaps once per ring.
 */
package com.evvanex.app.data.fieldsurvey

data class ParcelOverlay(
    val name: String,
    val rings: List<ParcelRing>,
) {
    fun totalAreaSquareMeters(): Double =
        rings.sumOf { ring ->
            if (ring.points.size >= 3) GeoUtils.polygonAreaSquareMeters(ring.points) else 0.0
        }
}
