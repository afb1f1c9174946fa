/*
 * Fixed heights for form fields and buttons, plus the icon chip size.
 */
package com.evvanex.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Standard element sizes. */
object AppSizes {
    val fieldHeight: Dp = 52.dp
    val buttonHeight: Dp = 50.dp
    val iconChip: Dp = 30.dp
}
