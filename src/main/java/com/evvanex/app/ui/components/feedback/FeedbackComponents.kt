/*
 * Shared Compose placeholders that screens show instead of their content: a centered spinner while
 * loading, and an icon with a message when there is nothing to show. Both are stateless. Each
 * applies the caller's modifier before its own full-width sizing and padding.
 */
package com.evvanex.app.ui.components.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evvanex.app.ui.theme.AppSpacing

@Composable
fun LoadingState(
    modifier: Modifier = Modifier,
    tint: Color = Color.White
) {
    // The column wraps its height to the spinner, so Arrangement.Center only centers it vertically
    // when the caller's modifier gives the column a height.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = tint)
    }
}

@Composable
fun EmptyState(
    icon: ImageVector,
    message: String,
    modifier: Modifier = Modifier,
    tint: Color = Color.White.copy(alpha = 0.55f)
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AppSpacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The null description makes screen readers skip the icon and read only the message. copy
        // replaces alpha rather than scaling it, so the icon is always drawn at 0.35 alpha,
        // whatever the tint's alpha. With the default tint, the text gets 0.55 and the icon 0.35.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = tint.copy(alpha = 0.35f)
        )
        Spacer(modifier = Modifier.height(AppSpacing.md))
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = AppSpacing.lg),
            color = tint,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
