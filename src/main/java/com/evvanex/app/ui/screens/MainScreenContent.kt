/*
 * Lays out the main screen's body as a column: an offline banner, an act-as banner shown only
 * while impersonating, and a box that fills the remaining height with the content of the selected
 * tab. The selectedTab state is shared: it is read to pick the tab content, and it is written by
 * horizontal swipes and by Home's go-to-surveys callback. The act-as banner reads actAsName and
 * actAsRole, and clearing them there removes the banner on the next recomposition. The caller
 * supplies every repository, preference store and navigation callback, and tabs reach them only
 * through the parameters passed below.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.components.OfflineBanner
import com.evvanex.app.ui.screens.home.HomeScreen
import com.evvanex.app.ui.screens.survey.SurveyListScreen
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.ThemeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scaffold body of the main screen: offline banner, act-as banner and the selected tab. */
@Composable
internal fun MainScreenContent(
    padding: PaddingValues,
    app: EvvanexApplication,
    gatedCreate: () -> Unit,
    actAsName: MutableState<String>,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    onImpersonationChanged: () -> Unit,
    actAsRole: MutableState<String>,
    selectedTab: MutableIntState,
    preferences: AppPreferences,
    locationRepository: LocationRepository,
    surveyRepository: SurveyRepository,
    themeViewModel: ThemeViewModel,
    refreshKey: Int,
    onLanguageChanged: () -> Unit,
    drawerState: DrawerState,
    onEditSurvey: (Int) -> Unit,
    onFieldSurvey: () -> Unit,
    onSurveyClick: (Int, List<Int>) -> Unit,
    onCloneSurvey: (Int) -> Unit,
    onOpenPdf: (String) -> Unit,
    isDark: State<Boolean>
) {
    // The scaffold padding is applied before the background, so the themed colour starts inside
    // the scaffold's bars. The colour is recomputed from isDark whenever the theme flips.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .background(AppColors.screenBg(isDark.value)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The banner gets the application's network monitor and prefetch service, so it appears
        // above every tab.
        OfflineBanner(networkMonitor = app.networkMonitor, prefetchService = app.prefetchService)
            // A blank name means no impersonation is active, so the banner and its exit row are
            // not composed at all.
            if (actAsName.value.isNotBlank()) {
                Surface(Modifier.fillMaxWidth(), color = AppColors.submitted.copy(alpha = 0.18f)) {
                    // Exiting clears the act-as session, then the local names, then tells the
                    // caller, so onImpersonationChanged sees the repository back on the real user.
                    ViewingAsRow(scope, authRepository, onImpersonationChanged, actAsName, actAsRole)
                }
            }
            // Horizontal swipe between the top tabs (0=Home, 1=Surveys); swiping left
            // on Surveys starts a new survey.
            val swipeThresholdPx = with(LocalDensity.current) { 72.dp.toPx() }
            // Swiping left moves Home to Surveys, and on Surveys it goes through gatedCreate
            // instead of changing tab. On tabs 2 and 3 the when matches nothing, so the swipe does
            // nothing.
            val swipeLeft = {
                when (selectedTab.intValue) {
                    0 -> selectedTab.intValue = 1
                    1 -> gatedCreate()
                }
            }
            // Swiping right only goes from Surveys back to Home. Home has nothing to its left.
            val swipeRight = { if (selectedTab.intValue == 1) selectedTab.intValue = 0 }
            // The lambdas handed to tabSwipeNavigation read .value when a swipe fires. They
            // therefore call the swipeLeft and swipeRight built on the latest composition, with
            // the current gatedCreate, even if the gesture handler was set up earlier.
            val onSwipeLeft = rememberUpdatedState(swipeLeft)
            val onSwipeRight = rememberUpdatedState(swipeRight)
            // Swipe handling is enabled only on Home and Surveys. The Form 10 and Profile tabs get
            // enabled = false.
            val enabled = selectedTab.intValue == 0 || selectedTab.intValue == 1
            // weight(1f) gives this box the height left after the banners. tabSwipeNavigation gets
            // the 72 dp threshold in pixels, for example 144 px at density 2.0.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .tabSwipeNavigation(enabled, swipeThresholdPx, { onSwipeLeft.value() }) { onSwipeRight.value() },
                contentAlignment = Alignment.TopStart
            ) {
                // Only values 0 to 3 compose a screen. Any other selectedTab value leaves the box
                // empty.
                when (selectedTab.intValue) {
                    // Opening the drawer is launched in scope because DrawerState.open is a
                    // suspend function and cannot run directly in a click callback.
                    0 -> HomeScreen(
                        preferences = preferences,
                        locationRepository = locationRepository,
                        surveyRepository = surveyRepository,
                        themeViewModel = themeViewModel,
                        refreshKey = refreshKey,
                        onLanguageChanged = onLanguageChanged,
                        onGoToSurveys = { selectedTab.intValue = 1 },
                        onOpenDrawer = { scope.launch { drawerState.open() } },
                        onEditSurvey = onEditSurvey,
                        onFieldSurvey = onFieldSurvey,
                        modifier = Modifier.fillMaxSize()
                    )
                    // onOpenPdf takes a village id, so the Form 10 opened from this tab is the
                    // selected village's; nothing opens when no village is selected.
                    1 -> SurveyListScreen(
                        preferences = preferences,
                        surveyRepository = surveyRepository,
                        themeViewModel = themeViewModel,
                        isActive = true,
                        refreshKey = refreshKey,
                        onLanguageChanged = onLanguageChanged,
                        onSurveyClick = onSurveyClick,
                        onCreateSurvey = gatedCreate,
                        onCloneSurvey = onCloneSurvey,
                        onEditSurvey = onEditSurvey,
                        onOpenPdf = { scope.launch { preferences.getString("selected_village_id")?.let(onOpenPdf) } },
                        modifier = Modifier.fillMaxSize()
                    )
                    // Unlike the Surveys tab, Form 10 receives onOpenPdf unchanged, so it decides
                    // for itself which village id to pass. It gets the plain Boolean read from
                    // isDark.
                    2 -> Form10Screen(
                        preferences = preferences,
                        isDark = isDark.value,
                        onOpenPdf = onOpenPdf,
                        modifier = Modifier.fillMaxSize()
                    )
                    // Profile gets only preferences and the theme view model, with no navigation
                    // callbacks.
                    3 -> ProfileScreen(
                        preferences = preferences, themeViewModel = themeViewModel,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
    }
}
