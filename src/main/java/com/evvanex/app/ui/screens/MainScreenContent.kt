package com.evvanex.app.ui.screens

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
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The offline banner comes first, so it sits above the act-as banner.
        OfflineBanner(networkMonitor = app.networkMonitor, prefetchService = app.prefetchService)
            if (actAsName.value.isNotBlank()) {
                Surface(Modifier.fillMaxWidth(), color = AppColors.submitted.copy(alpha = 0.18f)) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The role prefix is left out when blank, so the text reads "View as Name"
                        // rather than having a double space. When the act-as name equals the
                        // signed-in email, "me" is shown instead of the address.
                        Text(
                            "View as ${if (actAsRole.value.isBlank()) "" else "${actAsRole.value} "}" +
                                (if (actAsName.value == authRepository.email) "me" else actAsName.value),
                            modifier = Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                        TextButton(onClick = {
                            scope.launch {
                                // The act-as session is stopped before the callback runs and
                                // before the local names are cleared, so onImpersonationChanged
                                // sees the repository already back on the real user.
                                authRepository.stopActAs()
                                onImpersonationChanged()
                                // Clearing the name hides this banner on the next recomposition,
                                // because the banner only shows while actAsName is not blank.
                                actAsName.value = ""
                                actAsRole.value = ""
                            }
                        }) { Text("Stop", fontSize = 12.sp) }
                    }
                }
            }
            // Horizontal swipe between the top tabs (0=Home, 1=Surveys); swiping left
            // on Surveys starts a new survey.
            val swipeThresholdPx = with(LocalDensity.current) { 72.dp.toPx() }
            // Swiping left on Home moves to Surveys. Swiping left on Surveys starts a survey
            // through gatedCreate, so the same checks apply as for the create button.
            val swipeLeft = {
                when (selectedTab.intValue) {
                    0 -> selectedTab.intValue = 1
                    1 -> gatedCreate()
                }
            }
            // A right swipe only returns from Surveys to Home, so Home is the left edge.
            val swipeRight = { if (selectedTab.intValue == 1) selectedTab.intValue = 0 }
            // rememberUpdatedState keeps the lambdas handed to tabSwipeNavigation pointing at the
            // latest swipeLeft/swipeRight, so a gesture handler that outlives a recomposition
            // still acts on the current tab and the current gatedCreate.
            val onSwipeLeft = rememberUpdatedState(swipeLeft)
            val onSwipeRight = rememberUpdatedState(swipeRight)
            // Swiping only works on Home and Surveys. On Form10 (2) and Profile (3) the gesture is
            // disabled, so those tabs are reached by other navigation only.
            val enabled = selectedTab.intValue == 0 || selectedTab.intValue == 1
            // weight(1f) makes the tab area fill whatever height the banners above leave.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .tabSwipeNavigation(enabled, swipeThresholdPx, { onSwipeLeft.value() }) { onSwipeRight.value() },
                contentAlignment = Alignment.TopStart
            ) {
                // Tab indices outside 0..3 render nothing in this box.
                when (selectedTab.intValue) {
                    0 -> HomeScreen(
                        preferences = preferences,
                        locationRepository = locationRepository,
                        surveyRepository = surveyRepository,
                        themeViewModel = themeViewModel,
                        refreshKey = refreshKey,
                        onNavigate = onLanguageChanged,
                        onNewSurvey = { selectedTab.intValue = 1 },
                        onMenu = { scope.launch { drawerState.open() } },
                        onEdit = onEditSurvey,
                        onFieldSurvey = onFieldSurvey,
                        modifier = Modifier.fillMaxSize()
                    )
                    // The PDF reference is turned into a string with toString() so both tabs share
                    // the same onOpenPdf (String) callback.
                    1 -> SurveyListScreen(
                        preferences = preferences,
                        surveyRepository = surveyRepository,
                        themeViewModel = themeViewModel,
                        showTitle = true,
                        refreshKey = refreshKey,
                        onNavigate = onLanguageChanged,
                        onOpenSurvey = onSurveyClick,
                        onCreate = gatedCreate,
                        onClone = onCloneSurvey,
                        onView = onEditSurvey,
                        onOpenPdf = { onOpenPdf(it.toString()) },
                        modifier = Modifier.fillMaxSize()
                    )
                    2 -> Form10Screen(
                        preferences = preferences,
                        isDark = isDark.value,
                        onOpenPdf = onOpenPdf,
                        modifier = Modifier.fillMaxSize()
                    )
                    3 -> ProfileScreen(
                        preferences = preferences, themeViewModel = themeViewModel,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
    }
}
