/*
 * Drives a splash progress value to its end with a single suspending animation.
 */
package com.evvanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashProgress(progress: Animatable<Float, AnimationVector1D>) {
    // Eases to 1 over 2600 ms and suspends until it finishes, so later steps wait.
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 2600, easing = FastOutSlowInEasing)
    )
}
