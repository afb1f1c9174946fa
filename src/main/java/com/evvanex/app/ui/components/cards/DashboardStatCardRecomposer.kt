package com.evvanex.app.ui.components.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Captured arguments for recomposing a dashboard stat card.
class DashboardStatCardRecomposer(val scope: RowScope, val title: String, val value: Int, val color: Long, val icon: ImageVector, val isDark: Boolean, val modifier: Modifier, val enabled: Boolean, val onClick: () -> Unit, val changed: Int, val changed1: Int) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, force: Int?) {
        // Forwards every captured value unchanged and in constructor order, adding the composer
        // and int passed at call time; both of those may arrive null.
        recomposeDashboardStatCard(scope,title,value,color,icon,isDark,modifier,enabled,onClick,changed,changed1, composer, force)
    }
}

/**
 * Recomposes one DashboardStatCard in its row; color is the packed value of the Color.
 */
@Suppress("UNCHECKED_CAST")
private fun recomposeDashboardStatCard(
    scope: RowScope,
    title: String,
    value: Int,
    color: Long,
    icon: ImageVector,
    isDark: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    force: Int?
) {
    val body: @Composable () -> Unit = {
        with(scope) { DashboardStatCard(title, value, Color(color.toULong()), icon, isDark, modifier, enabled, onClick) }
    }
    (body as (Composer?, Int) -> Unit)(composer, force ?: 1)
}
