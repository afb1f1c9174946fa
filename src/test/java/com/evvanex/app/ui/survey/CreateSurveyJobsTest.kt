/*
 * Drives CreateSurveyScreen end to end through Compose actions, with the real application
 * repositories talking to the shared backend, then checks what that backend stored. Each test logs
 * in, saves a department/project/village selection through select(), sets the screen with show(),
 * fills fields found by their localized labels, and uses waitFor until onNavigateUp sets saved.
 * j10 waits on a round counter instead. setUp resets the login and the saved selection before
 * going online, and tearDown restores the camera and backend reachability, because both outlive a
 * single test. Khasra numbers carry a random suffix, so a lookup by khasra finds only the current
 * test's survey.
 */
package com.evvanex.app.ui.survey

import android.Manifest
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.TestNetwork
import com.evvanex.app.ui.screens.survey.create.CreateSurveyScreen
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.util.Localization.t
import com.evvanex.app.util.PhotoWatermark
import com.evvanex.app.util.SurveyPhotoCapture
import com.evvanex.stubs.backend.StandInBackend
import com.evvanex.stubs.camera.CameraStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

/**
 * J5 to J10 on CreateSurveyScreen with the application's repositories, against the stand-in
 * backend, the camera stand-in for photos, and no GPS (location permission is refused).
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateSurveyJobsTest {
    /**
     * Compose rule over a bare ComponentActivity. show() and j10 replace its content, and
     * answerPermissionRequest reads the permission requests recorded against this activity.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The running application, whose repositories, preferences and outbox service are shared by
     * the screen and by the assertions.
     */
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    /**
     * One backend object shared by every test in the process, so its data and its unreachable flag
     * carry over between tests unless they are reset.
     */
    private val backend = StandInBackend.shared
    private val surveyor = "9876500002"
    /**
     * Login numbers the backend knows. The supervisor is used for the departments 20 and 30 tests,
     * and the surveyor for the rest.
     */
    private val supervisor = "9876500001"
    /**
     * Set by the screen's onNavigateUp. A fresh test instance starts it false, and the tests read
     * it as the sign that a save or submit completed.
     */
    private var saved = false

    @Before fun setUp() {
        // The saved selection outlives a test. It is cleared before going online, so the prefetch
        // that going online starts can't write the last test's ids back over this test's select().
        runBlocking {
            // Logging out first means every login() starts with no session left from an earlier
            // test.
            app.authRepository.logout()
            app.locationRepository.saveDepartment(null, null)
            app.locationRepository.clearBelowDepartment()
        }
        // Paired with uninstall in tearDown, so the camera capture used by the screen is replaced
        // only for the length of one test.
        CameraStandIn.install()
        TestNetwork.online(app)
    }

    @After fun tearDown() {
        CameraStandIn.uninstall()
        // Reset even when a test failed after setting unreachable, since the backend instance is
        // shared.
        backend.unreachable = false
    }

    /**
     * Signs in as the app does: it requests an OTP, then verifies it with the code the backend
     * last issued for that number. getOrThrow makes either failure fail the test here rather than
     * later inside the screen.
     */
    private fun login(mobile: String) = runBlocking {
        app.authRepository.requestOtp(mobile).getOrThrow()
        app.authRepository.verifyOtp(mobile, backend.lastOtp(mobile)!!).getOrThrow()
    }

    /** The selection Home saves: department, project, village. */
    private fun select(dept: String, deptName: String, project: String, projectName: String, village: String, villageName: String) =
        runBlocking {
            app.locationRepository.saveDepartment(dept, deptName)
            app.locationRepository.saveProject(project, projectName)
            app.locationRepository.saveVillage(village, villageName, null)
        }

    /**
     * The selection used by every surveyor test in this class.
     */
    private fun selectRampur() = select("10", "Public Works Department", "11", "Ring Road Expansion", "101", "Rampur")

    /**
     * Makes the screen the whole content. cloneFrom and editId choose clone or edit mode, and both
     * null means a new survey. onBack does nothing, so only onNavigateUp can mark completion.
     */
    private fun show(cloneFrom: Int? = null, editId: Int? = null) = compose.setContent {
        EvvanexTheme {
            CreateSurveyScreen(
                app.preferences, app.surveyRepository, app.masterDataRepository, app.ownerRepository,
                onBack = {}, onNavigateUp = { saved = true }, cloneFromSurveyId = cloneFrom, editSurveyId = editId,
            )
        }
    }

    /**
     * A field is matched by having a set-text action and containing its label text. onNode fails
     * if more than one node matches, so labels must be distinct enough.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    private fun type(label: String, text: String) = field(label).performScrollTo().performTextInput(text)
    /**
     * Clearing before typing replaces a prefilled value, such as the loaded total area in edit
     * mode, instead of appending to it.
     */
    private fun retype(label: String, text: String) = field(label).performScrollTo().run { performTextClearance(); performTextInput(text) }
    /**
     * Reads the field's editable text rather than its label, so waits can check loaded or computed
     * values such as "1.2" or "200".
     */
    private fun valueOf(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Sheet rows are matched by substring and clicked without scrolling.
     */
    private fun tapInSheet(text: String) = compose.onNodeWithText(text, substring = true).performClick()
    /**
     * True when any node contains the text. It is used both to wait for something to appear and,
     * negated, to wait for it to disappear.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun fieldShown(label: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Waits with the main looper running, since results arrive on it (view model coroutines). */
    private fun waitFor(what: () -> Boolean) = try {
        // Each poll idles Compose first, so pending recompositions and main-looper work run before
        // the condition is read. The limit is 20 seconds.
        compose.waitUntil(20_000) { compose.waitForIdle(); what() }
    } catch (e: ComposeTimeoutException) {
        // On timeout the whole semantics tree is printed to show what the screen held, and the
        // exception is rethrown so the test still fails.
        println(compose.onAllNodes(isRoot()).printToString())
        throw e
    }

    /** The system permission dialog: answered with what the app already holds (no location here). */
    @Suppress("DEPRECATION")
    private fun answerPermissionRequest() {
        compose.waitForIdle()
        compose.runOnUiThread {
            // Takes the latest request the activity recorded, and fails loudly if the screen asked
            // for nothing.
            val request = shadowOf(compose.activity).lastRequestedPermission ?: error("no permission request")
            // Each permission is reported granted only if the app already holds it. CAMERA is
            // granted in j5 and location never is, so location comes back denied.
            val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
            // Delivered on the UI thread, the same way the system callback would arrive.
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
    }

    /**
     * Ids from the backend are cast to Number and converted to Int, so they compare equal to
     * listOf(Int) whatever numeric type they were parsed as.
     */
    private fun ids(v: Any?) = (v as List<*>).map { (it as Number).toInt() }

    /**
     * singleOrNull returns null both when no survey has the khasra and when several do, so a
     * duplicate would look like a missing survey.
     */
    private fun surveyWithKhasra(khasra: String) = backend.surveys().singleOrNull { it["khasra_number"] == khasra }

    @Test
    fun j5CreatesAStandardSurveyOnlineWithANewLandownerTreesAssetsAndAPhoto() {
        login(surveyor)
        selectRampur()
        // Granted before the capture, so answerPermissionRequest reports CAMERA as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val khasra = "K-J5-" + UUID.randomUUID().toString().take(6)
        // The owner name includes the unique khasra, so the later lookup by name finds exactly one
        // landowner.
        val owner = "Owner " + khasra
        show()
        // Typing starts only after the form has loaded its fields.
        waitFor { fieldShown(t("khasra_number")) }

        type(t("khasra_number"), khasra)
        type(t("total_area"), "1.5")
        type(t("acquired_area"), "0.5")

        tap(t("select_landowners"))
        tapInSheet(t("add_landowner"))
        field(t("landowner_name")).performTextInput(owner)
        field(t("father_name")).performTextInput("Ram Lal")
        field(t("address")).performTextInput("Rampur")
        tapInSheet(t("save_landowner"))
        // The save button disappearing marks the landowner as saved and its add form as closed.
        waitFor { !shown(t("save_landowner")) }
        // The sheet is closed, as a user would, before the form behind it is used.
        compose.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        // A single root means no sheet or dialog window is left, so the later taps reach the form.
        waitFor { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }

        tap("Mango")
        type(t("num_trees"), "3")
        tap(t("add_tree"))
        // Tree type Mango with quantity 3 becomes one tree line, rendered as "Mango × 3".
        waitFor { shown("Mango × 3") }

        tap(t("add_assets"))
        tap("Well")
        tap(t("add_selected"))
        // The chosen asset is added with a default quantity of 1 and shown with its type.
        waitFor { shown("Well · Pukka × 1") }

        tap(t("capture_photo"))
        answerPermissionRequest()
        // The empty-photos message going away marks the captured photo as attached.
        waitFor { !shown(t("no_photos_added")) }
        assertEquals(1, CameraStandIn.taken.size)

        tap(t("submit_survey"))
        waitFor { saved }

        // The survey is found by its unique khasra, and its server id is taken from that entry.
        val survey = surveyWithKhasra(khasra)!!
        val id = (survey["id"] as Number).toInt()
        val ownerId = (backend.landowners().single { it["name"] == owner }["id"] as Number).toInt()
        assertEquals(listOf(ownerId), ids(survey["landowner_ids"]))
        assertEquals(1.5, survey["total_area"])
        assertEquals(3, ((survey["tree_lines"] as List<*>).single() as Map<*, *>)["quantity"].let { (it as Number).toInt() })
        // Award structures are read from the single-survey record, while area and tree lines are
        // checked on the list entry.
        assertEquals("well", ((backend.survey(id)!!["award_structures"] as List<*>).single() as Map<*, *>)["structure_type"])
        val photo = backend.photosOf(id).single()
        val bytes = backend.photoBytes((photo["id"] as Number).toInt())!!
        // Decoding the uploaded bytes and checking their width and centre colour shows that the
        // captured picture itself reached the server.
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(CameraStandIn.WIDTH, image.width)
        assertTrue(CameraStandIn.isPhotoColor(image.getPixel(image.width / 2, image.height / 2)))
    }

    @Test
    fun j6QueuesASurveyOfflineAndUploadsItWhenBackOnline() {
        login(surveyor)
        selectRampur()
        // Switched offline before the screen opens, and the form is then stored with save_offline.
        TestNetwork.offline(app)
        val khasra = "K-J6-" + UUID.randomUUID().toString().take(6)
        show()
        waitFor { fieldShown(t("khasra_number")) }
        type(t("khasra_number"), khasra)
        type(t("total_area"), "2")
        type(t("acquired_area"), "1")
        tap(t("select_landowners"))
        // An existing landowner picked by name. The final assertion expects its server id to be
        // 501.
        tapInSheet("Ramesh Singh")

        // Offline the form queues: nothing may reach the server.
        backend.unreachable = true
        tap(t("save_offline"))
        waitFor { saved }
        // Exactly one item must be queued: this survey.
        waitFor { app.outboxSyncService.pendingCount.value == 1 }
        // Reachability is restored only to read the backend, which must not have the survey yet.
        backend.unreachable = false
        assertEquals(null, surveyWithKhasra(khasra))

        // Going online must upload the queued survey by itself, after which the queue has to be
        // empty.
        TestNetwork.online(app)
        waitFor { surveyWithKhasra(khasra) != null }
        waitFor { app.outboxSyncService.pendingCount.value == 0 }
        assertEquals(listOf(501), ids(surveyWithKhasra(khasra)!!["landowner_ids"]))
    }

    @Test
    fun j7ClonesASurveyWithoutItsKhasra() {
        login(surveyor)
        selectRampur()
        val khasra = "K-J7-" + UUID.randomUUID().toString().take(6)
        show(cloneFrom = 1001)
        // A total area of 1.2 in the form shows that the source survey's values have been copied
        // in.
        waitFor { fieldShown(t("total_area")) && valueOf(t("total_area")) == "1.2" }
        assertTrue(shown(t("clone_survey")))
        // The cloned form must leave the khasra empty, so the user gives the copy its own.
        assertEquals("", valueOf(t("khasra_number")))

        type(t("khasra_number"), khasra)
        tap(t("submit_survey"))
        waitFor { saved }

        val copy = surveyWithKhasra(khasra)!!
        // A new id, together with the source still holding "12/1", shows that a new survey was
        // created and the source was left unchanged.
        assertNotEquals(1001, (copy["id"] as Number).toInt())
        assertEquals(1.2, copy["total_area"])
        assertEquals(listOf(501), ids(copy["landowner_ids"]))
        assertEquals(1, (copy["tree_lines"] as List<*>).size)
        assertEquals("12/1", backend.survey(1001)!!["khasra_number"])
    }

    @Test
    fun j8EditsASurveyWithPatch() {
        login(surveyor)
        selectRampur()
        val khasra = "K-J8-" + UUID.randomUUID().toString().take(6)
        // The survey is created through the repository, not the UI, so only the edit path goes
        // through the screen.
        val id = runBlocking {
            app.surveyRepository.createSurvey(
                mapOf(
                    "survey_uuid" to UUID.randomUUID().toString(), "village_id" to 101, "project_id" to 11,
                    "department_id" to 10, "khasra_number" to khasra, "total_area" to 1.5, "acquired_area" to 0.5,
                    "crop_type_id" to 1, "landowner_ids" to listOf(502), "state" to "draft", "survey_date" to "2026-12-18",
                )
            ).getOrThrow()!!
        }
        show(editId = id)
        waitFor { fieldShown(t("khasra_number")) && valueOf(t("khasra_number")) == khasra }
        assertTrue(shown(t("edit_survey")))

        retype(t("total_area"), "2.5")
        tap(t("update_survey"))
        waitFor { saved }

        // The request log must contain a PATCH to this survey's path. The count of one survey with
        // this khasra shows that no second survey was posted.
        assertTrue(backend.requests().contains("PATCH /api/evvanex/survey/$id"))
        assertEquals(2.5, backend.survey(id)!!["total_area"])
        // Fields not touched on screen, such as landowners, keep their values through the update.
        assertEquals(listOf(502), ids(backend.survey(id)!!["landowner_ids"]))
        assertEquals(1, backend.surveys().count { it["khasra_number"] == khasra })
    }

    @Test
    fun j9DfccilLoadsAnImportedKhasraWithDfccilMastersAndSavesIt() {
        login(supervisor)
        select("30", "DFCCIL Freight Corridor", "31", "DFCCIL Western Corridor Phase 2", "301", "Sanehwal")
        show()
        // For this department the form offers a picker of imported khasras instead of a typed
        // khasra.
        waitFor { shown(t("select_khasra_imported")) }
        // The land type and tree options come from the DFCCIL masters.
        assertTrue(shown("DFCCIL Agricultural"))
        assertTrue(shown("Guava"))

        compose.onNodeWithText(t("select_khasra_imported")).performClick()
        tapInSheet("D-55")
        // Picking D-55 loads that imported survey, whose total area of 0.75 fills the form.
        waitFor { valueOf(t("total_area")) == "0.75" }
        retype(t("acquired_area"), "0.5")
        // The imported khasra is an existing survey (3001), so saving it is an update rather than
        // a create.
        tap(t("update_survey"))
        waitFor { saved }

        assertTrue(backend.requests().contains("PATCH /api/evvanex/survey/3001"))
        val survey = backend.survey(3001)!!
        assertEquals(0.5, survey["acquired_area"])
        assertEquals("D-55", survey["khasra_number"])
        assertEquals(51, (survey["crop_type_id"] as Number).toInt())
    }

    @Test
    fun j10CoalMbFormIsPostedAndReloaded() {
        login(supervisor)
        select("20", "Coal Mining Department", "21", "Coal Block Gevra North", "201", "Gevra")
        // Observable state, so incrementing it from onNavigateUp recomposes the content and
        // reopens the screen.
        var round by mutableIntStateOf(0)
        compose.setContent {
            // Each round is the screen opened afresh, with view models of its own.
            key(round) {
                val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                    EvvanexTheme {
                        CreateSurveyScreen(
                            app.preferences, app.surveyRepository, app.masterDataRepository, app.ownerRepository,
                            onBack = {}, onNavigateUp = { round++ },
                        )
                    }
                }
            }
        }
        waitFor { shown(t("select_khasra_form6")) }
        compose.onNodeWithText(t("select_khasra_form6")).performClick()
        tapInSheet("C-102")
        waitFor { fieldShown(t("aadhar_number")) }
        type(t("aadhar_number"), "123412341234")
        tap("Pucca house, RCC roof")
        type(t("length_ft"), "20")
        type(t("width_ft"), "10")
        // Area is derived as length × width, 20 × 10 = 200, and the rate 1450 is filled in for the
        // chosen house detail. Both must appear before saving.
        waitFor { valueOf(t("area_sqft")) == "200" && valueOf(t("rate_per_sqft")) == "1450" }
        tap(t("save_mb_details"))
        waitFor { round == 1 }

        // The saved record is read under survey id 2002, the survey the test expects C-102 to
        // belong to.
        val record = backend.mbRecord(2002)!!
        val line = (record["house_lines"] as List<*>).single() as Map<*, *>
        // The backend stores both numbers as doubles, even though they were entered as whole
        // numbers.
        assertEquals(200.0, line["area_sqft"])
        assertEquals(1450.0, line["rate_per_sqft"])
        assertEquals("123412341234", (record["landowner"] as Map<*, *>)["aadhar_number"])

        // A saved record that can't be fetched leaves no khasra selected, so nothing blank is saved over it.
        waitFor { shown(t("select_khasra_form6")) }
        compose.onNodeWithText(t("select_khasra_form6")).performClick()
        waitFor { shown("C-102") }
        // The backend is cut off only after the khasra list has loaded, so just the fetch of the
        // saved record fails.
        backend.unreachable = true
        tapInSheet("C-102")
        waitFor { shown("Could not load saved MB details") }
        assertFalse(fieldShown(t("aadhar_number")))
        backend.unreachable = false

        compose.onNodeWithText(t("select_khasra_form6")).performClick()
        tapInSheet("C-102")
        // With the backend reachable again, the saved Aadhaar number and area come back from the
        // server into the fresh form.
        waitFor { fieldShown(t("aadhar_number")) && valueOf(t("aadhar_number")) == "123412341234" }
        assertEquals("200", valueOf(t("area_sqft")))
    }

    @Test
    fun validationNamesTheMissingKhasraAreasAndLandowners() {
        login(surveyor)
        selectRampur()
        show()
        waitFor { fieldShown(t("khasra_number")) }
        // Submitting an empty form must name every missing required field at once.
        tap(t("submit_survey"))
        waitFor { shown("Khasra number is required") }
        assertTrue(shown("Total area is required"))
        assertTrue(shown("Acquired area is required"))
        assertTrue(shown("Select at least one landowner"))
        type(t("total_area"), "1")
        // An acquired area of 2 against a total of 1 triggers the comparison error instead of the
        // required one.
        type(t("acquired_area"), "2")
        tap(t("submit_survey"))
        waitFor { shown("Cannot be greater than total area") }
        // No validation failure may navigate away.
        assertFalse(saved)
    }

    @Test
    fun validationNamesTheMissingImportedKhasraAndLandType() {
        login(supervisor)
        select("30", "DFCCIL Freight Corridor", "31", "DFCCIL Western Corridor Phase 2", "301", "Sanehwal")
        show()
        waitFor { shown(t("select_khasra_imported")) }
        // Without a chosen imported khasra or land type, submit must show both errors and not
        // save.
        tap(t("submit_survey"))
        waitFor { shown("Select an imported khasra") }
        assertTrue(shown("Land type is required"))
        assertFalse(saved)
    }

    @Test
    fun cameraJpegIsWatermarkedWithItsCoordinates() = runBlocking {
        // Creates the file the camera writes into and a content URI under the app's file provider
        // authority.
        val (file, uri) = SurveyPhotoCapture.createImageFile(app)
        assertEquals("com.evvanex.app.fileprovider", uri.authority)
        // The capture intent is handed straight to CameraStandIn, which fills the file behind the
        // URI.
        CameraStandIn.getActivityResultForIntent(SurveyPhotoCapture.TakePicture().createIntent(app, uri))
        val plain = file.readBytes()
        // With no coordinates, stamping must leave the file byte for byte unchanged.
        PhotoWatermark.stamp(app, file, null, null)
        assertArrayEquals(plain, file.readBytes())

        PhotoWatermark.stamp(app, file, 23.123456, 77.654321)
        val image = BitmapFactory.decodeFile(file.absolutePath)
        assertEquals(CameraStandIn.WIDTH, image.width)
        // A pixel near the top-right corner keeps the photo colour, so the watermark does not
        // cover the whole image.
        assertTrue(CameraStandIn.isPhotoColor(image.getPixel(image.width - 4, 4)))
        // Collects every pixel of the bottom 30 rows across the left half of the image, where the
        // stamped coordinate text must produce at least one non-photo colour.
        val textRows = (image.height - 30 until image.height).flatMap { y -> (0 until image.width / 2).map { x -> image.getPixel(x, y) } }
        assertTrue(textRows.any { !CameraStandIn.isPhotoColor(it) })
    }
}
