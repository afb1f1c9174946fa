/*
 * Shows the field survey screen for a launch request held in AppGlobals, passing on its khasra
 * number and survey id. Each exit to close, the full list or a detail clears that global before
 * navigating, so a later visit finds no stale request. Opening measure leaves the global set, so
 * coming back still shows the screen.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evvanex.app.data.AppPreferences
import com.evvanex.app.ui.screens.fieldsurvey.FieldSurveyScreen
import com.evvanex.app.util.AppGlobals

@Composable
fun AnimatedContentScope.FieldSurveyRouteContent(
    navController: NavHostController,
    preferences: AppPreferences,
    entry: NavBackStackEntry,
) {
    val launch = AppGlobals.fieldSurveyLaunch
    // Keyed on Unit, the check runs once when this content enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        popBackStackIfNoLaunch(launch, navController)
    }
    // With no pending launch nothing renders, leaving navigation to popBackStackIfNoLaunch.
    if (launch != null) {
        FieldSurveyScreen(
            preferences = preferences,
            onClose = {
                AppGlobals.fieldSurveyLaunch = null
                navController.popBackStack()
            },
            onOpenFullList = {
                AppGlobals.fieldSurveyLaunch = null
                navController.navigate(Routes.FIELD_SURVEY) {
                    // Popping up to and including the walk route drops it and everything above it,
                    // so back from the list does not return to the walk screen.
                    popUpTo(Routes.FIELD_SURVEY_WALK) { inclusive = true }
                }
            },
            onOpenDetail = { id ->
                AppGlobals.fieldSurveyLaunch = null
                navController.navigate(Routes.fieldSurveyDetail(id)) {
                    popUpTo(Routes.FIELD_SURVEY_WALK) { inclusive = true }
                }
            },
            onOpenMeasure = {
                navController.navigate(Routes.FIELD_SURVEY_MEASURE)
            },
            autoStart = false,
            initialKhasra = launch.khasraNumber,
            odooSurveyId = launch.odooSurveyId,
            returnToCallerOnComplete = true,
        )
    }
}
