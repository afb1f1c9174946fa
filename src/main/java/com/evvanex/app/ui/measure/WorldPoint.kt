/*
 * Holds an ARCore world pose with an optional anchor so measured points can report straight-line
 * distance between them. Points are built from a hit test via fromHit, and detach releases the
 * anchor, if there is one.
 */
package com.evvanex.app.ui.measure

import com.google.ar.core.Anchor
import com.google.ar.core.HitResult
import com.google.ar.core.Pose
import kotlin.math.sqrt

internal data class WorldPoint(
    val pose: Pose,
    val anchor: Anchor?,
) {
    /**
     * Euclidean distance between the stored pose translations only, ignoring the anchor's current
     * pose; for example, (0,0,0) to (3,4,0) gives 5.
     */
    fun distanceTo(other: WorldPoint): Float {
        val dx = pose.tx() - other.pose.tx()
        val dy = pose.ty() - other.pose.ty()
        val dz = pose.tz() - other.pose.tz()
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    fun detach() {
        // A null anchor is skipped, and any exception thrown while detaching is discarded.
        runCatching { anchor?.detach() }
    }

    companion object {
        // Anchor creation may fail (e.g. tracking lost); the point then keeps only its pose.
        fun fromHit(hit: HitResult): WorldPoint {
            val anchor: Anchor? = runCatching { hit.createAnchor() }.getOrNull()
            return WorldPoint(pose = hit.hitPose, anchor = anchor)
        }
    }
}
