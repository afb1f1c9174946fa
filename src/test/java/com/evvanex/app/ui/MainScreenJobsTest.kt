/*
 * Drives MainScreen, PdfViewScreen and MainRouteContent in Compose against StandInBackend.shared.
 * Navigation callbacks only append strings to events, so tests assert where a tap would lead.
 * Before each test, the session, the saved department, project and village, and
 * AppGlobals.surveyFilter are cleared, and the network is set online. Afterwards, reachability,
 * English and light theme are restored. All of these live in shared preferences or globals, and
 * leftovers would change the next test's screen. Every wait goes through eventually. It lets
 * Compose and the main looper run, polls the semantics tree, and prints the whole tree when it
 * times out.
 */
package com.evvanex.app.ui

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.TestNetwork
import com.evvanex.app.ui.navigation.MainRouteContent
import com.evvanex.app.ui.screens.MainScreen
import com.evvanex.app.ui.screens.PdfViewScreen
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.AppGlobals
import com.evvanex.app.util.AppLanguage
import com.evvanex.app.util.Localization
import com.evvanex.stubs.backend.StandInBackend
import java.time.Duration
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The main screen's jobs (J3, J4, J13, J14, J15, J20) through their screens, against the stand-in. */
@RunWith(AppTestRunner::class)
class MainScreenJobsTest {
    /**
     * Each test sets its own content on this rule.
     */
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val backend = StandInBackend.shared
    private val surveyor = "9876500002"
    private val supervisor = "9876500001"
    /**
     * Records the navigation callbacks a test triggers, in order.
     */
    private val events = mutableListOf<String>()

    @Before fun start() = runBlocking {
        app.authRepository.logout()
        listOf("department", "project", "village").forEach {
            app.preferences.remove("selected_${it}_id")
            app.preferences.remove("selected_${it}_name")
        }
        // A global filter, reset so a previous test's choice does not preselect the list.
        AppGlobals.surveyFilter = null
        TestNetwork.online(app)
    }

    @After fun restore() = runBlocking {
        backend.unreachable = false
        Localization.setLanguage(app.preferences, AppLanguage.ENGLISH)
        app.preferences.setString("isDarkMode", "false")
    }

    private fun login(mobile: String) = runBlocking {
        app.authRepository.requestOtp(mobile).getOrThrow()
        app.authRepository.verifyOtp(mobile, backend.lastOtp(mobile)!!).getOrThrow()
    }

    private fun selectRampur() = runBlocking {
        app.locationRepository.saveDepartment("10", "Public Works Department")
        app.locationRepository.saveProject("11", "Ring Road Expansion")
        app.locationRepository.saveVillage("101", "Rampur", "51", "5", "Lucknow")
    }

    private fun createSurvey(khasra: String, state: String) = runBlocking {
        app.surveyRepository.createSurvey(payload(UUID.randomUUID().toString(), khasra, state)).getOrThrow()!!
    }

    private fun payload(uuid: String, khasra: String, state: String = "submitted") = mapOf(
        "survey_uuid" to uuid, "village_id" to 101, "project_id" to 11, "department_id" to 10,
        "khasra_number" to khasra, "total_area" to 1.5, "acquired_area" to 0.5, "crop_type_id" to 1,
        "landowner_ids" to listOf(501), "state" to state, "survey_date" to LocalDate.now().toString(),
    )

    /**
     * refreshKey is bumped on language and act-as changes, which makes MainScreen reload. The
     * theme follows themeVm's isDarkMode flow, and callers can pass their own themeVm to inspect
     * it afterwards.
     */
    private fun showMain(themeVm: ThemeViewModel = ThemeViewModel(app.preferences)) = compose.setContent {
        var refreshKey by remember { mutableIntStateOf(0) }
        EvvanexTheme(darkTheme = themeVm.isDarkMode.collectAsState().value) {
            MainScreen(
                app.preferences, app.authRepository, app.locationRepository, app.surveyRepository, themeVm,
                refreshKey = refreshKey,
                onLanguageChanged = { refreshKey++ },
                onCreateSurvey = { events += "create" },
                onCloneSurvey = { events += "clone $it" },
                onEditSurvey = { events += "edit $it" },
                onSurveyClick = { id, _ -> events += "open $id" },
                onOpenPdf = { events += "pdf $it" },
                onLogout = { events += "logout" },
                onImpersonationChanged = { refreshKey++ },
            )
        }
    }

    /** The closed drawer stays composed off screen, so some labels exist twice. */
    private val onScreen = SemanticsMatcher("on screen") { it.boundsInWindow.right > 0f }

    /** Shown text, not what was typed into a field; [visible]: on screen, not scrolled away. */
    private fun shown(text: String, substring: Boolean = false, visible: Boolean = true) =
        hasText(text, substring = substring, ignoreCase = substring) and
            (if (visible) onScreen else SemanticsMatcher("anywhere") { true }) and
            SemanticsMatcher("not editable") { SemanticsProperties.EditableText !in it.config }

    /** A settings row of the scrolling profile, not the drawer's item of the same name. */
    private fun profileRow(text: String) = hasText(text) and hasAnyAncestor(hasScrollAction())

    /** Lets the main looper's delayed work run (debounces); its clock only moves when told to. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The number of nodes matching shown() at this moment.
     */
    private fun count(text: String, substring: Boolean = false, visible: Boolean = true) =
        compose.onAllNodes(shown(text, substring, visible)).fetchSemanticsNodes().size

    /**
     * Waits up to 20 s, sleeping 20 ms after each failed check. On timeout it prints the full
     * semantics tree, at unlimited depth, before failing with the original error attached.
     */
    private fun eventually(what: String, check: () -> Boolean) = try {
        // waitForIdle runs the main looper, where the view models' coroutines resume.
        compose.waitUntil(20_000) { compose.waitForIdle(); check().also { if (!it) Thread.sleep(20) } }
    } catch (e: Throwable) {
        println("Screen when waiting for $what ended:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw AssertionError("timed out waiting for $what", e)
    }

    private fun waitFor(text: String, substring: Boolean = false, visible: Boolean = true) =
        eventually("\"$text\"") { count(text, substring, visible) > 0 }

    private fun waitGone(text: String, substring: Boolean = false) =
        eventually("no \"$text\"") { count(text, substring) == 0 }

    /** No list is loading (its spinner is gone). */
    private fun waitLoaded() = eventually("the list") {
        // Spinners expose ProgressBarRangeInfo, so no node with that key means nothing is loading.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNodes().isEmpty()
    }

    /** Types [text] into the list's search field and waits for the server's answer. */
    private fun search(text: String) {
        // Text is cleared first because performTextInput appends. Advancing 700 ms of looper time
        // lets the debounced search fire before waiting for the list.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        advance(700)
        waitLoaded()
    }

    /** The surveys tab once its village is known (its search field shows then). */
    private fun openSurveysTab() {
        // The field is found as the only kind of node with a set-text action.
        compose.onNodeWithText("List Survey").performClick()
        eventually("the search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun prefs(key: String) = runBlocking { app.preferences.getString(key) }

    /**
     * Department, project and village are chosen through their dropdowns. Each dropdown's label
     * must disappear before the next is opened. The village's dashboard then lists the draft
     * survey, and tapping it must call onEditSurvey with the draft's id.
     */
    @Test fun homePicksTheVillageAndShowsItsDashboard() {
        login(surveyor)
        val draft = createSurvey("K-H1", "draft")
        showMain()
        waitFor("Select Department")
        compose.onNodeWithText("Select Department").performClick()
        compose.onNodeWithText("Public Works Department", substring = true).performClick()
        waitGone("Select Department")
        compose.onNodeWithText("Select Project").performClick()
        compose.onNodeWithText("Ring Road Expansion", substring = true).performClick()
        waitGone("Select Project")
        compose.onNodeWithText("Select Village").performClick()
        compose.onNodeWithText("Rampur", substring = true).performClick()
        waitFor("Dashboard Statistics", visible = false)
        waitFor("Khasra K-H1 · Draft", visible = false)
        waitFor(" today", substring = true, visible = false)
        waitFor("My assignments", visible = false)
        assertEquals("101", prefs("selected_village_id"))
        // The row is scrolled into view first, because the visible = false waits above also
        // accepted off-screen nodes.
        compose.onNodeWithText("Khasra K-H1 · Draft").performScrollTo().performClick()
        assertEquals(listOf("edit $draft"), events)
    }

    /**
     * The Approved filter shows survey "12/1". Searching "13" hides it, and the row, clone and
     * edit actions must report survey 1002. Then two outbox entries are enqueued while the list is
     * searched for their khasras. Retry must upload one, and DELETE must discard the other without
     * it ever reaching the backend, leaving the outbox empty.
     */
    @Test fun surveysTabSearchesFiltersOpensClonesEditsAndRetriesOrDiscardsDrafts() {
        login(surveyor)
        selectRampur()
        showMain()
        openSurveysTab()
        compose.onNodeWithText("Approved").performClick()
        waitLoaded()
        // "12/1" is the text the Approved filter is expected to show.
        waitFor("12/1")
        compose.onNodeWithText("All").performClick()
        waitLoaded()
        search("13")
        waitGone("12/1")
        compose.onNode(shown("13")).performClick()
        compose.onNodeWithContentDescription("Clone Survey").performClick()
        compose.onNodeWithContentDescription("Edit Survey").performClick()
        assertEquals(listOf("open 1002", "clone 1002", "edit 1002"), events)
        search("K-PEND")
        val retried = UUID.randomUUID().toString()
        runBlocking { app.outboxSyncService.enqueueCreateSurvey(retried, payload(retried, "K-PEND"), emptyList(), "K-PEND", "101", "Rampur", "1.5", null) }
        waitFor("K-PEND")
        compose.onNodeWithContentDescription("Retry").performClick()
        eventually("the retried upload") { backend.surveys().any { it["survey_uuid"] == retried } }

        search("K-DISC")
        val discarded = UUID.randomUUID().toString()
        runBlocking { app.outboxSyncService.enqueueCreateSurvey(discarded, payload(discarded, "K-DISC"), emptyList(), "K-DISC", "101", "Rampur", "1.5", null) }
        waitFor("K-DISC")
        compose.onNodeWithContentDescription("DELETE").performClick()
        waitGone("K-DISC")
        assertEquals(0, app.outboxSyncService.pendingCount.value)
        assertTrue(backend.surveys().none { it["survey_uuid"] == discarded })
    }

    /**
     * The confirm button stays disabled while the field holds "K-DE". Appending "L" makes it
     * "K-DEL", the khasra, which enables it. Confirming removes the survey from the backend and
     * from the list.
     */
    @Test fun deleteIsRefusedUntilTheKhasraIsTyped() {
        login(surveyor)
        selectRampur()
        val id = createSurvey("K-DEL", "submitted")
        showMain()
        openSurveysTab()
        search("K-DEL")
        waitFor("K-DEL")
        compose.onNodeWithContentDescription("DELETE").performClick()
        val confirm = compose.onNodeWithText("Delete")
        confirm.assertIsNotEnabled()
        val field = compose.onNode(hasSetTextAction() and hasText("Type the khasra number to confirm"))
        field.performTextInput("K-DE")
        confirm.assertIsNotEnabled()
        field.performTextInput("L")
        confirm.assertIsEnabled().performClick()
        eventually("the deletion") { backend.survey(id) == null }
        waitGone("K-DEL")
    }

    @Test fun reportTabShowsTheVillagesForm10() {
        login(surveyor)
        selectRampur()
        showMain()
        compose.onNodeWithText("Report").performClick()
        // The Report tab renders a page whose content description contains "1/".
        eventually("the first page") {
            compose.onAllNodesWithContentDescription("1/", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun pdfViewShowsASurveysForm10AndTheErrorOfANonPdfAnswer() {
        login(surveyor)
        // target is Compose state, so reassigning it recomposes PdfViewScreen with the new
        // arguments. The first pair, (no village, survey 1002), loads a single page labelled
        // "1/1".
        var target by mutableStateOf<Pair<String?, Int?>>(null to 1002)
        compose.setContent {
            EvvanexTheme { PdfViewScreen(target.first, target.second, app.preferences, false, { events += "back" }) }
        }
        eventually("the page") { compose.onAllNodesWithContentDescription("1/1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("back"), events)
        // Village 103 is not the surveyor's: the server answers with a JSON error, not a PDF.
        target = "103" to null
        waitFor("PDF download failed (403)", substring = true)
    }

    /**
     * The profile shows the user's name, number and village. About opens a dialog. The Theme row
     * switches on dark mode in both this view model and a new one built from the same preferences,
     * so the choice is saved. Choosing Hindi relabels the screen and stores "hi".
     */
    @Test fun profileShowsTheUserAndChangesLanguageAndTheme() {
        login(surveyor)
        val themeVm = ThemeViewModel(app.preferences)
        showMain(themeVm)
        compose.onNodeWithText("Profile").performClick()
        waitFor("Ravi Kumar")
        waitFor("+91 $surveyor")
        waitFor("Sitapur Khurd", visible = false)
        compose.onNode(profileRow("About App")).performScrollTo().performClick()
        waitFor("Land Acquisition · Field Survey")
        compose.onNodeWithText("OK").performClick()

        compose.onNode(profileRow("Theme")).performScrollTo().performClick()
        assertTrue(themeVm.isDarkMode.value)
        assertTrue(ThemeViewModel(app.preferences).isDarkMode.value)

        compose.onNode(profileRow("Language")).performScrollTo().performClick()
        compose.onNodeWithText("हिन्दी").performClick()
        waitFor("प्रोफ़ाइल")
        assertEquals(AppLanguage.HINDI, Localization.current())
        assertEquals("hi", prefs("language_code"))
    }

    /**
     * The splash route navigates to main and pops itself, so main is the only back-stack entry.
     * The token is read before the act-as so the backend's record for it can be checked. After
     * logout, the login route must have no previous entry, which shows that main was cleared.
     */
    @Test fun drawerActsAsAnotherUserThenStopsAndLogsOut() {
        login(supervisor)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            val refreshKey = remember { mutableIntStateOf(0) }
            val themeVm = remember { ThemeViewModel(app.preferences) }
            EvvanexTheme {
                NavHost(nav, startDestination = "splash") {
                    composable("splash") {
                        LaunchedEffect(Unit) { nav.navigate("main") { popUpTo("splash") { inclusive = true } } }
                    }
                    composable("main") {
                        MainRouteContent(
                            refreshKey, app.preferences, app.authRepository, app.locationRepository,
                            app.surveyRepository, themeVm, nav, app,
                        )(this, it)
                    }
                    composable("login") { Text("login screen") }
                }
            }
        }
        val token = prefs("auth_token")!!
        eventually("the menu") { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        waitFor("Switch user")
        compose.onNodeWithText("Switch user").performClick()
        waitFor("Meena Yadav")
        compose.onNodeWithText("Meena Yadav").performClick()
        waitFor("Viewing as Meena Yadav (surveyor)")
        assertEquals("8", prefs("act_as_user_id"))
        // The backend records the act-as against this session token.
        assertEquals(8, backend.actAsOf(token))

        compose.onNodeWithText("Back to my account").performClick()
        waitGone("Viewing as Meena Yadav (surveyor)")
        assertNull(prefs("act_as_user_id"))
        assertNull(backend.actAsOf(token))

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Logout").performClick()
        // The drawer's Logout item makes a further Logout node appear, and the last one in the
        // tree is clicked.
        compose.onAllNodesWithText("Logout").onLast().performClick()
        waitFor("login screen")
        assertNull(nav.previousBackStackEntry)
        assertNull(prefs("auth_token"))
    }

    /**
     * The picker is opened as the supervisor. The session is then replaced by the surveyor's
     * before a user is chosen, so the act-as request goes out with a session that may not act as
     * others. The server's error is shown, and no act-as id is saved.
     */
    @Test fun aRefusedActAsShowsTheServersError() {
        login(supervisor)
        showMain()
        eventually("the menu") { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        waitFor("Switch user")
        compose.onNodeWithText("Switch user").performClick()
        waitFor("Meena Yadav")
        // The session now belongs to a surveyor, whom the server does not let act as others.
        login(surveyor)
        compose.onNodeWithText("Meena Yadav").performClick()
        waitFor("Ravi Kumar may not act as other users")
        assertNull(prefs("act_as_user_id"))
    }

    /**
     * The cache is filled by prefetchNow before the screen opens. The network is then dropped and
     * the backend made unreachable, which must bring up an offline banner. Leaving the surveys tab
     * and coming back reloads the list, and the Approved filter must still show "12/1" from the
     * cache.
     */
    @Test fun offlineBannerFollowsTheNetworkAndTheListComesFromTheCache() {
        login(surveyor)
        selectRampur()
        app.prefetchService.prefetchNow()
        eventually("the prefetched surveys") { runBlocking { app.cacheStore.getList("surveys_101") } != null }
        showMain()
        openSurveysTab()

        TestNetwork.offline(app)
        backend.unreachable = true
        waitFor("offline", substring = true)
        compose.onNodeWithText("Home").performClick()
        openSurveysTab()
        compose.onNodeWithText("Approved").performClick()
        waitFor("12/1")

        // The backend is made reachable before the network comes back, so work started by going
        // online finds it up. The banner must then disappear.
        backend.unreachable = false
        TestNetwork.online(app)
        waitGone("offline", substring = true)
    }
}
