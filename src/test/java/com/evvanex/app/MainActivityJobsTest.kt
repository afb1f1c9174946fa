package com.evvanex.app

import android.Manifest
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.util.Localization.t
import com.evvanex.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** J11/J12, J16–J18 and J19 run from MainActivity through the navigation host, signed in, against the stand-in. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val phone = "9876500002"

    /**
     * Signing in through the repository skips the login screen; getOrThrow makes a failed request
     * fail the test here rather than later on screen.
     */
    @Before fun signInWithRampur() = runBlocking {
        app.authRepository.logout()
        app.authRepository.requestOtp(phone).getOrThrow()
        app.authRepository.verifyOtp(phone, StandInBackend.shared.lastOtp(phone)!!).getOrThrow()
        app.locationRepository.saveDepartment("10", "Public Works Department")
        app.locationRepository.saveProject("11", "Ring Road Expansion")
        app.locationRepository.saveVillage("101", "Rampur", "51", "5", "Lucknow")
        // Granted up front so location and camera features find the permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        TestNetwork.online(app)
    }

    /**
     * With substring true a node matches when its text only contains the value, as page counters
     * such as "1/" need.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    /**
     * On timeout the whole semantics tree is printed before failing, so the log shows what was on
     * screen.
     */
    private fun waitFor(what: String, check: () -> Boolean) = try {
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); check() }
    } catch (e: ComposeTimeoutException) {
        println(compose.onAllNodes(isRoot()).printToString())
        throw AssertionError("timed out waiting for $what", e)
    }

    /**
     * For example waitFor("Rampur") reports "timed out waiting for \"Rampur\"" if no node shows
     * that text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = waitFor("\"$text\"") { count(text, substring) > 0 }

    /** Launches MainActivity signed in, past the splash to main, and runs [block]. */
    private fun launchMain(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        // Moves the compose clock 3 seconds ahead so the splash passes before waiting for the
        // surveys tab.
        compose.mainClock.advanceTimeBy(3_000)
        waitFor(t("nav_surveys"))
        block()
    }

    /** From main's surveys tab, opens the survey whose khasra is [khasra]. */
    private fun openSurvey(khasra: String) {
        compose.onNodeWithText(t("nav_surveys")).performClick()
        // Matching by substring lets "12/1" also match "12/1-copy"; onFirst takes the first match
        // in the list.
        waitFor(khasra, substring = true)
        // performScrollTo brings a row that is off screen into view before clicking it.
        compose.onAllNodesWithText(khasra, substring = true).onFirst().performScrollTo().performClick()
        waitFor(t("view_on_map"))
    }

    /** A fresh draft of village 101 with coordinates (a clone of 1001, khasra "12/1-copy"). */
    private fun draftWithCoordinates(): Int = runBlocking {
        // cloneSurvey can return a null id; !! turns that into a test failure.
        val id = app.surveyRepository.cloneSurvey(1001).getOrThrow()!!
        // Gives the draft coordinates so its map screen has a point to show.
        app.surveyRepository.updateSurvey(id, mapOf("latitude" to 22.3456, "longitude" to 82.6789)).getOrThrow()
        id
    }

    @Test
    fun j11j12OpensASurveyPagesToTheNextAndShowsItsMapWithBackReturning() {
        draftWithCoordinates()
        launchMain {
            openSurvey("12/1-copy")
            // The counter reads like "1/N"; matching "1/" by substring avoids depending on N.
            waitFor("the page counter") { count("1/", substring = true) > 0 }
            compose.onNodeWithContentDescription("Next").performClick()
            waitFor("page 2") { count("2/", substring = true) > 0 }
            compose.onNodeWithContentDescription("Previous").performClick()
            waitFor("page 1") { count("1/", substring = true) > 0 }

            compose.onNodeWithText(t("view_on_map")).performClick()
            // Coordinates are expected with six decimals, so 22.3456 appears as "22.345600" and
            // 82.6789 as "82.678900".
            waitFor(t("khasra_map_coords", "22.345600", "82.678900"))
            compose.onNodeWithContentDescription(t("back")).performClick()
            waitFor(t("view_on_map"))
        }
    }

    @Test
    fun j16j17j19OpensTheHubFromTheDrawerMeasuresFromItAndStartsAWalkFromASurvey() {
        // A random eight-character suffix keeps the name unique, so the wait below finds this
        // run's survey even when earlier runs left others behind.
        val name = "HUB-" + java.util.UUID.randomUUID().toString().take(8)
        runBlocking { app.fieldSurveyRepository.startSurvey(name) }
        launchMain {
            // Waits for the menu button itself, since main may still be composing its top bar.
            waitFor("the menu") { compose.onAllNodesWithContentDescription(t("menu")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(t("menu")).performClick()
            waitFor(t("field_survey"))
            // onFirst because more than one node can carry the field survey label once the drawer
            // is open.
            compose.onAllNodesWithText(t("field_survey")).onFirst().performClick()
            waitFor(name, substring = true)
            waitFor(t("search_surveys_hint"))
            compose.onNode(hasSetTextAction()).assertExists()
            compose.onNodeWithContentDescription(t("measure_tape")).performClick()
            waitFor(t("measure_gps_title"))
            // This back is matched by its text, while the hub's back below is matched by its
            // content description.
            compose.onNodeWithText(t("back")).performClick()
            waitFor(t("search_surveys_hint"))
            // Leaving the hub must return to main, which the surveys tab label confirms.
            compose.onNodeWithContentDescription(t("back")).performClick()
            waitFor(t("nav_surveys"))

            // Starts a walk from an existing survey and checks that the tracking screen opens.
            openSurvey("12/1")
            compose.onNodeWithText(t("start_field_survey")).performClick()
            waitFor(t("start_tracking"))
        }
    }

    @Test
    fun j19ReachesTheMeasureScreenFromTheWalkInGpsMode() {
        launchMain {
            openSurvey("12/1")
            compose.onNodeWithText(t("start_field_survey")).performClick()
            waitFor(t("start_tracking"))
            // Opens the measure tool from inside the walk instead of from the hub, and expects its
            // GPS-mode title.
            compose.onNodeWithContentDescription(t("measure_tape")).performClick()
            waitFor(t("measure_gps_title"))
        }
    }
}
