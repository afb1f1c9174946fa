package com.evvanex.app.ui.fieldsurvey

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.TestNetwork
import com.evvanex.app.data.fieldsurvey.FieldSurveyMapSource
import com.evvanex.app.data.fieldsurvey.FieldSurveyMode
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.location.FieldSurveyTrackingService
import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyDetailScreen
import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyHubScreen
import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyScreen
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.util.AppLanguage
import com.evvanex.app.util.Localization
import com.evvanex.app.util.Localization.t
import com.evvanex.stubs.backend.StandInBackend
import com.evvanex.stubs.camera.CameraStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.UUID

/**
 * J16 (hub), J17 (walk) and J18 (detail) on their screens with the application's repositories,
 * the stand-in backend, fixes fed to the location stand-in and the camera stand-in. Robolectric
 * does not run started services, so the intents the walk sends are handed to the service here.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FieldSurveyJobsTest {
    /**
     * An activity-backed rule, so the detail test can read and answer the activity-for-result
     * intents of the activity it starts.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val repo = app.fieldSurveyRepository
    private val backend = StandInBackend.shared
    /**
     * Shadow of the real LocationManager; simulateLocation hands a fix to the listeners registered
     * with it.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private val fieldPrefs = FieldSurveyPreferences(app)
    /**
     * Advanced one second per fix, so every fix fed in a test is newer than the one before it.
     */
    private var clock = System.currentTimeMillis()
    private val lat0 = 23.0
    private val lon0 = 77.0

    /**
     * Permissions are granted before any screen asks for them. Sign-in uses the OTP the backend
     * reports as last issued for this number, and getOrThrow fails setup if either step fails.
     */
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        CameraStandIn.install()
        TestNetwork.online(app)
        runBlocking {
            val mobile = "9876500002"
            app.authRepository.requestOtp(mobile).getOrThrow()
            app.authRepository.verifyOtp(mobile, backend.lastOtp(mobile)!!).getOrThrow()
        }
    }

    @After fun tearDown() = CameraStandIn.uninstall()

    /** A GPS fix (x, y) metres east/north of the origin, a second after the previous one. */
    private fun fix(x: Double, y: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // One degree of latitude is taken as 111,320 m, so 20 m north adds about 0.0001797°.
        latitude = lat0 + y / 111_320.0
        // A degree of longitude shrinks by cos(23°) ≈ 0.9205 to about 102,470 m, so 20 m east adds
        // about 0.0001952°.
        longitude = lon0 + x / (111_320.0 * Math.cos(Math.toRadians(lat0)))
        accuracy = 3f
        // The clock is bumped before it is read, so each fix is one second after the previous one.
        // The elapsed-realtime value is the same instant in nanoseconds.
        clock += 1_000
        time = clock
        elapsedRealtimeNanos = clock * 1_000_000
    }

    /**
     * Idles the main looper on every poll so coroutines resuming there make progress. On timeout
     * it prints the semantics tree before rethrowing.
     */
    private fun waitFor(what: () -> Boolean) = try {
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); what() }
    } catch (e: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString())
        throw e
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Substring match, so text embedded in a longer label still counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Walks [walk] on FieldSurveyScreen from Start until [points] are recorded, completes it and returns its id. */
    private fun walk(khasra: String, returnToCaller: Boolean, walk: List<Location>, points: Int, done: () -> Boolean): Long {
        // These are set before the screen is composed so the walk reads them. A 1 m minimum move
        // drops the 0.4 m jitter fixes and keeps the real steps.
        fieldPrefs.minMoveMeters = 1.0
        fieldPrefs.defaultSurveyMode = FieldSurveyMode.CONTINUOUS
        compose.setContent {
            EvvanexTheme {
                // The 1001 passed here is the server id the walk test later expects on the saved
                // survey and on its uploaded track.
                FieldSurveyScreen(
                    app.preferences, onClose = { closed = true }, onOpenFullList = {}, onOpenDetail = { opened = it },
                    onOpenMeasure = {}, false, khasra, 1001, returnToCaller,
                )
            }
        }
        tap(t("start_tracking"))
        // The start button hands tracking to the service through a started-service intent, which
        // Robolectric only records.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // The recorded intent becomes startId 1 of a service built and created here.
        val service: ServiceController<FieldSurveyTrackingService> =
            Robolectric.buildService(FieldSurveyTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The service publishes the id of the survey it opened. This id is what the helper
        // returns.
        waitFor { FieldSurveyTrackingService.activeSurveyId.value != null }
        val id = FieldSurveyTrackingService.activeSurveyId.value!!
        walk.forEach { gps.simulateLocation(it) }
        // Only the point-count part before " ·" is matched, so the distance formatted from 0.0
        // need not agree with the walked one.
        waitFor { shown(t("field_survey_path_summary", points, 0.0).substringBefore(" ·") + " ") }

        tap(t("save_field_survey"))
        // Saving takes two taps: the save button, then the confirming save.
        tap(t("save"))
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // The save sends a second intent to the same service as startId 2. Once the service
        // handles it, the active survey id is cleared.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor(done)
        assertNull(FieldSurveyTrackingService.activeSurveyId.value)
        return id
    }

    /**
     * Set by the walk screen's close and detail callbacks. The tests use them as their done
     * conditions.
     */
    private var closed = false
    private var opened: Long? = null

    @Test
    fun j17WalkAroundASquareParcelSavesItsAreaAndUploadsItsTrack() = runBlocking {
        // A 20 m square in 2.5 m steps, each followed by a 0.4 m jitter under the minimum move.
        val corners = listOf(0.0 to 0.0, 20.0 to 0.0, 20.0 to 20.0, 0.0 to 20.0, 0.0 to 0.0)
        // Four sides of eight 2.5 m steps give 32 points. The closing (0, 0.5) is 2 m past the
        // last step at (0, 2.5), so it gives the 33rd.
        val steps = corners.zipWithNext().flatMap { (a, b) ->
            (0 until 8).map { i -> a.first + (b.first - a.first) * i / 8 to a.second + (b.second - a.second) * i / 8 }
        } + (0.0 to 0.5)
        // 66 fixes reach the service, but each 0.4 m jitter is under the 1 m minimum, so 33 points
        // are expected.
        val id = walk("K-WALK-" + UUID.randomUUID(), returnToCaller = true, steps.flatMap { (x, y) -> listOf(fix(x, y), fix(x + 0.4, y)) }, 33) { closed }

        val saved = repo.getSurvey(id)!!
        assertEquals(FieldSurveyStatus.COMPLETED.name, saved.status)
        assertEquals(33, saved.pointCount)
        assertEquals(1001, saved.syncedServerId)
        val area = saved.enclosedAreaSquareMeters!!
        // The walked square is 400 m², but the track stops 0.5 m short of its start, so the test
        // allows a range.
        assertTrue("area $area", area in 330.0..410.0)
        // The upload is asynchronous, so the test waits for a track carrying this survey's local
        // id.
        waitFor { backend.fieldTracks().any { it["local_id"] == saved.localId } }
        val track = backend.fieldTracks().single { it["local_id"] == saved.localId }
        assertEquals(1001, (track["survey_id"] as Number).toInt())
        assertEquals(33, (track["point_count"] as Number).toInt())
        assertEquals(FieldSurveyStatus.COMPLETED.name, track["status"])
        assertEquals(area, (track["enclosed_area_square_meters"] as Number).toDouble(), 1e-6)
    }

    @Test
    fun walkTooShortToEncloseAnythingSavesIncompleteAndOpensItsDetail() = runBlocking {
        // Five fixes 3 m apart on one straight line enclose no area. With returnToCaller false,
        // the walk ends by opening the detail screen.
        val id = walk("K-SHORT-" + UUID.randomUUID(), returnToCaller = false, (0..4).map { fix(it * 3.0, 0.0) }, 5) { opened != null }
        assertEquals(id, opened)
        val saved = repo.getSurvey(id)!!
        assertEquals(FieldSurveyStatus.INCOMPLETE.name, saved.status)
        assertNull(saved.enclosedAreaSquareMeters)
        assertEquals(5, saved.pointCount)
    }

    @Test
    fun startWithoutAKhasraShowsTheError() = runBlocking {
        // In Gujarati, as its users see the walk's controls.
        Localization.setLanguage(app.preferences, AppLanguage.GUJARATI)
        // The language is stored in preferences, so finally restores English for the tests that
        // run after this one.
        try {
            compose.setContent {
                // An empty khasra and no server id.
                EvvanexTheme { FieldSurveyScreen(app.preferences, {}, {}, {}, {}, false, "", null, true) }
            }
            tap("ચાલવાનું શરૂ કરો")
            waitFor { shown("શરૂ કરતા પહેલાં ખસરા નંબર દાખલ કરો") }
            // The error is shown without any tracking service being started.
            assertNull(shadowOf(app).peekNextStartedService())
        } finally {
            Localization.setLanguage(app.preferences, AppLanguage.ENGLISH)
        }
    }

    @Test
    fun j16HubListsAndSearchesSurveysAndKeepsItsSettings() {
        // A random tag keeps these surveys apart from others already in the repository.
        val tag = UUID.randomUUID().toString().take(8)
        val (a, b) = runBlocking { repo.startSurvey("HUB-A-$tag") to repo.startSurvey("HUB-B-$tag") }
        compose.setContent {
            EvvanexTheme { FieldSurveyHubScreen(app.preferences, onBack = {}, onOpenDetail = { opened = it }, onStartNew = {}) }
        }
        waitFor { shown("HUB-A-$tag") && shown("HUB-B-$tag") }
        // The query is lower case while the names are upper case, so the search is expected to
        // ignore case.
        compose.onNode(hasSetTextAction()).performTextInput("hub-b-$tag")
        waitFor { !shown("HUB-A-$tag") }
        // A hub row is labelled "S<id> · <khasra>".
        tap("S$b · HUB-B-$tag")
        assertEquals(b, opened)
        assertNotEquals(a, b)

        compose.onNodeWithContentDescription(t("field_survey_settings")).performClick()
        waitFor { shown(t("survey_mode")) }
        tap(t("survey_mode_edge_short"))
        // The minimum-move field is found by its label text and then replaced with 3.
        compose.onNode(hasSetTextAction() and hasText(t("min_move_meters"))).run { performTextClearance(); performTextInput("3") }
        // The first toggle on the sheet is expected to switch the dark map theme on, as asserted
        // below.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onNodeWithText(t("done")).performScrollTo().performClick()
        waitFor { !shown(t("survey_mode")) }
        assertEquals(FieldSurveyMode.EDGE, fieldPrefs.defaultSurveyMode)
        assertEquals(3.0, fieldPrefs.minMoveMeters, 1e-9)
        assertTrue(fieldPrefs.darkMapTheme)
        // No Maps key here: the Google source is kept as OpenStreetMap.
        assertEquals(FieldSurveyMapSource.OSM, fieldPrefs.mapSource)

        // A fractional minimum move is kept when the sheet is opened and closed on a comma-decimal device.
        fieldPrefs.minMoveMeters = 2.5
        // Under the German locale 2.5 is written "2,5". Closing the sheet must still store 2.5.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            compose.onNodeWithContentDescription(t("field_survey_settings")).performClick()
            waitFor { shown(t("survey_mode")) }
            compose.onNodeWithText(t("done")).performScrollTo().performClick()
            waitFor { !shown(t("survey_mode")) }
        } finally {
            Locale.setDefault(locale)
        }
        assertEquals(2.5, fieldPrefs.minMoveMeters, 1e-9)
    }

    @Test
    fun j18DetailTogglesSmoothingAndAddsAPhoto() {
        // A 10 m square's four corners are added straight to the repository, with no walk or
        // service.
        val id = runBlocking {
            repo.startSurvey("K-DETAIL-" + UUID.randomUUID()).also { id ->
                listOf(0.0 to 0.0, 10.0 to 0.0, 10.0 to 10.0, 0.0 to 10.0).forEach { (x, y) ->
                    val f = fix(x, y)
                    repo.addPoint(id, f.latitude, f.longitude)
                }
            }
        }
        // Read first, so the toggle can be checked to flip it whichever way it started.
        val smooth = fieldPrefs.smoothTrackDisplay
        // Lets the test later save and restore the screen's state as if the activity were
        // recreated.
        val restoration = StateRestorationTester(compose)
        restoration.setContent { EvvanexTheme { FieldSurveyDetailScreen(surveyId = id, onBack = {}) } }
        waitFor { shown("4 ${t("points").lowercase()}") }
        tap(t("smoothed"))
        assertEquals(!smooth, fieldPrefs.smoothTrackDisplay)

        // The fix's time is replaced with the current time, so the photo can take a location from
        // it; the test asserts the saved photo has a latitude.
        gps.simulateLocation(fix(5.0, 5.0).apply { time = System.currentTimeMillis() })
        compose.onNodeWithText(t("capture_photo")).performScrollTo().performClick()
        waitFor { runBlocking { repo.getPhotos(id) }.isNotEmpty() }
        val photo = runBlocking { repo.getPhotos(id) }.single()
        assertEquals(1, CameraStandIn.taken.size)
        assertNotNull(photo.latitude)
        assertTrue(java.io.File(photo.localPath).length() > 0)

        // The screen is recreated while the camera app is open; the photo taken is still saved.
        CameraStandIn.uninstall()
        compose.onNodeWithText(t("capture_photo")).performScrollTo().performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // The screen's state is saved and restored between launching the camera and receiving its
        // result.
        restoration.emulateSavedInstanceStateRestore()
        val result = CameraStandIn.getActivityResultForIntent(request.intent)!!
        shadowOf(compose.activity).receiveResult(request.intent, result.resultCode, result.resultData)
        waitFor { runBlocking { repo.getPhotos(id) }.size == 2 }
        assertTrue(java.io.File(runBlocking { repo.getPhotos(id) }[1].localPath).length() > 0)
    }
}
