/*
 * Shows the measure entry screen, popping the back stack when the screen signals back.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evvanex.app.ui.measure.MeasureEntryScreen

@Composable
fun AnimatedContentScope.MeasureEntryRouteContent(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    MeasureEntryScreen(
        onBack = { navController.popBackStack() },
    )
}
