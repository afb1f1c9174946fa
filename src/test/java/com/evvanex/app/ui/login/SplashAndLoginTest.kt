package com.evvanex.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.evvanex.app.AppTestRunner
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.ui.screens.SplashScreen
import com.evvanex.app.ui.screens.login.LoginScreen
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.util.AppLanguage
import com.evvanex.app.util.Localization
import com.evvanex.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** J1 and J2: the splash decides where to go, and the phone and OTP login. */
@RunWith(AppTestRunner::class)
class SplashAndLoginTest {
    /**
     * No activity is needed here, so a plain compose rule is used.
     */
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<EvvanexApplication>()
    private val phone = "9876500002"

    /**
     * Clears any token a previous test left, so the splash and login start from signed out.
     */
    @Before fun signedOut() = runBlocking { app.authRepository.logout() }

    @After fun english() = runBlocking { Localization.setLanguage(app.preferences, AppLanguage.ENGLISH) }

    /** Waits, running the main looper, where the view model's coroutines resume. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /**
     * Matches whole text only, not substrings.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun showLogin(onSuccess: () -> Unit = {}) = compose.setContent {
        EvvanexTheme { LoginScreen(authRepository = app.authRepository, isDark = false, onLoginSuccess = onSuccess) }
    }

    @Test
    fun shortPhoneIsRefused() {
        showLogin()
        // Five digits, short of the ten required.
        compose.onNodeWithText("Mobile number").performTextInput("98765")
        compose.onNodeWithText("CONTINUE").performClick()
        waitForText("Please enter a valid 10-digit phone number")
    }

    @Test
    fun wrongOtpShowsTheErrorAndTheIssuedOneLogsIn() {
        var loggedIn = false
        showLogin { loggedIn = true }
        compose.onNodeWithText("Mobile number").performTextInput(phone)
        compose.onNodeWithText("CONTINUE").performClick()
        waitForText("Verify OTP")
        val otp = StandInBackend.shared.lastOtp(phone)!!
        // Picks a code that differs from the issued one: "4321" if the OTP is "1234", otherwise
        // "1234".
        compose.onNode(hasSetTextAction()).performTextReplacement(if (otp == "1234") "4321" else "1234")
        compose.onNodeWithText("VERIFY & LOGIN").performClick()
        waitForText("Invalid OTP")
        // Replacement clears the wrong code rather than appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement(otp)
        compose.onNodeWithText("VERIFY & LOGIN").performClick()
        waitFor { loggedIn }
        // A successful login leaves an auth token in preferences.
        assertNotNull(runBlocking { app.preferences.getString("auth_token") })
    }

    @Test
    fun splashAsksForLoginWithoutATokenAndForMainWithOne() {
        val decisions = mutableListOf<Boolean>()
        var drawn = false
        // Read inside key below, so changing it throws away the splash and composes a fresh one,
        // which decides again.
        var signedIn by mutableStateOf(false)
        compose.setContent {
            EvvanexTheme {
                key(signedIn) {
                    SplashScreen(app.preferences, onSplash = { decisions += it }, onSplashDrawn = { drawn = true })
                }
            }
        }
        // Moves the virtual clock 3 s on before waiting for the first decision.
        compose.mainClock.advanceTimeBy(3_000)
        waitFor { decisions.size == 1 }
        // The token is stored before the splash is recreated, so the second decision sees it.
        runBlocking { app.preferences.setString("auth_token", "t") }
        // Applies the change from the test thread in a snapshot, so recomposition picks it up.
        Snapshot.withMutableSnapshot { signedIn = true }
        compose.mainClock.advanceTimeBy(3_000)
        waitFor { decisions.size == 2 }
        // false is the decision without a token, true the decision with one.
        assertEquals(listOf(false, true), decisions)
        assertTrue(drawn)
    }

    @Test
    fun languageChangeRelabelsTheLoginScreen() {
        showLogin()
        compose.onNodeWithText("Login").assertExists()
        // The screen is not set again: the label must change on the composed screen.
        runBlocking { Localization.setLanguage(app.preferences, AppLanguage.HINDI) }
        compose.onNodeWithText("लॉगिन").assertExists()
        // Reloading from preferences keeps Hindi, which shows the choice was stored.
        runBlocking { Localization.loadLanguage(app.preferences) }
        assertEquals(AppLanguage.HINDI, Localization.current())
    }
}
