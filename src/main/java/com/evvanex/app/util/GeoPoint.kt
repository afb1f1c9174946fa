package com.evvanex.app.util

/** A captured GPS reading. */
data class GeoPoint(val latitude: Double, val longitude: Double, val accuracy: Float)
