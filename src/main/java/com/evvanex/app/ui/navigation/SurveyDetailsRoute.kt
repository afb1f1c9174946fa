/*
 * Connects the survey details destination to navigation: it reads the survey id, renders the
 * details screen, and turns each screen callback into a route navigation.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.SurveyDetailsScreen
import com.evvanex.app.util.AppGlobals
import com.evvanex.app.util.FieldSurveyLaunchContext

@Composable
fun AnimatedContentScope.SurveyDetailsRoute(
    backStackEntry: NavBackStackEntry,
    surveyRepository: SurveyRepository,
    navController: NavHostController,
    isDark: State<Boolean>
) {
    // With no arguments bundle nothing is drawn, but a bundle without the key still gives 0 from
    // getInt.
    val id = backStackEntry.arguments?.getInt("surveyId") ?: return
    // Field survey start passes its khasra and survey id through AppGlobals.fieldSurveyLaunch,
    // because FIELD_SURVEY_WALK is navigated as a bare constant. The map callback reorders its
    // values into lat, lng, khasra, id for Routes.surveyMap.
    SurveyDetailsScreen(
        surveyId = id,
        surveyRepository = surveyRepository,
        isDark = isDark.value,
        onBack = { navController.popBackStack() },
        onOpenPdf = { sid -> navController.navigate(Routes.pdfView(surveyId = sid)) },
        onEditInWebView = { sid -> navController.navigate(Routes.createSurveyEdit(sid)) },
        onOpenKhasraMap = { k, lat, lng, sid -> navController.navigate(Routes.surveyMap(lat, lng, k, sid)) },
        onStartFieldSurvey = { k, sid ->
            AppGlobals.fieldSurveyLaunch = FieldSurveyLaunchContext(k, sid)
            navController.navigate(Routes.FIELD_SURVEY_WALK)
        }
    )
}
