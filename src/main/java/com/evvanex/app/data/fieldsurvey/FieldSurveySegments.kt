package com.evvanex.app.data.fieldsurvey

/** Groups points that belong to the same measured edge, sorted by segment index. */
fun List<FieldSurveyPoint>.groupBySegment(): Map<Int, List<FieldSurveyPoint>> =
    groupBy { it.segmentIndex }.toSortedMap()

/**
 * Segment indices are zero-based, so index 0 is shown as "Edge 1".
 */
fun segmentLabel(index: Int): String = "Edge ${index + 1}"
