package com.evvanex.app.ui.measure

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.util.Localization.t
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import kotlin.math.roundToInt

/** J19 on MeasureEntryScreen: GPS fixes from the location stand-in, AR taps on the stand-in floor, camera taps. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MeasureJobsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()

    @After fun noAr() {
        System.clearProperty("evvanex.ar.available")
    }

    private fun show() = compose.setContent { EvvanexTheme { MeasureEntryScreen(onBack = {}) } }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun waitFor(what: () -> Boolean) = try {
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); what() }
    } catch (e: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString())
        throw e
    }

    /** A tap at a fraction of the root's width, at its mid height, clear of the top bar and bottom panel. */
    private fun tapAt(fractionOfWidth: Float) {
        compose.onRoot().performTouchInput { click(Offset(width * fractionOfWidth, height / 2f)) }
        compose.waitForIdle()
    }

    /** A fresh GPS fix [north] metres north of 23°N 77°E, metres taken on the haversine's sphere. */
    private fun feedFix(north: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.0 + Math.toDegrees(north / 6_371_000.0)
            longitude = 77.0
            accuracy = 3f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = time * 1_000_000
        },
    )

    @Test
    fun arUnavailableStartsInGpsModeAndMeasuresBetweenTwoFixes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        show()
        assertTrue(shown(t("measure_gps_title")))
        // AR is not offered as a dead end: the switch is refused while ARCore reports no support.
        tap(t("camera_ar_measure"))
        compose.waitForIdle()
        assertFalse(shown(t("measure_ar_title")))

        // No fix at all: the request times out and says so.
        tap(t("set_point_a"))
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(9_000)
        waitFor { shown(t("survey_location_failed")) }

        feedFix(0.0)
        tap(t("set_point_a"))
        waitFor { !shown(t("survey_location_failed")) }
        compose.onNodeWithText(t("set_point_b")).assertIsEnabled()
        feedFix(42.0)
        tap(t("set_point_b"))
        waitFor { shown("42.0 m") }
    }

    @Test
    fun arModeMeasuresBetweenTwoHitsOnTheFloorAndSwitchesToGps() {
        System.setProperty("evvanex.ar.available", "true")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show()
        // The first camera frame has arrived once the status asks for point A.
        waitFor { shown(t("ar_tap_point_a")) }
        tapAt(0.25f)
        tapAt(0.75f)
        // Half the view's width apart, with the camera 1.5 m above the floor and a focal length of one width.
        waitFor { shown("0.75 m") }

        tap(t("use_gps_instead"))
        waitFor { shown(t("measure_gps_title")) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraModeCalibratesAgainstAReferenceLength() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show()
        tap(t("camera_measure"))
        waitFor { shown(t("camera_measure_help")) }
        val width = compose.onRoot().fetchSemanticsNode().size.width
        val pxApart = (width * 0.25f).roundToInt()

        tapAt(0.5f - 0.125f)
        tapAt(0.5f + 0.125f)
        assertTrue(drawnTexts().toString(), "$pxApart px" in drawnTexts())

        // A zero reference length is refused: the line stays in pixels.
        val reference = compose.onNode(hasSetTextAction() and hasText(t("reference_cm")))
        reference.performTextClearance()
        reference.performTextInput("0")
        tap(t("calibrate"))
        assertTrue("$pxApart px" in drawnTexts())

        reference.performTextClearance()
        reference.performTextInput("10")
        tap(t("calibrate"))
        assertTrue(drawnTexts().toString(), "10.0 cm \u00b7 0.10 m" in drawnTexts())

        // A third tap starts a new pair, measured with the same scale: twice as long, twice the length.
        tapAt(0.5f - 0.25f)
        tapAt(0.5f + 0.25f)
        assertTrue(drawnTexts().toString(), "20.0 cm \u00b7 0.20 m" in drawnTexts())
    }

    /** The strings the overlay draws on a software canvas (the camera measure's readout has no semantics). */
    private fun drawnTexts(): List<String> {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val canvas = object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    texts += text
                }
            }
            view.draw(canvas)
        }
        return texts
    }
}
