/*
 * Turns a path of (latitude, longitude) pairs into smoothed display geometry. It projects the
 * points onto a flat metre grid centred on their mean position, thins them with Douglas-Peucker,
 * rounds the corners with Chaikin corner cutting, and projects the result back. Open paths go
 * through smoothPath. Closed rings go through smoothClosedRing, which drops the repeated closing
 * point and uses wrap-around versions of both algorithms. buildSmoothedLoopDisplay first checks a
 * raw track's closure gap, length and area, then runs both smoothers with settings chosen from the
 * point count.
 */
package com.evvanex.app.data.fieldsurvey

import kotlin.math.cos
import kotlin.math.hypot

object PathSmoothing {

    /**
     * These thresholds gate buildSmoothedLoopDisplay: the maximum start-to-end gap, the minimum
     * smoothed area, the minimum track length, the minimum length-to-gap ratio and the minimum
     * point count.
     */
    private const val LOOP_MAX_GAP_M = 20.0
    private const val LOOP_MIN_AREA_M2 = 40.0
    private const val LOOP_MIN_PATH_M = 40.0
    private const val LOOP_MIN_PATH_RATIO = 2.5
    private const val LOOP_MIN_POINTS = 8

    /**
     * Denser tracks get a coarser simplification tolerance in metres; for example, 60 points falls
     * into the >= 50 branch and yields 2.0.
     */
    fun displayTolerance(pointCount: Int): Double = when {
        pointCount >= 100 -> 2.5
        pointCount >= 50 -> 2.0
        pointCount >= 25 -> 1.5
        else -> 1.0
    }

    /**
     * Each Chaikin pass roughly doubles the vertex count, so only tracks of 50 or more points get
     * a third pass.
     */
    fun displayChaikinIterations(pointCount: Int): Int =
        if (pointCount >= 50) 3 else 2

    /**
     * displayPath is the smoothed open track, closedRing is the smoothed boundary with first ==
     * last, and areaSquareMeters is measured on closedRing.
     */
    data class SmoothedLoopDisplay(
        val displayPath: List<Pair<Double, Double>>,
        val closedRing: List<Pair<Double, Double>>,
        val areaSquareMeters: Double,
    )

    fun smoothPath(
        path: List<Pair<Double, Double>>,
        simplifyToleranceMeters: Double = 1.0,
        chaikinIterations: Int = 2,
    ): List<Pair<Double, Double>> {
        /**
         * With fewer than three points there is nothing to simplify or round, so the input is
         * returned unchanged.
         */
        if (path.size < 3) return path
        val projector = LocalProjector.from(path)
        var local = path.map { projector.toLocal(it) }
        local = douglasPeucker(local, simplifyToleranceMeters)
        if (local.size < 2) return path
        /**
         * The pass count is clamped, so 0 still runs one pass and 10 runs four.
         */
        repeat(chaikinIterations.coerceIn(1, 4)) {
            local = chaikinOpen(local)
        }
        return local.map { projector.toGeo(it) }
    }

    /**
     * Smooth only when path forms a valid closed surveyed area without artificial closure seam.
     */
    fun buildSmoothedLoopDisplay(path: List<Pair<Double, Double>>): SmoothedLoopDisplay? {
        if (path.size < LOOP_MIN_POINTS) return null
        val closureGap = GeoUtils.distanceMeters(
            path.first().first, path.first().second,
            path.last().first, path.last().second,
        )
        if (closureGap > LOOP_MAX_GAP_M) return null
        val pathLength = GeoUtils.pathDistanceMeters(path)
        if (pathLength < LOOP_MIN_PATH_M) return null
        // The track must be at least 2.5 times the gap; for example, a 20 m gap needs 50 m of
        // track, which is stricter than the 40 m minimum once the gap exceeds 16 m.
        if (pathLength < LOOP_MIN_PATH_RATIO * closureGap) return null
        val tolerance = displayTolerance(path.size)
        val iterations = displayChaikinIterations(path.size)
        val displayPath = smoothPath(path, tolerance, iterations)
        // Appending the raw first point closes the smoothed open path, and ring smoothing then
        // rounds the closing segment like the others.
        val displayRing = (displayPath + path.first()).let { ring ->
            smoothClosedRing(ring, tolerance, iterations)
        }
        val area = GeoUtils.polygonAreaSquareMeters(displayRing)
        // Area is taken from the smoothed ring, so a track that is thin after smoothing is
        // rejected here.
        if (area < LOOP_MIN_AREA_M2) return null
        return SmoothedLoopDisplay(displayPath, displayRing, area)
    }

    /** Smooth closed boundary ring (first == last). */
    fun smoothClosedRing(
        ring: List<Pair<Double, Double>>,
        simplifyToleranceMeters: Double = 1.0,
        chaikinIterations: Int = 2,
    ): List<Pair<Double, Double>> {
        // A usable ring needs three distinct vertices plus the repeated first point.
        if (ring.size < 4) return ring
        // The last point is dropped only if it lies within 0.5 m of the first; otherwise the list
        // is already treated as open.
        val open = if (ring.size >= 2 &&
            GeoUtils.distanceMeters(
                ring.first().first, ring.first().second,
                ring.last().first, ring.last().second,
            ) < 0.5
        ) ring.dropLast(1) else ring
        if (open.size < 3) return ring
        val projector = LocalProjector.from(open)
        var local = open.map { projector.toLocal(it) }
        local = douglasPeuckerClosed(local, simplifyToleranceMeters)
        // douglasPeuckerClosed returns a single point when every vertex lies within tolerance, and
        // in that case the input ring is kept.
        if (local.size < 3) return ring
        repeat(chaikinIterations.coerceIn(1, 4)) {
            local = chaikinClosed(local)
        }
        val geo = local.map { projector.toGeo(it) }
        // Chaikin output is open, so the first point is appended again to restore first == last.
        return geo + geo.first()
    }

    /**
     * Iterative Douglas-Peucker: index ranges wait on an explicit stack, and the two halves of a
     * split share the split index, which is flagged to keep.
     */
    private fun douglasPeucker(points: List<Pair<Double, Double>>, tolerance: Double): List<Pair<Double, Double>> {
        if (points.size < 3) return points
        val n = points.size
        val keep = BooleanArray(n)
        keep[0] = true
        keep[n - 1] = true
        val stack = ArrayDeque<IntRange>()
        stack.addLast(0 until n)
        while (stack.isNotEmpty()) {
            val range = stack.removeLast()
            val first = range.first
            val last = range.last
            // A range spanning at most two points has no interior point to test.
            if (last - first < 2) continue
            var maxDist = 0.0
            var index = first
            for (i in (first + 1) until last) {
                val dist = perpendicularDistance(points[i], points[first], points[last])
                if (dist > maxDist) {
                    maxDist = dist
                    index = i
                }
            }
            if (maxDist > tolerance) {
                keep[index] = true
                stack.addLast(first..index)
                stack.addLast(index..last)
            }
        }
        // Filtering by the flags keeps the original order whatever order the stack was processed
        // in.
        return points.filterIndexed { i, _ -> keep[i] }
    }

    /**
     * The vertex deviating most from the chord between its neighbours becomes a fixed anchor, so
     * the simplified ring does not depend on where the list happened to start.
     */
    private fun douglasPeuckerClosed(points: List<Pair<Double, Double>>, tolerance: Double): List<Pair<Double, Double>> {
        if (points.size < 4) return points
        var maxDist = 0.0
        var index = 0
        for (i in points.indices) {
            val dist = perpendicularDistance(
                points[i],
                points[(i - 1 + points.size) % points.size],
                points[(i + 1) % points.size],
            )
            if (dist > maxDist) {
                maxDist = dist
                index = i
            }
        }
        if (maxDist <= tolerance) {
            return listOf(points[index])
        }
        // The ring is rotated to start at the anchor and closed on it, so the open algorithm
        // always keeps it; dropLast then removes that duplicate.
        val rotated = points.drop(index) + points.take(index)
        val closedRotated = rotated + rotated.first()
        val simplified = douglasPeucker(closedRotated, tolerance)
        return simplified.dropLast(1)
    }

    /**
     * Measures distance to the segment rather than the infinite line because t is clamped; for
     * example, (2,1) against (0,0)-(1,0) gives t = 2, clamped to 1, so the distance is hypot(1,1)
     * ≈ 1.414.
     */
    private fun perpendicularDistance(
        point: Pair<Double, Double>,
        lineStart: Pair<Double, Double>,
        lineEnd: Pair<Double, Double>,
    ): Double {
        val x0 = point.first
        val y0 = point.second
        val x1 = lineStart.first
        val y1 = lineStart.second
        val x2 = lineEnd.first
        val y2 = lineEnd.second
        val dx = x2 - x1
        val dy = y2 - y1
        // A zero-length segment would divide by zero, so the plain point distance is used instead.
        if (dx == 0.0 && dy == 0.0) {
            return hypot(x0 - x1, y0 - y1)
        }
        val t = ((x0 - x1) * dx + (y0 - y1) * dy) / (dx * dx + dy * dy)
        val clamped = t.coerceIn(0.0, 1.0)
        val projX = x1 + clamped * dx
        val projY = y1 + clamped * dy
        return hypot(x0 - projX, y0 - projY)
    }

    /**
     * The endpoints are kept, and each segment becomes its 1/4 and 3/4 points, so n points yield
     * 2n.
     */
    private fun chaikinOpen(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        if (points.size < 2) return points
        return buildList {
            add(points.first())
            for (i in 0 until points.lastIndex) {
                val p0 = points[i]
                val p1 = points[i + 1]
                add(lerp(p0, p1, 0.25))
                add(lerp(p0, p1, 0.75))
            }
            add(points.last())
        }
    }

    /**
     * The wrap-around segment is included and no original vertex survives, so n points yield 2n.
     */
    private fun chaikinClosed(points: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        if (points.size < 3) return points
        return buildList {
            for (i in points.indices) {
                val p0 = points[i]
                val p1 = points[(i + 1) % points.size]
                add(lerp(p0, p1, 0.25))
                add(lerp(p0, p1, 0.75))
            }
        }
    }

    private fun lerp(a: Pair<Double, Double>, b: Pair<Double, Double>, t: Double): Pair<Double, Double> =
        Pair(
            a.first + (b.first - a.first) * t,
            a.second + (b.second - a.second) * t,
        )

    /**
     * Equirectangular projection: the input is (lat, lon) and the output is (x east, y north) in
     * metres, with x scaled by the cosine of the reference latitude.
     */
    private data class LocalProjector(
        val refLat: Double,
        val refLon: Double,
        val cosLat: Double,
    ) {
        fun toLocal(p: Pair<Double, Double>): Pair<Double, Double> {
            val x = (p.second - refLon) * GeoUtils.METERS_PER_DEG_LAT * cosLat
            val y = (p.first - refLat) * GeoUtils.METERS_PER_DEG_LAT
            return x to y
        }

        fun toGeo(p: Pair<Double, Double>): Pair<Double, Double> {
            val lat = refLat + p.second / GeoUtils.METERS_PER_DEG_LAT
            val lon = refLon + p.first / (GeoUtils.METERS_PER_DEG_LAT * cosLat)
            return lat to lon
        }

        companion object {
            /**
             * The reference point is the mean latitude and longitude of the points being
             * projected.
             */
            fun from(path: List<Pair<Double, Double>>): LocalProjector {
                val refLat = path.map { it.first }.average()
                val refLon = path.map { it.second }.average()
                return LocalProjector(refLat, refLon, cos(Math.toRadians(refLat)))
            }
        }
    }
}
