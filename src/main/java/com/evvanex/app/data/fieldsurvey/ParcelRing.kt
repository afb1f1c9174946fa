/*
 * Named parcel boundary whose points are latitude–longitude pairs, open or closed.
 */
package com.evvanex.app.data.fieldsurvey

data class ParcelRing(
    val name: String,
    val points: List<Pair<Double, Double>>,
)
