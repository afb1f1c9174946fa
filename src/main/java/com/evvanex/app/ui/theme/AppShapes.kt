/*
 * Named rounded-corner shapes, running from 16 dp for cards down to 8 dp for chips.
 * TreeChipsContent uses pill for its tree chips.
 */
package com.evvanex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Corner-shape tiers. */
object AppShapes {
    val card = RoundedCornerShape(16.dp)
    val cardSmall = RoundedCornerShape(12.dp)
    val field = RoundedCornerShape(10.dp)
    val chip = RoundedCornerShape(8.dp)
    val pill = RoundedCornerShape(999.dp)      // fully rounded
    val sheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp) // top corners only
}
