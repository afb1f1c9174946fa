/*
 * Turns recorded survey points, grouped by segment, into map geometry: per-segment render data,
 * loop areas, and perimeters assembled from open straight tracks. Each open segment is reduced to
 * a StraightTrack chord from its first to its last point. The chords are then oriented, ordered
 * and joined into a candidate ring, which is kept only if its area exceeds 1 m² and no two of its
 * edges cross. Distances, path lengths and areas come from GeoUtils, while the crossing test
 * projects lat/lon pairs to local metres around the ring's mean point. Every method is stateless
 * and reads only its arguments.
 */
package com.evvanex.app.data.fieldsurvey

import kotlin.math.cos
import kotlin.math.sqrt

/** Endpoints within this many metres render as touching corners (no overlap/gap). */
const val CORNER_SNAP_M = 5.0
/** Edge endpoints this close get an explicit link so open edges never gap (close-in, no area). */
const val PERIMETER_CLOSE_GAP_M = 25.0
/**
 * Thresholds for isEnclosedBoundary: a segment is a closed loop only with at least 8 points, a
 * path of 40 m or more, a start–end gap of at most 20 m, a path at least 2.5 times that gap, and a
 * closed area of at least 40 m². The 40 m² floor also gates perimeter closure and preview areas.
 */
private const val ENCLOSED_MIN_POINTS = 8
private const val ENCLOSED_MIN_PATH_M = 40.0
private const val ENCLOSED_MIN_AREA_M2 = 40.0
private const val ENCLOSED_MAX_GAP_M = 20.0
private const val ENCLOSED_MIN_PATH_RATIO = 2.5

object SegmentGeometry {

    /**
     * روٹ ٹریک: ابتدائی اور آخری پوائنٹ کے درمیان سیدھی لائن۔
     */
    fun straightOpenPath(segPoints: List<FieldSurveyPoint>): List<Pair<Double, Double>> {
        // Fewer than two points have no chord, so callers get an empty path rather than a single
        // point.
        if (segPoints.size < 2) return emptyList()
        val first = segPoints.first()
        val last = segPoints.last()
        return listOf(first.latitude to first.longitude, last.latitude to last.longitude)
    }

    /**
     * کھلی سیدھی ٹریکس سے بند حد کا رنگ — دو ٹریکس کے لیے بہترین چوکور، ورنہ زنجیر یا سانپ نما رنگ۔
     */
    fun buildMultiTrackStripRing(points: List<FieldSurveyPoint>): List<Pair<Double, Double>>? {
        // Only open segments with at least two points become tracks; loops are left out, since
        // their start–end chord is at most 20 m however large the loop.
        val tracks = points.groupBySegment().mapNotNull { (segmentIndex, segPoints) ->
            if (segPoints.size < 2) return@mapNotNull null
            if (isEnclosedBoundary(segPoints)) return@mapNotNull null
            val first = segPoints.first()
            val last = segPoints.last()
            StraightTrack(
                segmentIndex = segmentIndex,
                start = first.latitude to first.longitude,
                end = last.latitude to last.longitude,
            )
        }
        // A ring needs two or more tracks, so a single track yields null.
        if (tracks.size < 2) return null

        // Equirectangular projection around the mean of all track endpoints: a degree of latitude
        // is METERS_PER_DEG_LAT metres and longitude is scaled by cos(latitude), so x/y are
        // approximate metres east and north of that mean.
        val refLat = tracks.flatMap { t -> listOf(t.start.first, t.end.first) }.average()
        val refLon = tracks.flatMap { t -> listOf(t.start.second, t.end.second) }.average()
        val cosLat = cos(Math.toRadians(refLat))

        fun toXY(p: Pair<Double, Double>): Pair<Double, Double> {
            val x = (p.second - refLon) * GeoUtils.METERS_PER_DEG_LAT * cosLat
            val y = (p.first - refLat) * GeoUtils.METERS_PER_DEG_LAT
            return x to y
        }

        // The first track fixes the reference direction; a chord under 1 m gives no usable
        // direction, so the method returns null.
        val ref = tracks.first()
        val refStart = toXY(ref.start)
        val refEnd = toXY(ref.end)
        val refDx = refEnd.first - refStart.first
        val refDy = refEnd.second - refStart.second
        val refLen = sqrt(refDx * refDx + refDy * refDy)
        if (refLen < 1.0) return null

        // Tracks running against the reference (negative dot product) are flipped, so all chords
        // point the same way, with starts on one side and ends on the other.
        val aligned = tracks.map { track ->
            val a = toXY(track.start)
            val b = toXY(track.end)
            val dot = (b.first - a.first) * refDx + (b.second - a.second) * refDy
            if (dot < 0) track.copy(start = track.end, end = track.start) else track
        }

        // Unit normal to the reference direction. For a reference running due east (dx = 10, dy =
        // 0), perp is (0, 1), so sorting by mid·perp orders the tracks from south to north.
        val perpX = -refDy / refLen
        val perpY = refDx / refLen

        val sorted = aligned.sortedBy { track ->
            val mid = toXY((track.start.first + track.end.first) / 2 to (track.start.second + track.end.second) / 2)
            mid.first * perpX + mid.second * perpY
        }

        // With exactly two tracks the four-corner search decides the ring; the chained and
        // serpentine builders are only tried for three or more.
        if (sorted.size == 2) {
            return bestQuadForTwoTracks(sorted[0], sorted[1])
        }

        // The chained ring walks the unaligned tracks in recording order (segmentIndex). It wins
        // whenever it is valid, even if the serpentine ring would be larger.
        val walkOrder = tracks.sortedBy { it.segmentIndex }
        val chained = buildChainedRing(walkOrder)
        if (chained != null &&
            GeoUtils.polygonAreaSquareMeters(chained) > 1.0 &&
            !ringSegmentsCross(chained)
        ) {
            return chained
        }

        // Fallback: keep whichever of the serpentine and chained rings is valid and larger, or
        // null when neither has over 1 m² without crossing edges.
        val serpentine = buildSerpentineRing(sorted)
        return listOfNotNull(serpentine, chained)
            .mapNotNull { ring ->
                val area = GeoUtils.polygonAreaSquareMeters(ring)
                if (area > 1.0 && !ringSegmentsCross(ring)) ring to area else null
            }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Outlines a strip from laterally sorted, aligned tracks: out through the first start and
     * every end, then back through the starts from last to second. For tracks A, B, C the ring is
     * A.start, A.end, B.end, C.end, C.start, B.start, closing implicitly to A.start. A ring under
     * 1 m² is returned reversed.
     */
    private fun buildSerpentineRing(sorted: List<StraightTrack>): List<Pair<Double, Double>> {
        val ring = mutableListOf<Pair<Double, Double>>()
        ring.add(sorted.first().start)
        for (track in sorted) {
            ring.add(track.end)
        }
        for (i in sorted.lastIndex downTo 1) {
            ring.add(sorted[i].start)
        }
        return if (GeoUtils.polygonAreaSquareMeters(ring) < 1.0) ring.reversed() else ring
    }

    /**
     * Needs at least three tracks. It builds the chain with the first track as recorded and again
     * with it flipped, and keeps whichever ring has the larger area.
     */
    private fun buildChainedRing(tracks: List<StraightTrack>): List<Pair<Double, Double>>? {
        if (tracks.size < 3) return null
        val forward = buildChainedRingFrom(tracks, startReversed = false)
        val reversed = buildChainedRingFrom(tracks, startReversed = true)
        return listOf(forward, reversed).maxByOrNull { GeoUtils.polygonAreaSquareMeters(it) }
    }

    /**
     * Greedy chaining: after the first track, each track is entered from whichever endpoint is
     * nearer the previous exit, so startReversed only affects the first track. A start exactly
     * equal to the last vertex is not repeated, so tracks sharing a corner add one vertex there.
     */
    private fun buildChainedRingFrom(
        tracks: List<StraightTrack>,
        startReversed: Boolean,
    ): List<Pair<Double, Double>> {
        val ring = mutableListOf<Pair<Double, Double>>()
        var prevEnd: Pair<Double, Double>? = null
        for (track in tracks) {
            var a = track.start
            var b = track.end
            if (prevEnd != null) {
                val toA = GeoUtils.distanceMeters(prevEnd.first, prevEnd.second, a.first, a.second)
                val toB = GeoUtils.distanceMeters(prevEnd.first, prevEnd.second, b.first, b.second)
                if (toB < toA) {
                    a = track.end
                    b = track.start
                }
            } else if (startReversed) {
                a = track.end
                b = track.start
            }
            if (ring.isEmpty() || ring.last() != a) {
                ring.add(a)
            }
            ring.add(b)
            prevEnd = b
        }
        return ring
    }

    /**
     * Tries the four vertex orders that join two tracks into a quadrilateral, covering both
     * endpoint pairings walked both ways. It returns the non-crossing order with the largest area
     * over 1 m², or null. For parallel aligned tracks, t0.start→t0.end→t1.end→t1.start is the
     * plain rectangle.
     */
    private fun bestQuadForTwoTracks(t0: StraightTrack, t1: StraightTrack): List<Pair<Double, Double>>? {
        val candidates = listOf(
            listOf(t0.start, t0.end, t1.end, t1.start),
            listOf(t0.start, t1.start, t1.end, t0.end),
            listOf(t0.start, t0.end, t1.start, t1.end),
            listOf(t0.start, t1.end, t1.start, t0.end),
        )
        return candidates
            .mapNotNull { ring ->
                val area = GeoUtils.polygonAreaSquareMeters(ring)
                if (area > 1.0 && !ringSegmentsCross(ring)) ring to area else null
            }
            .maxByOrNull { it.second }
            ?.first
    }

    private fun ringSegmentsCross(ring: List<Pair<Double, Double>>): Boolean {
        // Three or fewer vertices cannot form a self-crossing polygon, so they pass.
        if (ring.size < 4) return false
        val refLat = ring.map { it.first }.average()
        val refLon = ring.map { it.second }.average()
        val cosLat = cos(Math.toRadians(refLat))
        fun toXY(p: Pair<Double, Double>): Pair<Double, Double> {
            val x = (p.second - refLon) * GeoUtils.METERS_PER_DEG_LAT * cosLat
            val y = (p.first - refLat) * GeoUtils.METERS_PER_DEG_LAT
            return x to y
        }
        val pts = ring.map { toXY(it) }
        // Each edge i, from pts[i] to the next point with wrap-around, is tested against every
        // later edge j that shares no vertex with it. This skips j == i + 1, and, when i is 0, the
        // last edge, whose end wraps back to pts[0].
        for (i in pts.indices) {
            val a1 = pts[i]
            val a2 = pts[(i + 1) % pts.size]
            for (j in i + 1 until pts.size) {
                if (j == i || j == (i + 1) % pts.size || (j + 1) % pts.size == i) continue
                val b1 = pts[j]
                val b2 = pts[(j + 1) % pts.size]
                if (segmentsCross(a1, a2, b1, b2)) return true
            }
        }
        return false
    }

    /**
     * The segments cross when each straddles the line through the other. A zero orientation
     * differs from ±1, so an endpoint lying on the other segment counts as a crossing, while fully
     * collinear segments (all four zero) do not.
     */
    private fun segmentsCross(
        a1: Pair<Double, Double>,
        a2: Pair<Double, Double>,
        b1: Pair<Double, Double>,
        b2: Pair<Double, Double>,
    ): Boolean {
        val d1 = orientation(a1, a2, b1)
        val d2 = orientation(a1, a2, b2)
        val d3 = orientation(b1, b2, a1)
        val d4 = orientation(b1, b2, a2)
        return (d1 != d2) && (d3 != d4)
    }

    /**
     * Sign of the 2D cross product of (q − p) and (r − q): 1 for a left turn, -1 for a right turn,
     * 0 when collinear. For p = (0,0), q = (1,0), r = (1,1): v = 1·1 − 0·0 = 1.
     */
    private fun orientation(p: Pair<Double, Double>, q: Pair<Double, Double>, r: Pair<Double, Double>): Int {
        val v = (q.first - p.first) * (r.second - q.second) - (q.second - p.second) * (r.first - q.first)
        return when {
            v > 0 -> 1
            v < 0 -> -1
            else -> 0
        }
    }

    /**
     * A segment reduced to its endpoints as (latitude, longitude) pairs; segmentIndex keeps its
     * recording order for chaining.
     */
    private data class StraightTrack(
        val segmentIndex: Int,
        val start: Pair<Double, Double>,
        val end: Pair<Double, Double>,
    )

    /**
     * Example: a 45 m walk ending 20 m from its start fails, because 45 < 20 × 2.5 = 50. A 60 m
     * walk ending 15 m away passes the ratio test (60 ≥ 37.5) and then still needs a closed area
     * of at least 40 m².
     */
    fun isEnclosedBoundary(segPoints: List<FieldSurveyPoint>): Boolean {
        if (segPoints.size < ENCLOSED_MIN_POINTS) return false
        val path = segPoints.map { it.latitude to it.longitude }
        val pathLen = GeoUtils.pathDistanceMeters(path)
        val s0 = segPoints.first()
        val s1 = segPoints.last()
        val startEndDist = GeoUtils.distanceMeters(s0.latitude, s0.longitude, s1.latitude, s1.longitude)
        if (startEndDist > ENCLOSED_MAX_GAP_M) return false
        if (pathLen < ENCLOSED_MIN_PATH_M) return false
        if (pathLen < startEndDist * ENCLOSED_MIN_PATH_RATIO) return false
        /**
         * The ring is closed by repeating the first point before its area is measured.
         */
        val ring = path + (s0.latitude to s0.longitude)
        return GeoUtils.polygonAreaSquareMeters(ring) >= ENCLOSED_MIN_AREA_M2
    }

    /**
     * Builds one SegmentRenderInfo per segment with at least two points, keyed by segmentIndex.
     * The segment being recorded (isTracking and matching activeSegmentIndex) is never
     * straightened or smoothed, so it shows raw points as they arrive. Open segments can still
     * render as enclosed through the smoothed-loop route.
     */
    fun buildSegmentRenderInfo(
        points: List<FieldSurveyPoint>,
        isTracking: Boolean,
        activeSegmentIndex: Int,
        straightenOpenTracks: Boolean = false,
        smoothDisplayPaths: Boolean = false,
    ): Map<Int, SegmentRenderInfo> =
        points.groupBySegment().mapNotNull { (segmentIndex, segPoints) ->
            val path = segPoints.map { it.latitude to it.longitude }
            if (path.size < 2) return@mapNotNull null

            val pathDist = GeoUtils.pathDistanceMeters(path)
            val isActiveRecording = isTracking && segmentIndex == activeSegmentIndex

            if (!isEnclosedBoundary(segPoints)) {
                // When smoothing is on and the segment has at least 8 points, a non-null smoothed
                // loop renders as enclosed with its own ring and area, even though
                // isEnclosedBoundary said no.
                val smoothLoop =
                    if (smoothDisplayPaths && !isActiveRecording && path.size >= 8) {
                        PathSmoothing.buildSmoothedLoopDisplay(path)
                    } else {
                        null
                    }
                if (smoothLoop != null) {
                    segmentIndex to SegmentRenderInfo(
                        segmentIndex = segmentIndex,
                        path = smoothLoop.displayPath,
                        pathDistanceMeters = pathDist,
                        closingChord = null,
                        closedRing = smoothLoop.closedRing,
                        areaSquareMeters = smoothLoop.areaSquareMeters,
                        isEnclosed = true,
                    )
                } else {
                    // Straightening replaces the path with the first-to-last chord; smoothing
                    // below is skipped whenever straightening is on, so the two never combine.
                    val displayPath =
                        if (straightenOpenTracks && !isActiveRecording) {
                            straightOpenPath(segPoints)
                        } else {
                            path
                        }
                    val renderDisplayPath =
                        when {
                            smoothDisplayPaths && !straightenOpenTracks && !isActiveRecording && path.size >= 3 ->
                                PathSmoothing.smoothPath(
                                    displayPath,
                                    PathSmoothing.displayTolerance(path.size),
                                    PathSmoothing.displayChaikinIterations(path.size),
                                )
                            else -> displayPath
                        }
                    // A straightened two-point path reports its chord length. Otherwise the
                    // distance walked along the raw points is kept, even when the path is
                    // smoothed.
                    val displayDist =
                        if (straightenOpenTracks && !isActiveRecording && renderDisplayPath.size == 2) {
                            GeoUtils.distanceMeters(
                                renderDisplayPath[0].first,
                                renderDisplayPath[0].second,
                                renderDisplayPath[1].first,
                                renderDisplayPath[1].second,
                            )
                        } else {
                            pathDist
                        }
                    segmentIndex to SegmentRenderInfo(
                        segmentIndex = segmentIndex,
                        path = renderDisplayPath,
                        pathDistanceMeters = displayDist,
                        closingChord = null,
                        isEnclosed = false,
                    )
                }
            } else {
                // Loop: the ring is the (possibly smoothed) path closed back to the raw first
                // point, then smoothed as a closed ring when there are at least 4 points. The area
                // is measured on that final ring, so smoothed and raw calls can report different
                // areas.
                val finalPt = segPoints.last()
                val firstPt = segPoints.first()
                val displayPath =
                    if (smoothDisplayPaths && !isActiveRecording && path.size >= 3) {
                        PathSmoothing.smoothPath(
                            path,
                            PathSmoothing.displayTolerance(path.size),
                            PathSmoothing.displayChaikinIterations(path.size),
                        )
                    } else {
                        path
                    }
                val closedRing = displayPath + (firstPt.latitude to firstPt.longitude)
                val renderRing =
                    when {
                        smoothDisplayPaths && !isActiveRecording && path.size >= 4 ->
                            PathSmoothing.smoothClosedRing(
                                closedRing,
                                PathSmoothing.displayTolerance(path.size),
                                PathSmoothing.displayChaikinIterations(path.size),
                            )
                        else -> closedRing
                    }
                segmentIndex to SegmentRenderInfo(
                    segmentIndex = segmentIndex,
                    path = displayPath,
                    pathDistanceMeters = pathDist,
                    closingChord =
                        if (smoothDisplayPaths) {
                            null
                        } else {
                            // Without smoothing, a link from the raw last point back to the raw
                            // first point is drawn; with smoothing it is omitted.
                            listOf(
                                finalPt.latitude to finalPt.longitude,
                                firstPt.latitude to firstPt.longitude,
                            )
                        },
                    closedRing = renderRing,
                    areaSquareMeters = GeoUtils.polygonAreaSquareMeters(renderRing),
                    isEnclosed = true,
                )
            }
        }.toMap()

    /**
     * Uses the default flags (no straightening or smoothing), so areas come from raw closed rings,
     * and only enclosed segments with positive area are listed. Open segments never appear, since
     * the smoothed-loop route needs smoothing on.
     */
    fun segmentAreas(
        points: List<FieldSurveyPoint>,
        isTracking: Boolean,
        activeSegmentIndex: Int,
    ): Map<Int, Double> =
        buildSegmentRenderInfo(points, isTracking, activeSegmentIndex)
            .mapNotNull { (idx, info) ->
                info.areaSquareMeters
                    ?.takeIf { info.isEnclosed && it > 0.0 }
                    ?.let { idx to it }
            }
            .toMap()

    /** بند شدہ دیوار کا رقبہ — segmentAreas میں بھی مل جائے گا، یہ ورژن خام سیگمنٹ کے لیے۔ */
    fun enclosedAreaSquareMeters(segPoints: List<FieldSurveyPoint>): Double? {
        // Same raw ring that segmentAreas measures for a loop: the points closed back to the first
        // one. Segments that are not loops give null.
        if (!isEnclosedBoundary(segPoints)) return null
        val path = segPoints.map { it.latitude to it.longitude }
        val firstPt = segPoints.first()
        val ring = path + (firstPt.latitude to firstPt.longitude)
        return GeoUtils.polygonAreaSquareMeters(ring)
    }

    /**
     * کم از کم تین سیگمنٹس ہوں اور سروے کا آغاز و آخری پوائنٹ 25 میٹر کے اندر ہوں تو کھلی دیواروں سے بنی بند حد۔
     */
    fun detectPerimeterClosure(points: List<FieldSurveyPoint>): PerimeterClosureResult? {
        // Counts every segment group, including loops that buildMultiTrackStripRing later
        // excludes.
        if (points.groupBySegment().size < 3) return null

        // Survey start and end are the earliest and latest points by timestamp across all
        // segments, not the ends of one segment; closure needs them within 25 m.
        val surveyStart = points.minByOrNull { it.timestamp } ?: return null
        val reached = points.maxByOrNull { it.timestamp } ?: return null
        if (GeoUtils.distanceMeters(
                surveyStart.latitude,
                surveyStart.longitude,
                reached.latitude,
                reached.longitude,
            ) > PERIMETER_CLOSE_GAP_M
        ) {
            return null
        }

        // The ring is rechecked against the stricter 40 m² floor, since buildMultiTrackStripRing
        // accepts anything over 1 m².
        val ring = buildMultiTrackStripRing(points) ?: return null
        val area = GeoUtils.polygonAreaSquareMeters(ring)
        if (area < ENCLOSED_MIN_AREA_M2 || ringSegmentsCross(ring)) return null

        return PerimeterClosureResult(ring = ring, areaSquareMeters = area)
    }

    fun surveyStartPoint(points: List<FieldSurveyPoint>): Pair<Double, Double>? {
        // The earliest timestamp wins; on a tie, the first such point in the list is used.
        val first = points.minByOrNull { it.timestamp } ?: return null
        return first.latitude to first.longitude
    }

    fun distanceToSurveyStart(points: List<FieldSurveyPoint>, lat: Double, lon: Double): Double? {
        val start = surveyStartPoint(points) ?: return null
        return GeoUtils.distanceMeters(start.first, start.second, lat, lon)
    }

    /**
     * کھلی حدود سے پیش نظر رقبہ (کم از کم دو سیگمنٹس)۔
     */
    fun previewEnclosureArea(points: List<FieldSurveyPoint>): Double? {
        // Same ring and area checks as detectPerimeterClosure, but it needs only two segments and
        // does not require the survey to end near its start.
        if (points.groupBySegment().size < 2) return null
        val ring = buildMultiTrackStripRing(points) ?: return null
        val area = GeoUtils.polygonAreaSquareMeters(ring)
        if (area < ENCLOSED_MIN_AREA_M2 || ringSegmentsCross(ring)) return null
        return area
    }

    /**
     * Straight-line distance from each segment's first to last point, not the walked length. Loops
     * are included, so they report their small start–end gap.
     */
    fun edgeLengthsMeters(points: List<FieldSurveyPoint>): Map<Int, Double> =
        points.groupBySegment().mapNotNull { (segmentIndex, segPoints) ->
            if (segPoints.size < 2) return@mapNotNull null
            val first = segPoints.first()
            val last = segPoints.last()
            segmentIndex to GeoUtils.distanceMeters(
                first.latitude,
                first.longitude,
                last.latitude,
                last.longitude,
            )
        }.toMap()

    /**
     * Each oriented open track becomes an edge, and consecutive edges are joined end to start. A
     * closing link runs from the chain's last vertex to the survey start when they are over 1 m
     * apart. The fill ring is kept only when its area exceeds 1 m² and its edges do not cross.
     */
    fun buildPerimeterDisplay(points: List<FieldSurveyPoint>): PerimeterDisplay? {
        val oriented = orientTracksForPerimeter(points) ?: return null
        if (oriented.isEmpty()) return null

        val edgePaths = oriented.map { t -> listOf(t.start, t.end) }
        // n oriented tracks give n − 1 corner links; with one track the list is empty.
        val junctionBridges = (0 until oriented.lastIndex).map { i ->
            oriented[i].end to oriented[i + 1].start
        }

        val start = surveyStartPoint(points)
        // An end and the next start merge into one vertex only when they are exactly equal.
        val chainVertices = mutableListOf<Pair<Double, Double>>()
        for (t in oriented) {
            if (chainVertices.isEmpty() || chainVertices.last() != t.start) {
                chainVertices.add(t.start)
            }
            chainVertices.add(t.end)
        }

        val chainLast = chainVertices.lastOrNull()
        val closureBridge = if (chainVertices.size >= 2 && start != null && chainLast != null) {
            val gap = GeoUtils.distanceMeters(chainLast.first, chainLast.second, start.first, start.second)
            if (gap > 1.0) chainLast to start else null
        } else {
            null
        }

        // Two tracks use the quad search. One track gives null, because buildChainedRing needs
        // three tracks and two chain vertices are too few.
        val enclosureRing = if (oriented.size == 2) {
            bestQuadForTwoTracks(oriented[0], oriented[1])
        } else {
            val chained = buildChainedRing(oriented)
                ?: chainVertices.takeIf { it.size >= 3 }
            // The survey start is appended as a final vertex when a closing link exists and the
            // ring's last vertex is within 50 m of it.
            val polygon = when {
                chained == null -> null
                start != null &&
                    closureBridge != null &&
                    GeoUtils.distanceMeters(
                        chained.last().first,
                        chained.last().second,
                        start.first,
                        start.second,
                    ) <= 50.0 ->
                    chained + start
                else -> chained
            }
            polygon?.takeIf { GeoUtils.polygonAreaSquareMeters(it) > 1.0 && !ringSegmentsCross(it) }
        }
        val area = enclosureRing?.let { GeoUtils.polygonAreaSquareMeters(it) }

        return PerimeterDisplay(
            edgePaths,
            junctionBridges,
            closureBridge,
            enclosureRing,
            area,
        )
    }

    /**
     * Open tracks in recording order, extracted the same way as in buildMultiTrackStripRing and
     * sorted by segmentIndex.
     */
    private fun openStraightTracks(points: List<FieldSurveyPoint>): List<StraightTrack> =
        points.groupBySegment().mapNotNull { (segmentIndex, segPoints) ->
            if (segPoints.size < 2) return@mapNotNull null
            if (isEnclosedBoundary(segPoints)) return@mapNotNull null
            val first = segPoints.first()
            val last = segPoints.last()
            StraightTrack(
                segmentIndex = segmentIndex,
                start = first.latitude to first.longitude,
                end = last.latitude to last.longitude,
            )
        }.sortedBy { it.segmentIndex }

    /** ترتیب وار کھلی حد: ہر ٹریک سے اختتام اگلے شروع سے جڑے (ترتیل کارنر جوائن)۔ */
    private fun orientTracksForPerimeter(points: List<FieldSurveyPoint>): List<StraightTrack>? {
        val tracks = openStraightTracks(points)
        if (tracks.isEmpty()) return null
        if (tracks.size == 1) return tracks

        val candidates = listOf(
            orientTracksForPerimeterFrom(tracks, startReversed = false),
            orientTracksForPerimeterFrom(tracks, startReversed = true),
        )
        // Picks the orientation whose end-to-start gaps sum smaller, keeping the unreversed chain
        // on a tie. Example: gaps of 3 m and 4 m (total 7) beat gaps of 12 m and 1 m (total 13).
        return candidates.minByOrNull { chain -> chainLength(chain) }
    }

    /**
     * Sum of the gaps from each track's end to the next track's start, which is the total length
     * of the corner links.
     */
    private fun chainLength(oriented: List<StraightTrack>): Double {
        var total = 0.0
        for (i in 1 until oriented.size) {
            total += GeoUtils.distanceMeters(
                oriented[i - 1].end.first,
                oriented[i - 1].end.second,
                oriented[i].start.first,
                oriented[i].start.second,
            )
        }
        return total
    }

    /**
     * Same greedy orientation as buildChainedRingFrom, but it returns the tracks themselves with
     * start and end swapped where needed, so the chain order can be read from start and end.
     */
    private fun orientTracksForPerimeterFrom(
        tracks: List<StraightTrack>,
        startReversed: Boolean,
    ): List<StraightTrack> {
        val result = mutableListOf<StraightTrack>()
        var prevEnd: Pair<Double, Double>? = null
        for (track in tracks) {
            var a = track.start
            var b = track.end
            if (prevEnd != null) {
                val toA = GeoUtils.distanceMeters(prevEnd.first, prevEnd.second, a.first, a.second)
                val toB = GeoUtils.distanceMeters(prevEnd.first, prevEnd.second, b.first, b.second)
                if (toB < toA) {
                    a = track.end
                    b = track.start
                }
            } else if (startReversed) {
                a = track.end
                b = track.start
            }
            result.add(track.copy(start = a, end = b))
            prevEnd = b
        }
        return result
    }
}
