package com.evvanex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evvanex.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (see README): the stand-in backend, then EvvanexApplication and MainActivity
 * under Robolectric as the host. It signs in with the mobile given by -Dphone (a seeded surveyor by
 * default) and the OTP the server issues, printing that OTP and the texts on each screen, and saves
 * a PNG of each screen under target/screenshots.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val backend = StandInBackend.shared.apply { otpListener = { mobile, otp -> println("OTP for $mobile: $otp") } }
    private val phone = System.getProperty("phone", "9876500002")

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun show(name: String) {
        compose.waitForIdle()
        println("== $name: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot.dir", "target/screenshots"), "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen saved to ${file.absolutePath}")
    }

    @Test
    fun start() {
        println("Stand-in backend at ${backend.origin}")
        TestNetwork.online(compose.activity)
        compose.mainClock.advanceTimeBy(3_000)
        waitForText("CONTINUE")
        show("login")
        compose.onNode(hasSetTextAction()).performTextInput(phone)
        compose.onNode(hasText("CONTINUE")).performClick()
        waitForText("VERIFY & LOGIN")
        compose.onNode(hasSetTextAction()).performTextReplacement(backend.lastOtp(phone)!!)
        compose.onNode(hasText("VERIFY & LOGIN")).performClick()
        waitForText(com.evvanex.app.util.Localization.t("nav_home"))
        // Home has loaded once its greeting names the signed-in user ("Good …, <name>").
        val name = runBlocking { (compose.activity.application as EvvanexApplication).preferences.displayUserName() }
        waitForText(", $name", substring = true)
        show("main")
    }
}
