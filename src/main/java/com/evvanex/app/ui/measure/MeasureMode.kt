package com.evvanex.app.ui.measure

/**
 * Only used to pick which measure screen is shown.
 */
internal enum class MeasureMode {
    /** ARCore scene measure. */
    AR,

    /** GPS walk measure. */
    GPS,

    /** Camera measure. */
    CAMERA,
}
