/*
 * Finds which parcel rings of a ParcelOverlay a walked survey touches, and how much area it takes
 * from each, using JTS geometry in meters. Each operation projects its lat/lon input and the
 * parcel rings through one LocalProjection centered on that input's mean. It then runs buffer,
 * intersects and intersection in that frame, reports JTS areas in m², and converts the largest
 * resulting polygon back to a lat/lon ring. There are two models. In per-track corridors, each
 * segment's line is buffered by a half-width and, by default, only parcels hit by at least two
 * segments are kept. In enclosure, one ring from the walked strip, a smoothed loop or a closed
 * walk is clipped against each parcel. Summary and total methods build on these and format with
 * GeoUtils.formatArea.
 */
package com.evvanex.app.data.fieldsurvey

// ParcelOverlay.totalAreaSquareMeters is in ParcelOverlay.kt

import kotlin.math.cos
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon

object ParcelIntersection {
    /**
     * Default factory; the coordinates it receives are meters in a LocalProjection frame, never
     * degrees.
     */
    private val factory = GeometryFactory()

    /**
     * Half of the corridor width. A 100 m straight track therefore buffers to roughly 100 × 7 + π
     * × 3.5² ≈ 738 m² with rounded ends.
     */
    const val TRACK_HALF_WIDTH_M = 3.5

    /** Parcels the line string passes through (boundary or interior). */
    fun crossesParcels(
        linePoints: List<Pair<Double, Double>>,
        overlay: ParcelOverlay?
    ): List<String> {
        if (overlay == null || linePoints.size < 2) return emptyList()
        // Uses the buffered corridor rather than the bare line, so parcels within
        // TRACK_HALF_WIDTH_M of the path are included. Segment index 0 is only a placeholder
        // before names are deduplicated.
        return computeAcquisitionOverlaps(linePoints, overlay, segmentIndex = 0).map { it.parcelName }.distinct()
    }

    /** Parcels that contain the point (inside the ring). */
    fun parcelsContainingPoint(
        latitude: Double,
        longitude: Double,
        overlay: ParcelOverlay?
    ): List<String> {
        if (overlay == null) return emptyList()
        return overlay.rings.mapNotNull { ring ->
            if (ring.points.size >= 3 &&
                GeoUtils.pointInPolygon(latitude, longitude, ring.points)
            ) {
                // Blank names become "Parcel", so several unnamed rings yield repeated entries
                // that callers cannot tell apart.
                ring.name.ifBlank { "Parcel" }
            } else {
                null
            }
        }
    }

    /** Parcels newly hit when adding [to] from [from] (segment + point containment). */
    fun newlyCrossedParcels(
        from: Pair<Double, Double>?,
        to: Pair<Double, Double>,
        overlay: ParcelOverlay?,
        alreadyCrossed: Set<String>
    ): List<String> {
        if (overlay == null) return emptyList()
        // Insertion-ordered set: segment hits come first, containment hits follow, and a parcel
        // found both ways appears once.
        val hit = linkedSetOf<String>()
        if (from != null) {
            hit.addAll(segmentCrossesParcels(from, to, overlay))
        }
        // Containment is what catches a parcel when from is null and no segment exists yet.
        hit.addAll(parcelsContainingPoint(to.first, to.second, overlay))
        // Filtering is by name, so alreadyCrossed must hold the same names this returns, including
        // the "Parcel" fallback.
        return hit.filter { it !in alreadyCrossed }
    }

    private fun segmentCrossesParcels(
        from: Pair<Double, Double>,
        to: Pair<Double, Double>,
        overlay: ParcelOverlay
    ): List<String> {
        // The projection is centered on the segment midpoint. The bare line is tested without
        // buffering, so touching a boundary counts but passing nearby does not.
        val refLat = (from.first + to.first) / 2.0
        val refLon = (from.second + to.second) / 2.0
        val projection = LocalProjection(refLat, refLon)
        val line = factory.createLineString(
            arrayOf(
                projection.toMeters(from.first, from.second),
                projection.toMeters(to.first, to.second)
            )
        )
        return overlay.rings.mapNotNull { ring ->
            if (ring.points.size < 3) return@mapNotNull null
            val parcel = ringToPolygon(ring, projection) ?: return@mapNotNull null
            if (line.intersects(parcel)) ring.name.ifBlank { "Parcel" } else null
        }
    }

    fun crossesParcelsBySegment(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): Map<Int, List<String>> {
        if (overlay == null || points.isEmpty()) return emptyMap()
        // Goes through computeAcquisitionOverlaps with requireMultiTrackCrossing left true, so a
        // parcel hit by only one segment is absent from the map. Segments left with no names are
        // dropped.
        return acquisitionOverlapsBySegment(points, overlay)
            .mapValues { (_, overlaps) -> overlaps.map { it.parcelName }.distinct() }
            .filterValues { it.isNotEmpty() }
    }

    /**
     * Per-track corridor overlaps with each parcel ring. With [useStripEnclosure]
     * the buffered walked strip of all tracks is intersected with the parcels instead,
     * falling back to the whole strip as "Enclosed area".
     */
    fun computeAcquisitionOverlaps(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?,
        halfWidthMeters: Double = TRACK_HALF_WIDTH_M,
        requireMultiTrackCrossing: Boolean = true,
        useStripEnclosure: Boolean = false
    ): List<AcquiredOverlap> {
        if (points.isEmpty()) return emptyList()

        // Strip mode ignores halfWidthMeters and requireMultiTrackCrossing. With no overlay, or
        // when no parcel intersects, the whole strip is returned as one "Enclosed area" overlap,
        // and that result can itself be empty.
        if (useStripEnclosure) {
            val enclosed = if (overlay != null) {
                computeStripEnclosureOverlaps(points, overlay)
            } else {
                emptyList()
            }
            if (enclosed.isNotEmpty()) return enclosed
            return buildFullStripEnclosureOverlap(points)
        }

        if (overlay == null) return emptyList()

        val overlaps = points
            .groupBySegment()
            .flatMap { (segment, segPoints) ->
                if (segPoints.size < 2) return@flatMap emptyList()
                // Enclosed boundaries use every point; open tracks use only their endpoints.
                val linePoints = if (SegmentGeometry.isEnclosedBoundary(segPoints)) {
                    segPoints.map { it.latitude to it.longitude }
                } else {
                    // Because only the chord between the first and last fix is kept, a curved
                    // walk's corridor follows that straight chord, not the path.
                    val start = segPoints.first()
                    val end = segPoints.last()
                    listOf(start.latitude to start.longitude, end.latitude to end.longitude)
                }
                // Each segment gets its own projection centered on its own points, and its key
                // from groupBySegment becomes segmentIndex.
                computeAcquisitionOverlaps(
                    linePoints,
                    overlay,
                    segmentIndex = segment,
                    halfWidthMeters = halfWidthMeters
                )
            }
        if (!requireMultiTrackCrossing) return overlaps
        // Keeps parcels touched by at least two distinct segments. Example: segments 0 and 1 both
        // hit "A" while segment 2 alone hits "B", so both "A" overlaps survive and "B" is dropped.
        // Grouping is by name, so unnamed rings pooled as "Parcel" count together.
        val multiTrackParcels = overlaps
            .groupBy { it.parcelName }
            .filterValues { group -> group.map { it.segmentIndex }.distinct().size >= 2 }
            .keys
        return overlaps.filter { it.parcelName in multiTrackParcels }
    }

    /** Buffered walked strip around all tracks, intersected with the parcel rings. */
    fun computeStripEnclosureOverlaps(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay
    ): List<AcquiredOverlap> {
        // A null strip from SegmentGeometry yields no overlaps.
        val stripRing = SegmentGeometry.buildMultiTrackStripRing(points) ?: return emptyList()
        return computeStripEnclosureOverlapsFromRing(stripRing, overlay)
    }

    private fun buildFullStripEnclosureOverlap(
        points: List<FieldSurveyPoint>
    ): List<AcquiredOverlap> {
        val stripRing = SegmentGeometry.buildMultiTrackStripRing(points) ?: return emptyList()
        // Fewer than four vertices cannot form a closed triangle, and an area at or below 1 m²
        // counts as no enclosure. The area is the GeoUtils shoelace of the ring, and segmentIndex
        // -1 marks an overlap not tied to one track.
        if (stripRing.size < 4) return emptyList()
        val area = GeoUtils.polygonAreaSquareMeters(stripRing)
        if (area <= 1.0) return emptyList()
        return listOf(
            AcquiredOverlap(
                segmentIndex = -1,
                parcelName = "Enclosed area",
                areaSquareMeters = area,
                ring = stripRing
            )
        )
    }

    /** Repair a tapped/walked polygon with buffer(0) and return its largest exterior ring. */
    fun normalizeEnclosureRing(ring: List<Pair<Double, Double>>): List<Pair<Double, Double>>? {
        // Requires at least four points whether or not the ring is closed, so an open triangle is
        // rejected.
        if (ring.size < 4) return null
        val refLat = ring.map { it.first }.average()
        val refLon = ring.map { it.second }.average()
        val projection = LocalProjection(refLat, refLon)
        val poly = createValidPolygon(ring, projection) ?: return null
        // buffer(0) merges self-intersections, and the result can be multipart. Only the largest
        // polygon's exterior survives: holes are dropped, and it is returned open, without the
        // repeated first point.
        val fixed = runCatching { poly.buffer(0.0) }.getOrNull() ?: return null
        return geometryToLatLonRing(fixed, projection)
    }

    /**
     * Resolve the plot boundary to use for enclosed parcel overlap.
     * Prefers the smoothed walked loop when [preferSmoothed] is set.
     */
    fun resolveSurveyEnclosureRing(
        points: List<FieldSurveyPoint>,
        preferSmoothed: Boolean = true
    ): List<Pair<Double, Double>>? {
        if (points.isEmpty()) return null
        val perSegment = points.groupBySegment()
        // A single segment of at least eight fixes is treated as one walked loop. Shorter or
        // multi-segment surveys skip to the strip and perimeter fallbacks below.
        if (perSegment.size == 1) {
            val segPoints = perSegment.values.first()
            if (segPoints.size >= 8) {
                val walk = segPoints.map { it.latitude to it.longitude }
                if (preferSmoothed) {
                    val smoothed = PathSmoothing.buildSmoothedLoopDisplay(walk)?.closedRing
                    // Once a smoothed ring exists, its normalized result is returned even if null,
                    // so the later options are not tried. The enclosed-boundary branch below
                    // behaves the same way.
                    if (smoothed != null) {
                        return normalizeEnclosureRing(smoothed)
                    }
                }
                if (SegmentGeometry.isEnclosedBoundary(segPoints)) {
                    return normalizeEnclosureRing(walk + walk.first())
                }
                // Open loop walk (real plot wander without perfect closure).
                val gap = GeoUtils.distanceMeters(
                    walk.first().first, walk.first().second,
                    walk.last().first, walk.last().second
                )
                // Only this endpoint-gap branch falls through on failure. A walk whose ends are
                // within 20 m, for example 15 m apart, is closed by appending its first point.
                if (gap <= 20.0) {
                    normalizeEnclosureRing(walk + walk.first())?.let { return it }
                }
            }
        }
        // The remaining order is the strip around all tracks, then perimeter closure detection.
        // Whichever builds first is normalized and returned, even if normalizing gives null.
        SegmentGeometry.buildMultiTrackStripRing(points)?.let { return normalizeEnclosureRing(it) }
        SegmentGeometry.detectPerimeterClosure(points)?.ring?.let { return normalizeEnclosureRing(it) }
        return null
    }

    /** Enclosed boundary intersected with parcels. */
    fun computeEnclosureParcelOverlaps(
        enclosureRing: List<Pair<Double, Double>>,
        overlay: ParcelOverlay
    ): List<AcquiredOverlap> {
        return computeStripEnclosureOverlapsFromRing(enclosureRing, overlay)
    }

    /** Parcel/overlap summary for the resolved survey enclosure ring. */
    fun enclosureParcelSummary(
        enclosureRing: List<Pair<Double, Double>>,
        overlay: ParcelOverlay?
    ): List<String> {
        if (overlay == null) return emptyList()
        // Each line reads "name: formatted area", one per intersecting parcel, for example "Plot
        // A: 2.50 ha".
        return computeEnclosureParcelOverlaps(enclosureRing, overlay).map { overlap ->
            "${overlap.parcelName}: ${GeoUtils.formatArea(overlap.areaSquareMeters)}"
        }
    }

    private fun computeStripEnclosureOverlapsFromRing(
        stripRing: List<Pair<Double, Double>>,
        overlay: ParcelOverlay
    ): List<AcquiredOverlap> {
        if (stripRing.size < 4) return emptyList()
        val refLat = stripRing.map { it.first }.average()
        val refLon = stripRing.map { it.second }.average()
        // The projection is centered on the enclosure ring, so parcels are measured in that ring's
        // frame.
        val projection = LocalProjection(refLat, refLon)
        val stripPolygon = createValidPolygon(stripRing, projection) ?: return emptyList()
        // If buffer(0) throws, the unrepaired polygon is used rather than giving up.
        val strip = runCatching { stripPolygon.buffer(0.0) }.getOrElse { stripPolygon }
        return overlay.rings.mapNotNull { ring ->
            if (ring.points.size < 3) return@mapNotNull null
            val parcel = ringToPolygon(ring, projection) ?: return@mapNotNull null
            if (!strip.intersects(parcel)) return@mapNotNull null
            val clip = safeIntersection(strip, parcel) ?: return@mapNotNull null
            // Area is the full JTS clip in m², including every part of a multipart result, while
            // clipRing holds only the largest part. Clips that only share an edge have zero area
            // and are skipped.
            val area = clip.area
            if (area <= 0.0) return@mapNotNull null
            val clipRing = geometryToLatLonRing(clip, projection) ?: return@mapNotNull null
            AcquiredOverlap(
                segmentIndex = -1,
                parcelName = ring.name.ifBlank { "Parcel" },
                areaSquareMeters = area,
                ring = clipRing
            )
        }
    }

    private fun createValidPolygon(
        ring: List<Pair<Double, Double>>,
        projection: LocalProjection
    ): Polygon? {
        // Any exception, such as from an empty ring or from too few coordinates for a closed
        // shell, yields null.
        return runCatching {
            val coords = ring.map { projection.toMeters(it.first, it.second) }.toTypedArray()
            val closed = if (coords.first().equals2D(coords.last())) coords else coords + coords.first()
            val polygon = factory.createPolygon(closed)
            // An invalid polygon is repaired with buffer(0) and kept only if the repair is a
            // single valid Polygon; a MultiPolygon repair yields null.
            if (polygon.isValid) polygon else {
                val repaired = polygon.buffer(0.0)
                (repaired as? Polygon)?.takeIf { it.isValid }
            }
        }.getOrNull()
    }

    private fun safeIntersection(a: Geometry, b: Geometry): Geometry? {
        // Tries the plain intersection first. On an exception, it retries after repairing each
        // invalid input with buffer(0), and returns null if that also fails.
        return runCatching { a.intersection(b) }.getOrNull()
            ?: runCatching {
                val fixedA = if (a.isValid) a else a.buffer(0.0)
                val fixedB = if (b.isValid) b else b.buffer(0.0)
                fixedA.intersection(fixedB)
            }.getOrNull()
    }

    fun stripEnclosureSummary(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): List<String> {
        // Same fallback as the strip branch of computeAcquisitionOverlaps: no overlay, or no
        // parcel hit, reports the whole strip as "Enclosed area".
        val overlaps = if (overlay != null) {
            computeStripEnclosureOverlaps(points, overlay).ifEmpty {
                buildFullStripEnclosureOverlap(points)
            }
        } else {
            buildFullStripEnclosureOverlap(points)
        }
        return overlaps.map { overlap ->
            "${overlap.parcelName}: ${GeoUtils.formatArea(overlap.areaSquareMeters)}"
        }
    }

    fun enclosedSurveyAreaSquareMeters(points: List<FieldSurveyPoint>): Double? {
        val ring = resolveSurveyEnclosureRing(points, preferSmoothed = true)
        if (ring != null) {
            // Area is the GeoUtils shoelace of the resolved ring, and 1 m² or less gives null.
            // Perimeter closure is used only when no ring resolves at all.
            val area = GeoUtils.polygonAreaSquareMeters(ring)
            return area.takeIf { it > 1.0 }
        }
        return SegmentGeometry.detectPerimeterClosure(points)?.areaSquareMeters
    }

    fun parcelOverlapAreaSquareMeters(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): Double? {
        if (overlay == null || points.isEmpty()) return null
        val ring = resolveSurveyEnclosureRing(points, preferSmoothed = true) ?: return null
        // Summed across parcels, so land shared by overlapping parcel rings counts once per
        // parcel. A zero total becomes null.
        return computeEnclosureParcelOverlaps(ring, overlay)
            .sumOf { it.areaSquareMeters }
            .takeIf { it > 0.0 }
    }

    fun totalStripEnclosureArea(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): Double {
        val overlaps = if (overlay != null) {
            computeStripEnclosureOverlaps(points, overlay).ifEmpty {
                buildFullStripEnclosureOverlap(points)
            }
        } else {
            buildFullStripEnclosureOverlap(points)
        }
        // Returns 0.0, not null, when there are neither overlaps nor a strip.
        return overlaps.sumOf { it.areaSquareMeters }
    }

    /**
     * Summary of parcels crossed by at least two tracks, with each track's overlap area.
     */
    fun multiTrackAcquisitionSummary(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): List<String> {
        if (overlay == null || points.isEmpty()) return emptyList()

        // Collects every overlap unfiltered, then applies the two-segment rule itself, so each
        // surviving parcel keeps all its track parts for one line.
        val overlaps = computeAcquisitionOverlaps(points, overlay, requireMultiTrackCrossing = false)
        return overlaps
            .groupBy { it.parcelName }
            .filterValues { group -> group.map { it.segmentIndex }.distinct().size >= 2 }
            .map { (parcelName, group) ->
                val parcelArea = overlay.rings.firstOrNull { it.name == parcelName }
                    ?.let { GeoUtils.parcelAreaSquareMeters(it.points) }
                val parcelLabel = parcelArea?.let { GeoUtils.formatArea(it) } ?: parcelName
                // Each part is segmentLabel of the track index plus its formatted area, joined
                // with " + " in overlap order.
                val tracksPart = group.joinToString(" + ") { overlap ->
                    "${segmentLabel(overlap.segmentIndex)} ${GeoUtils.formatArea(overlap.areaSquareMeters)}"
                }
                "$parcelName ($parcelLabel): $tracksPart"
            }
    }

    fun acquisitionOverlapsBySegment(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?,
        halfWidthMeters: Double = TRACK_HALF_WIDTH_M
    ): Map<Int, List<AcquiredOverlap>> {
        // halfWidthMeters goes positionally into the third parameter. requireMultiTrackCrossing
        // stays true, so only parcels hit by two or more segments appear.
        return computeAcquisitionOverlaps(points, overlay, halfWidthMeters)
            .groupBy { it.segmentIndex }
    }

    /**
     * Land acquired from a single walked track (one segment line buffered to corridor width).
     */
    fun computeAcquisitionOverlaps(
        linePoints: List<Pair<Double, Double>>,
        overlay: ParcelOverlay,
        segmentIndex: Int,
        halfWidthMeters: Double = TRACK_HALF_WIDTH_M
    ): List<AcquiredOverlap> {
        if (linePoints.size < 2) return emptyList()
        val refLat = linePoints.map { it.first }.average()
        val refLon = linePoints.map { it.second }.average()
        // The projection is centered on this track's points, and parcel rings anywhere in the
        // overlay are projected into the same frame.
        val projection = LocalProjection(refLat, refLon)
        val line = factory.createLineString(
            linePoints.map { projection.toMeters(it.first, it.second) }.toTypedArray()
        )
        // Round-capped buffer, so the corridor extends halfWidthMeters past each end as well as to
        // each side.
        val corridor = line.buffer(halfWidthMeters)
        return overlay.rings.mapNotNull { ring ->
            if (ring.points.size < 3) return@mapNotNull null
            val parcel = ringToPolygon(ring, projection) ?: return@mapNotNull null
            if (!corridor.intersects(parcel)) return@mapNotNull null
            // Area is measured on the whole clip in m²; the returned ring keeps only the largest
            // polygon of a multipart clip.
            val clip = corridor.intersection(parcel)
            val area = clip.area
            if (area <= 0.0) return@mapNotNull null
            val latLonRing = geometryToLatLonRing(clip, projection) ?: return@mapNotNull null
            AcquiredOverlap(
                segmentIndex = segmentIndex,
                parcelName = ring.name.ifBlank { "Parcel" },
                areaSquareMeters = area,
                ring = latLonRing
            )
        }
    }

    /** Total acquired area per parcel (sum across all track segments). */
    fun acquiredParcels(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?
    ): Map<String, Double> {
        if (overlay == null || points.isEmpty()) return emptyMap()
        // Uses the default multi-track rule, so parcels touched by a single segment are absent.
        // Areas from different segments are added, counting ground where corridors overlap once
        // per track.
        return computeAcquisitionOverlaps(points, overlay)
            .groupBy { it.parcelName }
            .mapValues { (_, overlaps) -> overlaps.sumOf { it.areaSquareMeters } }
            .filterValues { it > 0.0 }
    }

    /**
     * Zero when overlay is null or nothing qualifies; like acquiredParcels, it keeps only
     * multi-track parcels.
     */
    fun totalAcquiredArea(points: List<FieldSurveyPoint>, overlay: ParcelOverlay?): Double =
        computeAcquisitionOverlaps(points, overlay).sumOf { it.areaSquareMeters }

    fun acquisitionSummaryLines(
        points: List<FieldSurveyPoint>,
        overlay: ParcelOverlay?,
        useStripEnclosure: Boolean = false
    ): List<String> {
        // Preference order: strip enclosure lines when requested and non-empty, then multi-track
        // lines, then a prompt when there are fewer than two segments.
        if (useStripEnclosure) {
            val strip = stripEnclosureSummary(points, overlay)
            if (strip.isNotEmpty()) return strip
        }
        val multiTrack = multiTrackAcquisitionSummary(points, overlay)
        if (multiTrack.isNotEmpty()) return multiTrack
        val segmentCount = points.groupBySegment().size
        if (segmentCount < 2 && overlay != null && points.isNotEmpty()) {
            return listOf("Add a 2nd track through the same parcel to show acquired overlap (e.g. 2 ares plot)")
        }
        return computeAcquisitionOverlaps(points, overlay).map { overlap ->
            "${segmentLabel(overlap.segmentIndex)} × ${overlap.parcelName}: ${GeoUtils.formatArea(overlap.areaSquareMeters)}"
        }
    }

    private fun ringToPolygon(ring: ParcelRing, projection: LocalProjection): Polygon? {
        val coords = ring.points.map { projection.toMeters(it.first, it.second) }.toTypedArray()
        if (coords.size < 3) return null
        // Appends the first coordinate when the ring is open, so JTS receives a closed shell;
        // validity is not checked here.
        val closed = if (coords.first().equals2D(coords.last())) coords else coords + coords.first()
        return factory.createPolygon(closed)
    }

    private fun geometryToLatLonRing(
        geometry: Geometry,
        projection: LocalProjection
    ): List<Pair<Double, Double>>? {
        val polygon = extractLargestPolygon(geometry) ?: return null
        val exterior = polygon.exteriorRing.coordinates
        if (exterior.size < 4) return null
        // Drops the closing coordinate so callers get an open ring; interior rings are discarded.
        return exterior.dropLast(1).map { projection.toLatLon(it) }
    }

    private fun extractLargestPolygon(geometry: Geometry): Polygon? {
        // Picks the polygon with strictly the largest area, searching nested collections. Empty,
        // line-only or point-only geometries yield null.
        return when (geometry) {
            is Polygon -> geometry
            is MultiPolygon -> {
                var best: Polygon? = null
                var bestArea = 0.0
                for (i in 0 until geometry.numGeometries) {
                    val p = geometry.getGeometryN(i) as Polygon
                    if (p.area > bestArea) {
                        bestArea = p.area
                        best = p
                    }
                }
                best
            }
            is GeometryCollection -> {
                var best: Polygon? = null
                var bestArea = 0.0
                for (i in 0 until geometry.numGeometries) {
                    val g = extractLargestPolygon(geometry.getGeometryN(i)) ?: continue
                    if (g.area > bestArea) {
                        bestArea = g.area
                        best = g
                    }
                }
                best
            }
            else -> null
        }
    }

    /** Rough local flat-earth projection centered on reference lat/lon. */
    private class LocalProjection(private val refLat: Double, private val refLon: Double) {
        /**
         * Equirectangular mapping: x is meters east and y meters north of the reference, with
         * longitude shrunk by the cosine of the reference latitude. At 60° latitude, 0.001° of
         * longitude is about 55.7 m, and toLatLon inverts this exactly.
         */
        private val cosLat = cos(Math.toRadians(refLat))

        fun toMeters(lat: Double, lon: Double): Coordinate {
            val x = (lon - refLon) * GeoUtils.METERS_PER_DEG_LAT * cosLat
            val y = (lat - refLat) * GeoUtils.METERS_PER_DEG_LAT
            return Coordinate(x, y)
        }

        fun toLatLon(coord: Coordinate): Pair<Double, Double> {
            val lat = refLat + coord.y / GeoUtils.METERS_PER_DEG_LAT
            val lon = refLon + coord.x / (cosLat * GeoUtils.METERS_PER_DEG_LAT)
            return lat to lon
        }
    }
}
