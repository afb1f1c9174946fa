package com.evvanex.app.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowOverflow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.evvanex.app.ui.theme.AppSpacing

/**
 * Horizontal group of items that wraps onto further lines when they do
 * not fit.
 *
 * [FlowRow] measures each item at its intrinsic width and moves the whole
 * item to the next line.
 *
 * @param spacing gap between items, both horizontal and when wrapping.
 * @param alignEnd align each line to the end edge instead of the start edge.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WrapRow(
    modifier: Modifier = Modifier,
    spacing: Dp = AppSpacing.sm,
    alignEnd: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Always fills the available width, so wrapping is decided against the parent's width rather
    // than the content's.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement =
            if (alignEnd) {
                // End alignment pushes every line, including the last partial one, against the end
                // edge.
                Arrangement.spacedBy(spacing, Alignment.End)
            } else {
                Arrangement.spacedBy(spacing)
            },
        verticalArrangement = Arrangement.spacedBy(spacing),
        overflow = FlowRowOverflow.Clip,
    ) { content() }
}
