// Stands in for CameraX's Preview and CameraSelector (androidx.camera:camera-core is not served
// here): plain values that ProcessCameraProvider binds without a camera.
package androidx.camera.core

class Preview private constructor() {
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    fun setSurfaceProvider(provider: SurfaceProvider) {}
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
