/*
 * Stateless helpers for points stored as a Pair of latitude then longitude in degrees. They cover
 * great-circle distance and path length, shoelace area and ray-cast containment in a local flat
 * frame, a vertex-average centroid and label placement, and text formatters for distance and area.
 * polygonAreaSquareMeters and pointInPolygon give the same answer whether a ring is open or
 * repeats its first point, so callers may pass either form.
 */
package com.evvanex.app.data.fieldsurvey

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    private const val EARTH_RADIUS_M = 6_371_000.0
    /**
     * Meters per degree of latitude. It is also used for longitude after scaling by the cosine of
     * latitude, and ParcelIntersection's projection shares it, so areas there and here use the
     * same scale.
     */
    const val METERS_PER_DEG_LAT = 111_320.0
    private const val SQ_M_PER_ACRE = 4046.8564224

    fun squareMetersToHectares(squareMeters: Double): Double = squareMeters / 10_000.0

    /**
     * Null, zero and negative areas give a dash; 25_000 m² gives "2.5000 ha".
     */
    fun formatHectares(squareMeters: Double?): String =
        if (squareMeters == null || squareMeters <= 0.0) "—"
        else "%.4f ha".format(squareMetersToHectares(squareMeters))

    /** Haversine distance between two lat/lon points in meters. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord. Over one degree of latitude this yields about 111,195 m,
        // slightly under METERS_PER_DEG_LAT, because the radius model differs.
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    fun pathDistanceMeters(points: List<Pair<Double, Double>>): Double {
        // Zero or one point has no length. Otherwise the legs between consecutive points are
        // summed, and the path is not closed back to its start.
        if (points.size < 2) return 0.0
        var d = 0.0
        for ((a, b) in points.zipWithNext()) {
            d += distanceMeters(a.first, a.second, b.first, b.second)
        }
        return d
    }

    /**
     * Values below 1 km are truncated, not rounded: 999.9 gives "999 m" and 1534 gives "1.53 km".
     */
    fun formatDistance(meters: Double): String = when {
        meters < 1.0 -> "${meters.toInt()} m"
        meters < 1000.0 -> "${meters.toInt()} m"
        else -> "%.2f km".format(meters / 1000)
    }

    /**
     * Under one hectare, the label shows square meters and acres: 850 gives "850 m² · 0.21 acres",
     * 25_000 gives "2.50 ha" and 2_500_000 gives "2.50 km²". Negative values fall into the first
     * branch.
     */
    fun formatArea(squareMeters: Double): String = when {
        squareMeters < 10_000 -> {
            val acres = squareMeters / SQ_M_PER_ACRE
            "${squareMeters.toInt()} m² · ${"%.2f".format(acres)} acres"
        }
        squareMeters < 1_000_000 -> "%.2f ha".format(squareMeters / 10_000)
        else -> "%.2f km²".format(squareMeters / 1_000_000)
    }

    /** Area label for the map, e.g. "850 m² · 0.21 ac". */
    fun formatAreaMapLabel(squareMeters: Double): String = when {
        // Zero and negative areas short-circuit here, so the label never shows a negative value.
        squareMeters <= 0 -> "0 m²"
        squareMeters < 10_000 -> "%d m² · %.2f ac".format(squareMeters.toInt(), squareMeters / SQ_M_PER_ACRE)
        else -> "%.2f ha".format(squareMeters / 10_000)
    }

    fun formatAreaShort(squareMeters: Double): String = when {
        squareMeters <= 0 -> "—"
        squareMeters < 10_000 -> "${squareMeters.toInt()} m²"
        // Uses one decimal, unlike formatArea: 15_000 m² gives "1.5 ha".
        squareMeters < 1_000_000 -> "%.1f ha".format(squareMeters / 10_000)
        else -> "%.2f km²".format(squareMeters / 1_000_000)
    }

    fun polygonCentroid(ring: List<Pair<Double, Double>>): Pair<Double, Double>? {
        if (ring.isEmpty()) return null
        // Plain mean of the vertices, not the area-weighted centroid; a ring that repeats its
        // first point counts that vertex twice.
        val lat = ring.map { it.first }.average()
        val lon = ring.map { it.second }.average()
        return lat to lon
    }

    /**
     * Point offset above polygon top edge (north), centered horizontally.
     */
    fun polygonTopLabelPosition(ring: List<Pair<Double, Double>>, offsetMeters: Double = 14.0): Pair<Double, Double>? {
        if (ring.size < 3) return null
        val topLat = ring.maxOf { it.first }
        val minLon = ring.minOf { it.second }
        val maxLon = ring.maxOf { it.second }
        val centerLon = (minLon + maxLon) / 2.0
        // Converts the offset to degrees of latitude: 14 m / 111,320 ≈ 0.000126°. The label sits
        // that far above the northernmost vertex, at the midpoint of the longitude span.
        val offsetLat = offsetMeters / METERS_PER_DEG_LAT
        return topLat + offsetLat to centerLon
    }

    /** Parcel area from its boundary ring (same as polygonAreaSquareMeters). */
    fun parcelAreaSquareMeters(ring: List<Pair<Double, Double>>): Double =
        polygonAreaSquareMeters(ring)

    /** Shoelace area in m² for lat/lon ring (local planar approximation). */
    fun polygonAreaSquareMeters(ring: List<Pair<Double, Double>>): Double {
        if (ring.size < 3) return 0.0
        // Projects around the vertex mean so x and y are meters from the ring's middle. The
        // shoelace sum ignores translation, so the reference matters only through cosLat. Example:
        // a 0.001° square at the equator is about 111.3 m per side, giving roughly 12,392 m².
        val refLat = ring.map { it.first }.average()
        val refLon = ring.map { it.second }.average()
        val cosLat = cos(Math.toRadians(refLat))
        val pts = ring.map { (lat, lon) ->
            val x = (lon - refLon) * METERS_PER_DEG_LAT * cosLat
            val y = (lat - refLat) * METERS_PER_DEG_LAT
            x to y
        }
        var sum = 0.0
        for (i in pts.indices) {
            // Wraps to vertex 0 so the ring closes, and a repeated closing vertex adds a zero
            // term. The abs below makes clockwise and counter-clockwise rings give the same
            // positive area.
            val j = (i + 1) % pts.size
            sum += pts[i].first * pts[j].second
            sum -= pts[j].first * pts[i].second
        }
        return abs(sum) / 2.0
    }

    /** Ray cast point-in-polygon test. */
    fun pointInPolygon(latitude: Double, longitude: Double, ring: List<Pair<Double, Double>>): Boolean {
        if (ring.size < 3) return false
        var inside = false
        var j = ring.lastIndex
        for (i in ring.indices) {
            val yi = ring[i].first
            val xi = ring[i].second
            val yj = ring[j].first
            val xj = ring[j].second
            // Counts edges that straddle the point's latitude and cross east of it, and each such
            // crossing flips inside. The straddle test guarantees yj differs from yi before the
            // division. A point exactly on an edge may land either way.
            val intersect = ((yi > latitude) != (yj > latitude)) &&
                (longitude < (xj - xi) * (latitude - yi) / (yj - yi + 0.0) + xi)
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Survey 42 gives "S42".
     */
    fun surveyCode(id: Long): String = "S$id"
}
