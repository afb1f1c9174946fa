/*
 * Shows a field survey's detail screen for the id in the entry's arguments; going back pops the
 * back stack.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyDetailScreen

@Composable
fun AnimatedContentScope.FieldSurveyDetailRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Bundle.getLong yields 0 for a missing key, so only a null arguments bundle returns early
    // here.
    val id = entry.arguments?.getLong("id") ?: return
    FieldSurveyDetailScreen(
        surveyId = id,
        onBack = { navController.popBackStack() },
    )
}
