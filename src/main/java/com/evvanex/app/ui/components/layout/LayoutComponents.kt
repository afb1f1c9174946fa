/*
 * Shared building blocks for screens: a full-area vertical gradient backdrop, a card filled with
 * the translucent glass colour and given a border, and a bold white title row. The colours come
 * from theme functions that take an isDark flag, so callers must pass the current theme in. The
 * header takes no flag and is always white.
 */
package com.evvanex.app.ui.components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.theme.glassBorderColor
import com.evvanex.app.ui.theme.glassColor
import com.evvanex.app.ui.theme.gradientColors

/** The brand gradient behind a screen; [centerOnly] centres the content on it. */
@Composable
fun GradientBackground(
    isDark: Boolean = false,
    centerOnly: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so any size it sets bounds the gradient. With centerOnly
    // false the content sits top-start, which is the Box default.
    Box(
        modifier = modifier.background(Brush.verticalGradient(gradientColors(isDark))),
        contentAlignment = if (centerOnly) Alignment.Center else Alignment.TopStart,
    ) { content() }
}

/** A card of the glass surface colour with its border. */
@Composable
fun GlassCard(isDark: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clipping before the background keeps the fill inside the card shape. Padding comes last, so
    // it insets only the content and leaves the border on the outer edge.
    Box(
        modifier = modifier
            .clip(AppShapes.card)
            .background(glassColor(isDark))
            .border(1.dp, glassBorderColor(isDark), AppShapes.card)
            .padding(AppSpacing.lg),
    ) { content() }
}

/** A screen's title, in white over the gradient. */
@Composable
fun ScreenHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
        color = Color.White,
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.gutter, vertical = AppSpacing.md),
    )
}
