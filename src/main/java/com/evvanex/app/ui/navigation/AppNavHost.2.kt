package com.evvanex.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.MasterDataRepository
import com.evvanex.app.domain.repository.OwnerRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.network.ApiClient
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.Localization
import kotlinx.coroutines.runBlocking

/**
 * Builds the app's whole route graph. Repositories and preferences are passed explicitly to each
 * screen that uses them, rather than looked up inside the screens.
 */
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
    val navController = rememberNavController()
    val isDark by themeViewModel.isDarkMode.collectAsState()
    // The counter is held here, above the NavHost, so its value outlives MainScreen leaving and
    // re-entering the back stack; MainScreen receives the state object itself and can both read
    // and bump it.
    val refreshKey = remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // This cast throws if the application class is not EvvanexApplication.
    val app = context.applicationContext as EvvanexApplication

    // Runs once per composition of this host, because the key is Unit; recomposition does not
    // reinstall the handler or reload the language.
    LaunchedEffect(Unit) {
        Localization.loadLanguage(preferences)
        ApiClient.setUnauthorizedHandler {
            // The handler is a plain callback, so runBlocking blocks the calling thread until the
            // logout and navigation finish before the handler returns.
            runBlocking {
                ScreenHelpers.unauthorizedLogout(authRepository, navController)
            }
        }
    }

    // Every launch starts at "splash"; the splash and login screens get the controller so they can
    // navigate onward themselves.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            SplashScreen(
                preferences = preferences,
                app = app,
                navController = navController,
                onSplashDrawn = onSplashDrawn
            )
        }
        composable("login") {
            LoginScreen(
                authRepository = authRepository,
                app = app,
                navController = navController,
                isDark = isDark
            )
        }
        composable(
                "main",
                content = {
                    MainScreen(
                        refreshKey = refreshKey,
                        preferences = preferences,
                        authRepository = authRepository,
                        locationRepository = locationRepository,
                        surveyRepository = surveyRepository,
                        themeViewModel = themeViewModel,
                        navController = navController,
                        app = app
                    )
                }
        )
        composable("field_survey") {
            FieldSurveyScreen(
                preferences = preferences,
                navController = navController
            )
        }
        composable("field_survey/walk") {
            FieldSurveyWalkScreen(
                navController = navController,
                preferences = preferences
            )
        }
        composable("field_survey/list") {
            FieldSurveyListScreen(navController = navController)
        }
        // "field_survey/walk", "field_survey/list" and "field_survey/measure" share this prefix;
        // the literal routes are matched as exact paths, and {id} must parse as a Long.
        composable(
            "field_survey/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            FieldSurveyDetailScreen(navController = navController)
        }
        composable("field_survey/measure") {
            FieldSurveyMeasureScreen(navController = navController)
        }
        composable("create_survey") {
            CreateSurveyScreen(
                preferences = preferences,
                surveyRepository = surveyRepository,
                masterDataRepository = masterDataRepository,
                ownerRepository = ownerRepository,
                navController = navController
            )
        }
        // cloneFrom and editId must be integers; a non-numeric path segment does not match these
        // routes.
        composable(
            "create_survey/clone/{cloneFrom}",
            arguments = listOf(navArgument("cloneFrom") { type = NavType.IntType })
        ) {
            CloneSurveyScreen(
                preferences = preferences,
                surveyRepository = surveyRepository,
                masterDataRepository = masterDataRepository,
                ownerRepository = ownerRepository,
                navController = navController
            )
        }
        composable(
            "create_survey/edit/{editId}",
            arguments = listOf(navArgument("editId") { type = NavType.IntType })
        ) {
            EditSurveyScreen(
                preferences = preferences,
                surveyRepository = surveyRepository,
                masterDataRepository = masterDataRepository,
                ownerRepository = ownerRepository,
                navController = navController
            )
        }
        composable(
            "survey_details/{surveyId}",
            arguments = listOf(navArgument("surveyId") { type = NavType.IntType })
        ) {
            SurveyDetailsScreen(
                surveyRepository = surveyRepository,
                navController = navController,
                isDark = isDark
            )
        }
        // lat and lng are passed as strings rather than floats, so the screen parses them itself.
        // lat, lng and khasra have no default, so a route that omits them leaves those arguments
        // unset. surveyId falls back to -1 when absent.
        composable(
            "survey_map?lat={lat}&lng={lng}&khasra={khasra}&surveyId={surveyId}",
            arguments = listOf(
                navArgument("lat") { type = NavType.StringType },
                navArgument("lng") { type = NavType.StringType },
                navArgument("khasra") { type = NavType.StringType },
                navArgument("surveyId") { type = NavType.IntType; defaultValue = -1 }
            )
        ) {
            SurveyMapScreen(navController = navController)
        }
        // Both query arguments are optional: villageId becomes null and surveyId becomes -1 when
        // left out, so "pdf_view" alone is a valid route.
        composable(
            "pdf_view?villageId={villageId}&surveyId={surveyId}",
            arguments = listOf(
                navArgument("villageId") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("surveyId") { type = NavType.IntType; defaultValue = -1 }
            )
        ) {
            PdfViewScreen(
                preferences = preferences,
                navController = navController,
                isDark = isDark
            )
        }
    }
}
