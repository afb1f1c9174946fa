// Stands in for CameraX's PreviewView (androidx.camera:camera-view is not served here): a plain
// View filled with one dark colour, as there is no camera feed.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context), Preview.SurfaceProvider {
    enum class ImplementationMode { COMPATIBLE }
    enum class ScaleType { FILL_CENTER }

    var implementationMode = ImplementationMode.COMPATIBLE
    var scaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider get() = this

    init { setBackgroundColor(Color.DKGRAY) }
}
