package com.evvanex.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 */
object AppSpacing {
    /**
     * Mostly doubles or steps by 4.dp; gutter and bottomBarClearance sit outside this scale.
     */
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
    val xxl: Dp = 32.dp
    /** Large icon size. */
    val largeIcon: Dp = 64.dp

    /** Horizontal gutter. */
    val gutter: Dp = 14.dp

    /** Bottom clearance for content above the bottom bar. */
    val bottomBarClearance: Dp = 72.dp
}
