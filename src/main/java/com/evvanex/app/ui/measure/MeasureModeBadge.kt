/*
 * Draws a small rounded pill in the secondary container colour that holds a short label. The Text
 * sets no colour of its own, so it takes the content colour the Surface provides for that
 * container.
 */
package com.evvanex.app.ui.measure

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing

/** Small pill in a measure screen's top bar naming the active mode, e.g. "GPS". */
@Composable
internal fun MeasureModeBadge(text: String) {
    Surface(shape = AppShapes.pill, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = AppSpacing.sm, vertical = AppSpacing.xxs),
        )
    }
}
