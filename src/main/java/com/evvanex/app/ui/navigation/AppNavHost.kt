/*
 * Builds the app's Compose navigation graph and the helpers that send the user back to login.
 * AppNavHost creates one NavHostController, loads the saved language, and registers an
 * unauthorized-response handler with ApiClient. It then maps each route to a route composable,
 * passing preferences, repositories and the shared controller down. Splash is the start
 * destination and replaces itself with main or login. The new, clone and edit survey routes all
 * render CreateSurveyScreen and differ only in which integer argument they read from the back
 * stack entry.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.Localization
import kotlinx.coroutines.runBlocking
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
 * Has no suspension point of its own, but it touches the controller, so callers run it on the main
 * thread, as logoutAndNavigateToLogin does.
 */
suspend fun navigateToLogin(navController: NavHostController) {
    navController.navigate(Routes.LOGIN) {
        // Popping the whole graph inclusively clears every screen (the start destination, splash,
        // is no longer on the back stack), so back from login cannot return to a signed-in screen.
        popUpTo(navController.graph.id) { inclusive = true }
    }
}

/**
 * Logout completes before any navigation, and navigation is moved onto Dispatchers.Main because
 * NavController must be used on the main thread. If logout throws, the user is not navigated.
 */
suspend fun logoutAndNavigateToLogin(authRepository: AuthRepository, navController: NavHostController) {
    authRepository.logout()
    withContext(Dispatchers.Main) {
        navigateToLogin(navController)
    }
}

@Composable
fun AppNavHost(
    preferences: AppPreferences,
    authRepository: AuthRepository,
    locationRepository: LocationRepository,
    surveyRepository: SurveyRepository,
    masterDataRepository: MasterDataRepository,
    ownerRepository: OwnerRepository,
    themeViewModel: ThemeViewModel,
    onSplashDrawn: () -> Unit = {}
) {
    // This one controller is shared by every route below and by the unauthorized handler
    // registered in the effect.
    val navController = rememberNavController()
    // The State object, not its value, goes to the login, details and PDF routes, so each reads
    // the current theme whenever it recomposes.
    val isDark = themeViewModel.isDarkMode.collectAsState()
    // A counter starting at 0, kept across recompositions and handed only to the main route
    // content, which decides when it changes.
    val refreshKey = remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // This cast throws if the application class is not EvvanexApplication.
    val app = context.applicationContext as EvvanexApplication

    // Keyed on Unit, so it runs once when AppNavHost enters composition and not on later
    // recompositions. This keeps the handler from being registered again.
    LaunchedEffect(Unit) {
        Localization.loadLanguage(preferences)
        ApiClient.setUnauthorizedHandler {
            // The handler's caller is blocked until logout has finished and the login navigation
            // has run on the main dispatcher.
            runBlocking {
                logoutAndNavigateToLogin(authRepository, navController)
            }
        }
    }

    // Every launch starts at "splash", which moves on to login or main by itself.
    NavHost(navController = navController, startDestination = Routes.SPLASH) {
        // The splash route receives its AnimatedContentScope and back stack entry, plus
        // onSplashDrawn from the caller.
        composable(Routes.SPLASH) { AppSplashRoute(this, it, preferences, app, navController, onSplashDrawn) }
        composable(Routes.LOGIN) { LoginRoute(it, authRepository, app, navController, isDark) }
        // The main destination's content is the bound invoke of a MainRouteContent built from
        // these dependencies when the graph builder runs.
        composable(
            Routes.MAIN,
            content = MainRouteContent(
                refreshKey, preferences, authRepository, locationRepository, surveyRepository,
                themeViewModel, navController, app,
            )::invoke,
        )
        composable(Routes.CREATE_SURVEY) {
            NewSurveyRoute(this, it, preferences, surveyRepository, masterDataRepository, ownerRepository, navController)
        }
        // cloneFrom is an IntType argument with no default, so this route is only matched when a
        // clone id is supplied.
        composable(
            Routes.CREATE_SURVEY_CLONE,
            arguments = listOf(navArgument("cloneFrom") { type = NavType.IntType })
        ) {
            CloneSurveyRoute(this, it, preferences, surveyRepository, masterDataRepository, ownerRepository, navController)
        }
        // The edit route follows the same pattern, with a required integer editId naming the
        // survey to load.
        composable(
            Routes.CREATE_SURVEY_EDIT,
            arguments = listOf(navArgument("editId") { type = NavType.IntType })
        ) {
            EditSurveyRoute(this, it, preferences, surveyRepository, masterDataRepository, ownerRepository, navController)
        }
        composable(Routes.FIELD_SURVEY, content = FieldSurveyHubRouteContent(preferences, navController)::invoke)
        composable(Routes.FIELD_SURVEY_WALK) { FieldSurveyRouteContent(navController, preferences, it) }
        composable(Routes.FIELD_SURVEY_LIST) { FieldSurveyListRouteContent(navController, it) }
        // This is the only route here whose id is a Long rather than an Int.
        composable(
            Routes.FIELD_SURVEY_DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            FieldSurveyDetailRouteContent(navController, it)
        }
        composable(Routes.FIELD_SURVEY_MEASURE) { MeasureEntryRouteContent(navController, it) }
        composable(
            Routes.SURVEY_DETAILS,
            arguments = listOf(navArgument("surveyId") { type = NavType.IntType })
        ) {
            SurveyDetailsRoute(it, surveyRepository, navController, isDark)
        }
        // lat, lng and khasra arrive as strings, while surveyId falls back to -1 when absent. So a
        // map opened without a survey gets surveyId -1.
        composable(
            Routes.SURVEY_MAP,
            arguments = listOf(
                navArgument("lat") { type = NavType.StringType },
                navArgument("lng") { type = NavType.StringType },
                navArgument("khasra") { type = NavType.StringType },
                navArgument("surveyId") { type = NavType.IntType; defaultValue = -1 }
            )
        ) {
            SurveyKhasraMapRoute(it, navController)
        }
        // This route is written as a literal pattern with optional query arguments. For example,
        // "pdf_view?villageId=12" yields villageId "12" and surveyId -1, and bare "pdf_view"
        // yields a null villageId.
        composable(
            "pdf_view?villageId={villageId}&surveyId={surveyId}",
            arguments = listOf(
                navArgument("villageId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("surveyId") { type = NavType.IntType; defaultValue = -1 }
            )
        ) {
            PdfViewRoute(it, preferences, navController, isDark)
        }
    }
}

@Composable
internal fun AppSplashRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    preferences: AppPreferences,
    app: EvvanexApplication,
    navController: NavHostController,
    onSplashDrawn: () -> Unit
) {
                                    // Remembered on app and navController, so SplashScreen gets
                                    // the same callback across recompositions. With hasToken true
                                    // it starts a prefetch and opens main. With false it opens
                                    // login with no prefetch. In both cases splash is popped
                                    // inclusively, so the stack holds only the new screen and back
                                    // cannot reach splash.
                                    val onSplash =
                                        remember(app, navController) { { hasToken: Boolean ->
                                            if (hasToken) app.prefetchService.prefetchNow()
                                            navController.navigate(
                                                if (hasToken) Routes.MAIN else Routes.LOGIN
                                            ) { popUpTo(Routes.SPLASH) { inclusive = true } }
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
    entry: NavBackStackEntry,
    preferences: AppPreferences,
    surveyRepository: SurveyRepository,
    masterDataRepository: MasterDataRepository,
    ownerRepository: OwnerRepository,
    navController: NavHostController
) {
                                    // onBack and onNavigateUp both pop one entry from the back
                                    // stack, so the two behave identically here. Each is
                                    // remembered per controller.
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    // No clone or edit id is given, so CreateSurveyScreen starts
                                    // from an empty survey.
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
                                    // The value is null only when the entry has no arguments
                                    // bundle. Otherwise it holds the integer parsed from the
                                    // route.
                                    val cloneFrom = entry.arguments?.getInt("cloneFrom")
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    // The id is passed as cloneFromSurveyId, the one thing that
                                    // separates this route from a plain new survey.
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
                                    // The value is read the same way as cloneFrom, from the
                                    // entry's arguments bundle under the key editId.
                                    val editId = entry.arguments?.getInt("editId")
                                    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    val onNavigateUp: () -> Unit = remember(navController) { { navController.popBackStack() } }
                                    // The id is passed as editSurveyId instead, so the same screen
                                    // opens an existing survey for editing rather than copying
                                    // one.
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
