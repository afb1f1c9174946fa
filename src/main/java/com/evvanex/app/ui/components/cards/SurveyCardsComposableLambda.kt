package com.evvanex.app.ui.components.cards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// Captured arguments for recomposing the survey card content.
class SurveyCardsComposableLambda(val scope: RowScope, val text: String, val index: Int, val color: Long, val icon: ImageVector, val selected: Boolean, val modifier: Modifier, val enabled: Boolean, val onClick: () -> Unit, val changed: Int, val changed1: Int) : Function2<Composer?, Int?, Unit> {
    override fun invoke(p1: Composer?, p2: Int?) {
        // Forwards every captured value unchanged and in constructor order, adding the composer
        // and int passed at call time; both of those may arrive null.
        surveyCardsContent(scope,text,index,color,icon,selected,modifier,enabled,onClick,changed,changed1, p1, p2)
    }
}
