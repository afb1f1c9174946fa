/*
 * Renders the main screen and turns each of its callbacks into either a navigation call or a state
 * change. The caller-owned refreshKey counter is passed down as a plain Int and incremented on
 * language and impersonation changes, which hands MainScreen a new value. A survey click stores
 * the ordered id list in AppGlobals before it navigates to the detail route. Logout signs out
 * first and then resets the back stack to the login screen.
 */
package com.evvanex.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.screens.MainScreen
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.AppGlobals
import kotlinx.coroutines.runBlocking

/**
 * refreshKey belongs to the caller, so every increment made here is seen by every other reader of
 * the same MutableIntState.
 */
internal class MainRouteContent(
    private val refreshKey: MutableIntState,
    private val preferences: AppPreferences,
    private val authRepository: AuthRepository,
    private val locationRepository: LocationRepository,
    private val surveyRepository: SurveyRepository,
    private val themeViewModel: ThemeViewModel,
    private val navController: NavHostController,
    private val app: EvvanexApplication,
) {
    /**
     * In onLogout, runBlocking blocks whichever thread calls it until logoutUser returns, so
     * navigation to login happens only after that call finishes; if it throws, the navigation is
     * skipped.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Builds the PDF view route from a village id and navigates to it.
        val openPdf: (String) -> Unit = { villageId ->
            navController.navigate(Routes.pdfView(villageId))
        }
        // Because refreshKey.intValue is read during composition, each increment recomposes this
        // content with the new value.
        MainScreen(
            preferences = preferences,
            authRepository = authRepository,
            locationRepository = locationRepository,
            surveyRepository = surveyRepository,
            themeViewModel = themeViewModel,
            refreshKey = refreshKey.intValue,
            onLanguageChanged = { refreshKey.intValue = refreshKey.intValue + 1 },
            onCreateSurvey = { navController.navigate(Routes.CREATE_SURVEY) },
            onCloneSurvey = { id ->
                navController.navigate(Routes.createSurveyClone(id))
            },
            onEditSurvey = { id ->
                navController.navigate(Routes.createSurveyEdit(id))
            },
            onSurveyClick = { detailId, orderedIds ->
                AppGlobals.surveyBrowseIds = orderedIds
                navController.navigate(Routes.surveyDetails(detailId))
            },
            onOpenPdf = openPdf,
            onFieldSurvey = { navController.navigate(Routes.FIELD_SURVEY) },
            onLogout = {
                // Sign out synchronously, then go to login with the whole back stack cleared
                runBlocking { logoutUser(authRepository) }
                navController.navigate(Routes.LOGIN) {
                    // Popping the whole graph inclusively leaves login as the only entry, so back
                    // cannot return to signed-in screens (splash, the start destination, is
                    // already off the stack).
                    popUpTo(navController.graph.id) {
                        inclusive = true
                    }
                }
            },
            onImpersonationChanged = {
                locationRepository.invalidateUserCache()
                app.prefetchService.prefetchNow()
                refreshKey.intValue = refreshKey.intValue + 1
            }
        )
    }
}
