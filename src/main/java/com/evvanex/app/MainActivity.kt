/*
 * Hosts the whole Compose UI in one activity. It keeps the system splash screen visible until the
 * navigation host reports that its own splash content has drawn, then fades the system splash out.
 * It then hands the application's shared preferences, repositories and a theme view model to
 * AppNavHost.
 */
package com.evvanex.app

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.animation.doOnEnd
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.evvanex.app.ui.navigation.AppNavHost
import com.evvanex.app.ui.theme.EvvanexTheme
import com.evvanex.app.ui.theme.ThemeViewModel
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Shared by the splash keep-on-screen condition and the Compose callback. The system
        // splash stays up while this is false.
        val contentReady = AtomicBoolean(false)
        // The splash screen library requires installation before super.onCreate.
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { !contentReady.get() }
        splashScreen.setOnExitAnimationListener { provider ->
            ObjectAnimator.ofFloat(provider.view, View.ALPHA, 1f, 0f).apply {
                // A 180 ms linear fade from opaque to transparent. The splash view is removed only
                // when the fade ends; without remove() it would stay over the content.
                duration = 180L
                interpolator = LinearInterpolator()
                doOnEnd { provider.remove() }
                start()
            }
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val app = application as EvvanexApplication
        // Built directly, so every onCreate, including after a configuration change, makes a new
        // instance that reads the same preferences.
        val themeVm = ThemeViewModel(app.preferences)

        setContent {
            // The theme recomposes whenever the dark mode flow emits.
            val dark by themeVm.isDarkMode.collectAsState()
            EvvanexTheme(darkTheme = dark) {
                AppNavHost(
                    preferences = app.preferences,
                    authRepository = app.authRepository,
                    locationRepository = app.locationRepository,
                    surveyRepository = app.surveyRepository,
                    masterDataRepository = app.masterDataRepository,
                    ownerRepository = app.ownerRepository,
                    themeViewModel = themeVm,
                    onSplashDrawn = remember(contentReady) { { contentReady.set(true) } },
                )
            }
        }
    }
}
