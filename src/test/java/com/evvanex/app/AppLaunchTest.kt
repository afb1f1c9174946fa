package com.evvanex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.util.Localization
import com.evvanex.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The app as its users start it: MainActivity from launch through login, main and logout. */
@RunWith(AppTestRunner::class)
class AppLaunchTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches instead of starting
     * one itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val phone = "9876500002"

    /**
     * Idles the Robolectric main looper on every poll so posted work reaches the UI; fails after
     * 30 seconds if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun launchLogsInShowsMainAndLogsOutWithBackStayingOut() {
        // Logging out first makes the launch start at login even if an earlier test left a
        // session.
        runBlocking { app.authRepository.logout() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(3_000)
            waitFor("CONTINUE")
            compose.onNode(hasSetTextAction()).performTextInput(phone)
            compose.onNodeWithText("CONTINUE").performClick()
            waitFor("VERIFY & LOGIN")
            compose.onNode(hasSetTextAction()).performTextReplacement(StandInBackend.shared.lastOtp(phone)!!)
            compose.onNodeWithText("VERIFY & LOGIN").performClick()

            listOf("nav_home", "nav_surveys", "nav_report", "nav_profile").forEach { waitFor(Localization.t(it)) }
            compose.onNodeWithContentDescription(Localization.t("menu")).performClick()
            waitFor(Localization.t("logout"))
            compose.onNodeWithText(Localization.t("logout")).performClick()
            // After the first click more than one node carries the logout label; the last one is
            // clicked to finish logging out.
            compose.onAllNodesWithText(Localization.t("logout")).onLast().performClick()
            waitFor("CONTINUE")

            var finishing = false
            // Back is dispatched on the activity's thread; isFinishing true means back from login
            // closed the activity.
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                finishing = it.isFinishing
            }
            assertTrue("Back from login leaves the app instead of returning to main", finishing)
        }
    }
}
