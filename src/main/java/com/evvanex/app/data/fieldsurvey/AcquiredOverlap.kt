package com.evvanex.app.data.fieldsurvey

/** Overlap of an acquired parcel with a segment, with its area and outline ring. */
data class AcquiredOverlap(
    val segmentIndex: Int,
    val parcelName: String,
    val areaSquareMeters: Double,
    val ring: List<Pair<Double, Double>>
)
