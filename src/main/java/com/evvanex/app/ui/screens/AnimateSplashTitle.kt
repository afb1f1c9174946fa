/*
 * Reveals a splash title in two steps: a fade in, then a slide into place.
 */
package com.evvanex.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashTitle(
    titleAlpha: Animatable<Float, AnimationVector1D>,
    titleOffset: Animatable<Float, AnimationVector1D>
) {
    // Each animateTo suspends, so the fade ends before the slide starts, for about 1.3 seconds in
    // all.
    titleAlpha.animateTo(1f, animationSpec = tween(durationMillis = 650))
    titleOffset.animateTo(0f, animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing))
}
