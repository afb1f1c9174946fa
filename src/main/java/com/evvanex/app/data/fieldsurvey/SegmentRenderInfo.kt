package com.evvanex.app.data.fieldsurvey

/**
 * One measured map segment, ready for rendering on canvas and map.
 *
 * Open segments: ordered captured points, optionally with a segment-closing link ([closingChord]).
 * Enclosed segments: [closedRing] + [areaSquareMeters].
 */
data class SegmentRenderInfo(
    val segmentIndex: Int,
    val path: List<Pair<Double, Double>>,
    val pathDistanceMeters: Double = 0.0,
    /** Last→first point link for a shape that is still open. */
    val closingChord: List<Pair<Double, Double>>? = null,
    /**
     * Polygon ring for map fill; null when the segment has none. Fill only when [isEnclosed].
     */
    val closedRing: List<Pair<Double, Double>>? = null,
    /** Planar area in m². */
    val areaSquareMeters: Double? = null,
    /** True when segment is a closed polygon with area — use [closedRing] for fill; skip [closingChord] link. */
    val isEnclosed: Boolean = false,
)
