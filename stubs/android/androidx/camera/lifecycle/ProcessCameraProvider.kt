// Stands in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served
// here): getInstance returns an already completed future, and binding always succeeds.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

object ProcessCameraProvider {
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider) }

    fun unbindAll() {}

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: Preview) {}
}
