/*
 * Shows the PDF viewer destination, reading its arguments from the back stack entry and popping
 * the stack on back.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.ui.screens.PdfViewScreen

@Composable
fun AnimatedContentScope.PdfViewRoute(
    backStackEntry: NavBackStackEntry,
    preferences: AppPreferences,
    navController: NavHostController,
    isDark: State<Boolean>
) {
    // The villageId argument is used as the PDF key. A missing surveyId reads as 0 from the Bundle
    // and, like any non-positive value, becomes null.
    PdfViewScreen(
        pdfKey = backStackEntry.arguments?.getString("villageId"),
        surveyId = backStackEntry.arguments?.getInt("surveyId")?.takeIf { it > 0 },
        preferences = preferences,
        isDark = isDark.value,
        onBack = { navController.popBackStack() }
    )
}
