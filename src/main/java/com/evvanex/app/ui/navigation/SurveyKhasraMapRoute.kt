/*
 * Opens the khasra map destination, turning the entry's string and int arguments into the typed
 * values the map screen takes.
 */
package com.evvanex.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.ui.screens.SurveyKhasraMapScreen
import kotlin.text.toDoubleOrNull

@Composable
fun AnimatedContentScope.SurveyKhasraMapRoute(entry: NavBackStackEntry, navController: NavHostController) {
    // A missing or unparsable coordinate such as "abc" becomes 0.0.
    val lat = entry.arguments?.getString("lat")?.toDoubleOrNull() ?: 0.0
    val lng = entry.arguments?.getString("lng")?.toDoubleOrNull() ?: 0.0
    // URL-decoding turns "12%2F3" into "12/3", and a missing khasra becomes "".
    val khasra = Uri.decode(entry.arguments?.getString("khasra") ?: "")
    val surveyId = entry.arguments?.getInt("surveyId").takeIf { it != null && it > 0 }
    SurveyKhasraMapScreen(
        khasra = khasra,
        latitude = lat,
        longitude = lng,
        onBack = { navController.popBackStack() },
        surveyId = surveyId
    )
}
