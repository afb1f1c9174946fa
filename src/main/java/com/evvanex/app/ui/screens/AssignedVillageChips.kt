/*
 * Draws each village name as a pill-shaped label in a flow row, with tint and text colours chosen
 * by a dark-theme flag.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes

@OptIn(ExperimentalLayoutApi::class)
private class AssignedVillageChips(
    val villages: List<String>,
    val isDark: Boolean
) {
    /**
     * Declared as an extension on FlowRowScope, so it can only be called inside a FlowRow's
     * content, where chips wrap onto new lines.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // One chip per list entry in order, duplicates included; an empty list draws nothing. Clip
        // comes before background so the tint stays inside the pill, and padding follows it so the
        // tint covers the padding.
        villages.forEach { village ->
            Text(
                village,
                modifier = Modifier
                    .clip(AppShapes.pill)
                    .background(if (isDark) Color.White.copy(alpha = 0.12f) else AppColors.primary.copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (isDark) Color.White else AppColors.primary
            )
        }
    }
}
