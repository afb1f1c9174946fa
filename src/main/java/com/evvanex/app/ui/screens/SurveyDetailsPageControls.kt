/*
 * Draws a row with previous and next arrow buttons around a one-based "current/total" counter for
 * a pager. Each button launches an animated page scroll in the caller's coroutine scope. The
 * counter total and the last reachable page come from browseIds rather than from the pager's own
 * page count.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SurveyDetailsPageControls(
    pagerState: PagerState,
    scope: CoroutineScope,
    browseIds: List<Int>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // animateScrollToPage suspends, so it runs in scope.launch; the target is clamped to at
        // least 0.
        IconButton(
            onClick = { scope.launch { pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0)) } },
            modifier = Modifier.size(36.dp),
            enabled = pagerState.currentPage > 0,
        ) {
            // Alpha drops to 0.35 on the first page, using the same test as enabled.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "Previous",
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (pagerState.currentPage > 0) 1f else 0.35f)
            )
        }
        // currentPage is zero-based, so page 0 of five ids shows "1/5".
        Text("${pagerState.currentPage + 1}/${browseIds.size}", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        // The target is clamped to lastIndex; with no ids lastIndex is -1, so the button stays
        // disabled.
        IconButton(
            onClick = { scope.launch { pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(browseIds.lastIndex)) } },
            modifier = Modifier.size(36.dp),
            enabled = pagerState.currentPage < browseIds.lastIndex,
        ) {
            // Dims on the last page, using the same test as enabled.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Next",
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = if (pagerState.currentPage < browseIds.lastIndex) 1f else 0.35f)
            )
        }
    }
}
