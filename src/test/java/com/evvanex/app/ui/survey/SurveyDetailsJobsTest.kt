/*
 * Drives SurveyDetailsScreen and SurveyKhasraMapScreen against the application's repositories and
 * the shared backend, recording each navigation callback as a string in calls instead of
 * navigating. setUp logs in as the surveyor, grants CAMERA and goes online. Tests that change data
 * first make their own draft with newDraft, so the seeded surveys keep their values. show() sets
 * AppGlobals.surveyBrowseIds before the content, because the screen pages through that list.
 * waitFor idles the main looper on each poll, and tearDown resets the camera and backend
 * reachability.
 */
package com.evvanex.app.ui.survey

import android.Manifest
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.TestNetwork
import com.evvanex.app.constants.ApiEndpoints
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.screens.SurveyDetailsScreen
import com.evvanex.app.ui.screens.SurveyKhasraMapScreen
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.util.AppGlobals
import com.evvanex.app.util.Localization.t
import com.evvanex.stubs.backend.StandInBackend
import com.evvanex.stubs.camera.CameraStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * J11 and J12 on SurveyDetailsScreen and SurveyKhasraMapScreen with the application's
 * repositories, against the stand-in backend and the camera stand-in (no GPS: location is refused).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurveyDetailsJobsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val backend = StandInBackend.shared
    private val surveyor = "9876500002"
    /**
     * Callbacks in the order they fired, for example "pdf 42". The tests compare it against the
     * exact sequence expected.
     */
    private val calls = mutableListOf<String>()

    @Before fun setUp() {
        runBlocking {
            app.authRepository.logout()
            // Login uses the code the backend last issued for this number. getOrThrow fails setUp
            // if either step fails.
            app.authRepository.requestOtp(surveyor).getOrThrow()
            app.authRepository.verifyOtp(surveyor, backend.lastOtp(surveyor)!!).getOrThrow()
        }
        CameraStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        TestNetwork.online(app)
    }

    @After fun tearDown() {
        CameraStandIn.uninstall()
        backend.unreachable = false
    }

    private fun show(surveyId: Int, browseIds: List<Int> = listOf(surveyId)) {
        // The screen pages through this list, so it must be set before the content is composed. It
        // defaults to just the shown survey.
        AppGlobals.surveyBrowseIds = browseIds
        compose.setContent {
            EvvanexTheme {
                SurveyDetailsScreen(
                    surveyId = surveyId,
                    surveyRepository = app.surveyRepository,
                    isDark = false,
                    onBack = { calls += "back" },
                    onOpenPdf = { calls += "pdf $it" },
                    onEditInWebView = { calls += "edit $it" },
                    onOpenKhasraMap = { k, lat, lng, id -> calls += "map $k $lat $lng $id" },
                    onStartFieldSurvey = { k, id -> calls += "field $k $id" },
                )
            }
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /** A button of the page (scrolled to) or of the action panel below the pager. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tapPanel(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits with the main looper running, where the screen's coroutines resume. */
    private fun waitFor(what: () -> Boolean) = try {
        // Each poll runs the pending main-looper tasks, where results are delivered. The limit is
        // 30 seconds.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); what() }
    } catch (e: ComposeTimeoutException) {
        // The semantics tree is printed for diagnosis, then the timeout is rethrown.
        println(compose.onRoot().printToString())
        throw e
    }

    /** A fresh draft of village 101 (a clone of 1001), so no seeded survey changes. */
    private fun newDraft(extra: Map<String, Any?> = emptyMap()): Int = runBlocking {
        // The clone's server id is taken from the repository result, and a null id fails here.
        val id = app.surveyRepository.cloneSurvey(1001).getOrThrow()!!
        // Extra fields are applied as a separate update, and only when any are given.
        if (extra.isNotEmpty()) app.surveyRepository.updateSurvey(id, extra).getOrThrow()
        id
    }

    @Suppress("DEPRECATION")
    private fun answerPermissionRequest() {
        compose.waitForIdle()
        compose.runOnUiThread {
            val request = shadowOf(compose.activity).lastRequestedPermission ?: error("no permission request")
            // Reports each permission as granted only if the app holds it, so CAMERA passes and
            // location is refused.
            val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
    }

    @Test
    fun j11ShowsACoalSurveyWithItsMbNamesAndSwipesToTheNext() {
        val mb = mapOf(
            "survey_id" to 2001, "landowner_id" to 0, "house_owner" to mapOf("same_as_landowner" to true),
            "house_lines" to listOf(mapOf("detail_id" to 3, "length_ft" to 10.0, "width_ft" to 12.0)),
        )
        // Posts an MB record for 2001 directly through the API, so the details screen has a house
        // line to show. The test expects detail_id 3 to appear as "Tin-roof shed".
        runBlocking { assertTrue(ApiClient.api.postByUrl(ApiClient.apiUrl(ApiEndpoints.coalSurveyMb(2001)), mb).isSuccessful) }
        // Two ids in the browse list give the pager a second page for the swipe.
        show(2001, listOf(2001, 2002))
        waitFor { shown("C-101") && shown(t("measuring_book")) }
        assertTrue(compose.onAllNodesWithText("Tin-roof shed", substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue(shown(t("swipe_surveys_hint")) && shown("1/2"))

        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor { shown("C-102") && shown("2/2") }
        // The swipe hint is shown only on the first page.
        assertTrue(!shown(t("swipe_surveys_hint")))
    }

    @Test
    fun j11AddsAPhotoThatReachesTheServer() {
        val id = newDraft()
        show(id)
        waitFor { shown(t("capture_photo")) }
        assertTrue(shown("${t("survey_photos")} (0)"))

        tapPanel(t("capture_photo"))
        answerPermissionRequest()
        // The photo count rising to 1 marks a finished upload, after which the backend must hold
        // exactly one non-empty photo.
        waitFor { shown("${t("survey_photos")} (1)") }
        val photo = backend.photosOf(id).single()
        assertTrue(backend.photoBytes((photo["id"] as Number).toInt())!!.isNotEmpty())
    }

    @Test
    fun j11PhotoUploadFailureIsShownAndNothingIsAttached() {
        val id = newDraft()
        show(id)
        waitFor { shown(t("capture_photo")) }
        backend.unreachable = true
        tapPanel(t("capture_photo"))
        answerPermissionRequest()
        // Waits until a photo was taken and the uploading indicator has gone, which means the
        // failed upload has ended.
        waitFor { CameraStandIn.taken.isNotEmpty() && !shown(t("uploading_photo")) }
        backend.unreachable = false
        assertTrue(shown("${t("survey_photos")} (0)"))
        assertTrue(backend.photosOf(id).isEmpty())
    }

    @Test
    fun j11SubmitsADraft() {
        val id = newDraft()
        show(id)
        waitFor { shown(t("submit_survey")) }
        tap(t("submit_survey"))
        // The submit button disappears once the survey is in the submitted state.
        waitFor { shown("Submitted") && !shown(t("submit_survey")) }
        assertEquals("submitted", backend.survey(id)!!["state"])
    }

    @Test
    fun j11OpensTheMapTheFieldSurveyThePdfAndTheEditor() {
        // Coordinates are set so that the map action has a position to pass on.
        val id = newDraft(mapOf("latitude" to 22.3456, "longitude" to 82.6789))
        show(id)
        waitFor { shown(t("view_on_map")) }
        tapPanel(t("view_on_map"))
        tapPanel(t("start_field_survey"))
        tapPanel(t("view_pdf"))
        compose.onNodeWithContentDescription(t("edit_survey")).performClick()
        compose.onNodeWithContentDescription(t("back")).performClick()
        // The order matches the taps, and each callback carries the clone's khasra "12/1-copy" and
        // its id.
        assertEquals(
            listOf("map 12/1-copy 22.3456 82.6789 $id", "field 12/1-copy $id", "pdf $id", "edit $id", "back"),
            calls,
        )
    }

    @Test
    fun j11ASurveyTheServerDoesNotHaveShowsAnError() {
        // An id the backend has no survey for must give the error and no actions.
        show(999_999)
        waitFor { shown(t("error_loading_survey")) }
        assertTrue(!shown(t("view_on_map")) && !shown(t("capture_photo")))
    }

    @Test
    fun j12ShowsTheKhasraPointOnTheOsmMap() {
        compose.setContent {
            EvvanexTheme {
                SurveyKhasraMapScreen(khasra = "12/1", latitude = 22.3456, longitude = 82.6789, onBack = { calls += "back" }, surveyId = 1001)
            }
        }
        // The label shows both coordinates with six decimals.
        waitFor { shown(t("khasra_map_coords", "22.345600", "82.678900")) }
        // The osmdroid map is an Android View rather than a Compose node, so it is found by
        // walking the activity's view tree.
        val map = findMapView(compose.activity.window.decorView)!!
        // Exactly one marker, at the given coordinates and titled with the khasra.
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals(22.3456, marker.position.latitude, 1e-9)
        assertEquals(82.6789, marker.position.longitude, 1e-9)
        assertEquals("12/1", marker.title)
        compose.onNodeWithContentDescription(t("back")).performClick()
        assertEquals(listOf("back"), calls)
    }

    /**
     * Depth-first search that returns the first MapView found, or null when there is none.
     */
    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }
}
