/*
 * Acts only as a redirect: it renders nothing and, once, sends navigation on to the field survey
 * route.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.FieldSurveyListRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    LaunchedEffect(Unit) {
        navController.navigate(Routes.FIELD_SURVEY) {
            // Removing the list route itself keeps back presses from landing on this redirect
            // again.
            popUpTo(Routes.FIELD_SURVEY_LIST) { inclusive = true }
        }
    }
}
