/*
 * Plays the splash animations and then decides where the app starts. One effect reports the first
 * drawn frame and starts the title animation and the message cycling as child coroutines. It then
 * suspends until the progress animation ends, stops the messages, and passes whether an auth token
 * is stored to onSplash on the main thread. The Animatable values are read during composition, so
 * each animation frame redraws the title and the bar.
 */
package com.evvanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.ui.theme.gradientColors
import com.evvanex.app.util.Localization
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Animated title and progress while the start is decided: once the progress is full, [onSplash]
 * gets whether a token is stored. [onSplashDrawn] reports that the splash content shows.
 */
@Composable
fun SplashScreen(
    preferences: AppPreferences,
    onSplash: (Boolean) -> Unit,
    onSplashDrawn: () -> Unit,
) {
    val titleAlpha = remember { Animatable(0f) }
    val titleOffset = remember { Animatable(24f) }
    val progress = remember { Animatable(0f) }
    val messageIndex = remember { mutableIntStateOf(0) }
    // The list is rebuilt on each composition and holds four entries. messageIndex must therefore
    // stay within 0 to 3, or the lookup at the bottom throws.
    val loadingMessages = listOf("splash_msg_loading", "splash_msg_preparing", "splash_msg_syncing", "splash_msg_ready")
        .map { Localization.t(it) }

    LaunchedEffect(Unit) {
        // Effects start once the first frame's composition is applied: the splash content shows.
        onSplashDrawn()
        launch { animateSplashTitle(titleAlpha, titleOffset) }
        // The job is kept so the cycling can be stopped once the progress is full. The title
        // animation is not cancelled and may finish on its own.
        val messages = launch { cycleLoadingMessages(loadingMessages, messageIndex) }
        // Suspends until the bar animation finishes, so its duration sets how long the splash
        // lasts.
        animateSplashProgress(progress)
        messages.cancel()
        // A missing or blank token counts as having no token.
        val hasToken = !preferences.getString("auth_token").isNullOrBlank()
        // Navigation happens on the main thread, whichever thread the read resumed on.
        withContext(Dispatchers.Main) { onSplash(hasToken) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(gradientColors(isDark = false))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Alpha and offset read the animated values directly, and the offset value is used as dp,
        // starting 24 dp down.
        Column(
            modifier = Modifier.alpha(titleAlpha.value).offset(y = titleOffset.value.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(Localization.t("app_title").uppercase(), color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Black)
            Text(Localization.t("splash_tagline"), color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp)
        }
        Spacer(Modifier.height(32.dp))
        LinearProgressIndicator(
            progress = { progress.value },
            color = Color.White,
            trackColor = Color.White.copy(alpha = 0.25f),
            modifier = Modifier.width(200.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(loadingMessages[messageIndex.intValue], color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
    }
}
