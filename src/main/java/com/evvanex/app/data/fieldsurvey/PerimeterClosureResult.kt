/*
 * Holds a closed perimeter ring of coordinate pairs and its enclosed area in square metres.
 */
package com.evvanex.app.data.fieldsurvey

data class PerimeterClosureResult(
    val ring: List<Pair<Double, Double>>,
    val areaSquareMeters: Double,
)
