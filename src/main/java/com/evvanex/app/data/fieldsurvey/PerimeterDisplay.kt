package com.evvanex.app.data.fieldsurvey

/**
 * What the perimeter layer draws: the edges + rounded corners, an optional
 * segment-closing link, and a bare fill ring. Fill/stroke colours and widths
 * stay with the caller.
 */
data class PerimeterDisplay(
    /** Open edge polylines (may be empty). */
    val edgePaths: List<List<Pair<Double, Double>>>,
    /** Rounded corner links between consecutive edges. */
    val cornerLinks: List<Pair<Pair<Double, Double>, Pair<Double, Double>>>,
    /** Segment-closing link (start → end); null when there is none. */
    val closingLink: Pair<Pair<Double, Double>, Pair<Double, Double>>?,
    /** Filled + perimeter-ringed polygon, or null when there's no real area. */
    val fillRing: List<Pair<Double, Double>>?,
    val areaSquareMeters: Double?,
)
