// Stands in for ARCore's session types (com.google.ar:core is not served here): a fixed camera
// CAMERA_HEIGHT metres above an unbounded horizontal floor, looking straight down, always tracking.
// Its focal length is the view width in pixels, so a tap at (x, y) hits the floor at
// x' = (x - width/2) * CAMERA_HEIGHT / width, z' = (y - height/2) * CAMERA_HEIGHT / width, y' = -CAMERA_HEIGHT,
// and the view and projection matrices project that point back onto (x, y).
package com.google.ar.core

private const val CAMERA_HEIGHT = 1.5f

class Session

class Config {
    enum class PlaneFindingMode { HORIZONTAL }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    enum class LightEstimationMode { DISABLED }

    lateinit var planeFindingMode: PlaneFindingMode
    lateinit var updateMode: UpdateMode
    lateinit var lightEstimationMode: LightEstimationMode
}

enum class TrackingState { TRACKING }

interface Trackable { val trackingState: TrackingState }

class Plane internal constructor() : Trackable {
    override val trackingState = TrackingState.TRACKING

    /** The floor has no edge. */
    fun isPoseInPolygon(pose: Pose) = true
}

private val floor = Plane()

class Pose(private val x: Float, private val y: Float, private val z: Float) {
    fun tx() = x
    fun ty() = y
    fun tz() = z
}

class Anchor internal constructor() {
    fun detach() {}
}

class HitResult internal constructor(val hitPose: Pose, val trackable: Trackable) {
    fun createAnchor() = Anchor()
}

/** One camera image of a view [width] x [height] pixels. */
class Frame internal constructor(private val width: Int, private val height: Int) {
    val camera = Camera(width, height)

    fun <T : Trackable> getUpdatedTrackables(type: Class<T>): Collection<T> = listOf(floor).filterIsInstance(type)

    fun hitTest(x: Float, y: Float): List<HitResult> {
        val metresPerPx = CAMERA_HEIGHT / width
        return listOf(HitResult(Pose((x - width / 2f) * metresPerPx, -CAMERA_HEIGHT, (y - height / 2f) * metresPerPx), floor))
    }
}

class Camera internal constructor(private val width: Int, private val height: Int) {
    val trackingState = TrackingState.TRACKING

    /** World to camera, column-major: camera x = world x, camera y (screen up) = -world z, camera z = world y. */
    fun getViewMatrix(dest: FloatArray, offset: Int) {
        floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 0f, 1f).copyInto(dest, offset)
    }

    /** Perspective projection with focal length = width px and the principal point at the view centre. */
    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        floatArrayOf(
            2f, 0f, 0f, 0f,
            0f, 2f * width / height, 0f, 0f,
            0f, 0f, -(far + near) / (far - near), -1f,
            0f, 0f, -2f * far * near / (far - near), 0f,
        ).copyInto(dest, offset)
    }
}
