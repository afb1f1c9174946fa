package com.evvanex.app.data.fieldsurvey

/** Endpoints within this many metres render as touching corners (no overlap/gap). */
const val CORNER_SNAP_M = 5.0
/** Edge endpoints this close get an explicit link so open edges never gap (close-in, no area). */
const val PERIMETER_CLOSE_GAP_M = 25.0
/**
 * Suffixes give the units: points counted, metres, square metres, metres, and a unitless ratio;
 * they are private, so only this file reads them.
 */
private const val ENCLOSED_MIN_POINTS = 8
private const val ENCLOSED_MIN_PATH_M = 40.0
private const val ENCLOSED_MIN_AREA_M2 = 40.0
private const val ENCLOSED_MAX_GAP_M = 20.0
private const val ENCLOSED_MIN_PATH_RATIO = 2.5
