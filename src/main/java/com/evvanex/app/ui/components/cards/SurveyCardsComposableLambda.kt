package com.evvanex.app.ui.components.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Captured arguments for recomposing the survey card content.
class SurveyCardsComposableLambda(val scope: RowScope, val text: String, val index: Int, val color: Long, val icon: ImageVector, val selected: Boolean, val modifier: Modifier, val enabled: Boolean, val onClick: () -> Unit, val changed: Int, val changed1: Int) : Function2<Composer?, Int?, Unit> {
    override fun invoke(p1: Composer?, p2: Int?) {
        // Forwards every captured value unchanged and in constructor order, adding the composer
        // and int passed at call time; both of those may arrive null.
        surveyCardsContent(scope,text,index,color,icon,selected,modifier,enabled,onClick,changed,changed1, p1, p2)
    }
}

/**
 * Recomposes one DashboardStatCard in its row: text is the title, index the value, color the packed
 * value of the Color and selected the dark-theme flag.
 */
@Suppress("UNCHECKED_CAST")
private fun surveyCardsContent(
    scope: RowScope,
    text: String,
    index: Int,
    color: Long,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer?,
    force: Int?
) {
    val body: @Composable () -> Unit = {
        with(scope) { DashboardStatCard(text, index, Color(color.toULong()), icon, selected, modifier, enabled, onClick) }
    }
    (body as (Composer?, Int) -> Unit)(composer, force ?: 1)
}
