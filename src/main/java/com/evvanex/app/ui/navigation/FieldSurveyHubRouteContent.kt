/*
 * Renders the field survey hub for its destination and maps the screen's back, open-detail and
 * start-new callbacks onto calls on the shared NavHostController.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyHubScreen

internal class FieldSurveyHubRouteContent(
    private val preferences: AppPreferences,
    private val navController: NavHostController,
) {
    /**
     * The animation scope and back stack entry are taken as parameters but are not read here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Detail routes are built through Routes.fieldSurveyDetail, while the measure route is the
        // fixed Routes.FIELD_SURVEY_MEASURE.
        FieldSurveyHubScreen(
            preferences = preferences,
            onBack = { navController.popBackStack() },
            onOpenDetail = { id ->
                navController.navigate(Routes.fieldSurveyDetail(id))
            },
            onStartNew = { navController.navigate(Routes.FIELD_SURVEY_MEASURE) },
        )
    }
}
