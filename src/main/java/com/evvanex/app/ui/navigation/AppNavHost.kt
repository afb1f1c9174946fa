package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.SplashScreen
import com.evvanex.app.ui.screens.survey.create.CreateSurveyScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend only so callers inside coroutines can use it; the body itself never suspends.
 */
suspend fun navigateToLogin(navController: NavHostController) {
    navController.navigate("login") {
        // Popping up to the graph's start destination inclusively clears every screen, so back
        // from login cannot return to a signed-in screen.
        popUpTo(navController.graph.startDestinationId) { inclusive = true }
    }
}

suspend fun logoutAndNavigateToLogin(authRepository: AuthRepository, navController: NavHostController) {
    authRepository.logout()
    // logout may finish on a background dispatcher, while NavController must be driven from the
    // main thread; the switch keeps navigation legal whatever thread logout resumed on.
    withContext(Dispatchers.Main) {
        navigateToLogin(navController)
    }
}

@Composable
internal fun AppSplashRoute(
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
    preferences: AppPreferences,
    app: EvvanexApplication,
    navController: NavHostController,
    onSplashDrawn: () -> Unit
) {
                                    // Remembered per app and navController so SplashScreen
                                    // receives the same lambda across recompositions and does not
                                    // restart work keyed on it.
                                    val onSplash =
                                        remember(app, navController) { { hasToken: Boolean ->
                                            if (hasToken) app.prefetchService.prefetchNow()
                                            // Popping "splash" inclusively removes it from the
                                            // back stack, so pressing back from main or login
                                            // exits instead of replaying the splash.
                                            navController.navigate(
                                                if (hasToken) "main" else "login"
                                            ) { popUpTo("splash") { inclusive = true } }
                                        } }
                                    SplashScreen(
                                        preferences = preferences,
                                        onSplash = onSplash,
                                        onSplashDrawn = onSplashDrawn
                                    )
                                
}

@Composable
internal fun NewSurveyRoute(
    scope: AnimatedContentScope,
    it: NavBackStackEntry,
    preferences: AppPreferences,
    surveyRepository: SurveyRepository,
    masterDataRepository: MasterDataRepository,
    ownerRepository: OwnerRepository,
    navController: NavHostController
) {
                                    // Both callbacks just pop one entry, so system back and the
                                    // toolbar up arrow behave the same on this route.
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    // With neither clone nor edit id supplied, CreateSurveyScreen
                                    // starts from a blank survey.
                                    CreateSurveyScreen(
                                        preferences         = preferences,
                                        surveyRepository    = surveyRepository,
                                        masterDataRepository= masterDataRepository,
                                        ownerRepository     = ownerRepository,
                                        onBack              = onBack,
                                        onNavigateUp        = onNavigateUp
                                    )
                                
}

@Composable
internal fun CloneSurveyRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    preferences: AppPreferences,
    surveyRepository: SurveyRepository,
    masterDataRepository: MasterDataRepository,
    ownerRepository: OwnerRepository,
    navController: NavHostController
) {
                                    // getInt returns 0 when the "cloneFrom" key is absent, so
                                    // cloneFromSurveyId is null only when the entry has no
                                    // arguments bundle at all, never for a missing key.
                                    val cloneFrom = entry.arguments?.getInt("cloneFrom")
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    CreateSurveyScreen(
                                        preferences         = preferences,
                                        surveyRepository    = surveyRepository,
                                        masterDataRepository= masterDataRepository,
                                        ownerRepository     = ownerRepository,
                                        onBack              = onBack,
                                        onNavigateUp        = onNavigateUp,
                                        cloneFromSurveyId   = cloneFrom
                                    )
                                
}

@Composable
internal fun EditSurveyRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    preferences: AppPreferences,
    surveyRepository: SurveyRepository,
    masterDataRepository: MasterDataRepository,
    ownerRepository: OwnerRepository,
    navController: NavHostController
) {
                                    // As with cloneFrom, a missing "editId" key yields 0 rather
                                    // than null; null reaches CreateSurveyScreen only when the
                                    // entry carries no arguments.
                                    val editId = entry.arguments?.getInt("editId")
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    CreateSurveyScreen(
                                        preferences         = preferences,
                                        surveyRepository    = surveyRepository,
                                        masterDataRepository= masterDataRepository,
                                        ownerRepository     = ownerRepository,
                                        onBack              = onBack,
                                        onNavigateUp        = onNavigateUp,
                                        editSurveyId        = editId
                                    )
                                
}
