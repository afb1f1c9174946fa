package com.evvanex.app.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange

import kotlin.math.abs

/**
 * Awaits a single swipe gesture on the tab area. Once the drag passes the
 * touch slop its direction is fixed; a mostly-vertical drag is abandoned.
 * When the pointer lifts after a horizontal drag of at least [thresholdPx],
 * [onSwipeLeft] fires for a leftward drag and [onSwipeRight] otherwise.
 *
 * Horizontal touches are consumed so the swipe does not also scroll content
 * underneath; vertical touches are left untouched.
 */
private suspend fun AwaitPointerEventScope.detectTabSwipe(
    thresholdPx: Float,
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit
) {
    // Accepts an already consumed down so the swipe still starts when a child has handled the
    // touch.
    val down = awaitFirstDown(requireUnconsumed = false)
    var trackedId = down.id
    var totalDx = 0f
    var totalDy = 0f
    var horizontal: Boolean? = null

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is lifted or gone, the first one still down is followed so a
        // swipe survives a finger change.
        val change = event.changes.firstOrNull { it.id == trackedId && it.pressed }
            ?: event.changes.firstOrNull { it.pressed }
        if (change == null || !change.pressed) {
            // Finger lifted: fire if this was a qualifying horizontal swipe.
            if (horizontal == true && kotlin.math.abs(totalDx) >= thresholdPx) {
                if (totalDx < 0f) onSwipeLeft() else onSwipeRight()
            }
            break
        }

        val delta = change.positionChange()
        totalDx += delta.x
        totalDy += delta.y

        if (horizontal == null) {
            val touchSlop = viewConfiguration.touchSlop
            if (kotlin.math.abs(totalDx) > touchSlop ||
                kotlin.math.abs(totalDy) > touchSlop
            ) {
                // Ties count as vertical, e.g. dx 12, dy 12 gives up on the gesture.
                horizontal = abs(totalDx) > abs(totalDy)
                if (horizontal == false) {
                    // Vertical drag: out of our concern, leave it for scrolling.
                    break
                }
            }
        }

        // Consumed only after the direction is fixed, so touches under the slop still reach
        // content below.
        if (horizontal == true) change.consume()
        // Follow whichever pointer was used, including a fallback one.
        trackedId = change.id
    }
}
