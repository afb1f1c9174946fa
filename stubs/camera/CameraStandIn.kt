// Stand-in for the system camera app, written for tests: under Robolectric no camera app answers
// MediaStore.ACTION_IMAGE_CAPTURE, so this answers it the way the camera does: it writes a plain
// JPEG (a solid-colour android.graphics.Bitmap) to the intent's EXTRA_OUTPUT Uri and returns
// RESULT_OK. It is served through androidx.test's IntentStubberRegistry, which Robolectric's
// instrumentation asks before it starts an activity; the result reaches the app's
// ActivityResultContracts like the real camera's. Other intents are left to Robolectric.
// Loaded inside the Robolectric sandbox (AppTestRunner shares only com.evvanex.stubs.backend).
package com.evvanex.stubs.camera

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.intent.IntentStubber
import androidx.test.runner.intent.IntentStubberRegistry
import java.util.concurrent.CopyOnWriteArrayList

object CameraStandIn : IntentStubber {
    /** Colour of the photos taken; JPEG keeps it within a few levels. */
    const val PHOTO_COLOR: Int = 0xFF3C8C50.toInt()
    const val WIDTH = 640
    const val HEIGHT = 480

    /** The Uris written so far, oldest first. */
    val taken: MutableList<Uri> = CopyOnWriteArrayList()

    /** Answers capture intents from now on (call in @Before; graphics mode NATIVE for a real JPEG). */
    fun install() {
        taken.clear()
        // Robolectric gives every test a new data directory, while FileProvider keeps each
        // authority's roots for the whole process: forget the previous test's roots.
        val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        synchronized(roots) { roots.clear() }
        IntentStubberRegistry.reset()
        IntentStubberRegistry.load(this)
    }

    fun uninstall() {
        IntentStubberRegistry.reset()
    }

    override fun getActivityResultForIntent(intent: Intent): Instrumentation.ActivityResult? {
        if (intent.action != MediaStore.ACTION_IMAGE_CAPTURE) return null
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            ?: return Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null)
        val photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).apply { eraseColor(PHOTO_COLOR) }
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        resolver.openOutputStream(output)!!.use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        taken += output
        return Instrumentation.ActivityResult(Activity.RESULT_OK, null)
    }

    /** True when [argb] is the photo colour, give or take JPEG's rounding. */
    fun isPhotoColor(argb: Int): Boolean =
        listOf(Color::red, Color::green, Color::blue).all { c -> kotlin.math.abs(c(argb) - c(PHOTO_COLOR)) <= 6 }
}
