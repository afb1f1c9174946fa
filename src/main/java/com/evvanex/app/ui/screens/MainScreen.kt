/*
 * Builds the main signed-in shell: a modal drawer around a Scaffold whose bottom bar and content
 * area share one tab index, plus a dialog that asks the user whether to flush pending outbox
 * changes. MainScreen owns the shared state (selected tab, dark-mode flag, drawer state, act-as
 * name and role) and passes it down, re-reading the act-as values from preferences each time
 * refreshKey changes. MainBottomBar lays out four tab slots around a central create slot, and
 * tabSwipeNavigation turns a finished horizontal drag into a left or right callback. Form10Screen
 * loads the stored village id once, normalizes it and shows either a spinner, a prompt to pick a
 * village or the PDF viewer.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.components.AppDrawerSheet
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.util.Localization
import com.evvanex.app.util.asDbId
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    preferences: AppPreferences,
    authRepository: AuthRepository,
    locationRepository: LocationRepository,
    surveyRepository: SurveyRepository,
    themeViewModel: ThemeViewModel,
    refreshKey: Int,
    onLanguageChanged: () -> Unit,
    onCreateSurvey: () -> Unit,
    onCloneSurvey: (Int) -> Unit = {},
    onEditSurvey: (Int) -> Unit = {},
    onSurveyClick: (Int, List<Int>) -> Unit,
    onOpenPdf: (String) -> Unit,
    onFieldSurvey: () -> Unit = {},
    onLogout: () -> Unit,
    onImpersonationChanged: () -> Unit = {}
) {
    // The same state object goes to both the bottom bar content and MainScreenContent, so both
    // read and change one tab index; in MainBottomBar, 0 is home, 1 surveys, 2 report and 3
    // profile.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Kept as a State rather than a value so the bottom bar and content read the latest theme
    // themselves; the drawer instead gets isDark.value read here.
    val isDark = themeViewModel.isDarkMode.collectAsState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Assumes the app's Application class is EvvanexApplication. Any other host makes this cast
    // throw.
    val application = context.applicationContext as EvvanexApplication

    // Both start empty, so the first frame shows no act-as user until the effect below has run.
    val actAsName = remember { mutableStateOf("") }
    val actAsRole = remember { mutableStateOf("") }

    // Keyed on refreshKey, so it runs again whenever the caller changes that key, such as after a
    // change of impersonation; a missing preference becomes an empty string rather than null.
    LaunchedEffect(refreshKey) {
        actAsName.value = preferences.getString("act_as_user_name") ?: ""
        actAsRole.value = preferences.getString("act_as_role") ?: ""
    }

    // Ask the user before flushing pending outbox changes.
    var syncPromptCount by remember { mutableStateOf<Int?>(null) }
    // Collects for as long as MainScreen stays composed; each emitted count, for example 3, sets
    // syncPromptCount and so opens the dialog with that number.
    LaunchedEffect(Unit) {
        application.outboxSyncService.syncPrompt.collect { count -> syncPromptCount = count }
    }
    // Dismissing and both buttons reset the count to null, which closes the dialog, but only "sync
    // now" calls flushNow; "later" leaves the outbox as it is until another prompt is emitted.
    if (syncPromptCount != null) {
        AlertDialog(
            onDismissRequest = { syncPromptCount = null },
            confirmButton = {
                TextButton(onClick = {
                    syncPromptCount = null
                    application.outboxSyncService.flushNow()
                }) { Text(Localization.t("sync_now")) }
            },
            dismissButton = {
                TextButton(onClick = { syncPromptCount = null }) { Text(Localization.t("sync_later")) }
            },
            title = { Text(Localization.t("sync_pending_title")) },
            text = { Text(Localization.t("sync_pending_message", syncPromptCount ?: 0)) }
        )
    }

    // onCloseDrawer is called from a click callback outside any coroutine, so closeDrawer is
    // launched in the remembered scope, which is cancelled when this screen leaves composition.
    ModalNavigationDrawer(
        drawerContent = {
            AppDrawerSheet(
                preferences = preferences,
                authRepository = authRepository,
                isDark = isDark.value,
                onToggleTheme = ToggleThemeFunction(themeViewModel),
                onLanguageChanged = onLanguageChanged,
                onLogout = onLogout,
                onCloseDrawer = { scope.launch { closeDrawer(drawerState) } },
                onFieldSurvey = onFieldSurvey,
                onImpersonationChanged = onImpersonationChanged,
                refreshKey = refreshKey
            )
        },
        drawerState = drawerState
    ) {
        // The Scaffold's padding is handed to the content so it is laid out clear of the bottom
        // bar, and new-survey requests from the content go through gatedCreate.
        Scaffold(
            bottomBar = { MainBottomBarContent(onCreateSurvey, selectedTab, isDark).Content() }
        ) { paddingValues ->
            MainScreenContent(
                padding = paddingValues,
                app = application,
                gatedCreate = { gatedCreate(onCreateSurvey) },
                actAsName = actAsName,
                scope = scope,
                authRepository = authRepository,
                onImpersonationChanged = onImpersonationChanged,
                actAsRole = actAsRole,
                selectedTab = selectedTab,
                preferences = preferences,
                locationRepository = locationRepository,
                surveyRepository = surveyRepository,
                themeViewModel = themeViewModel,
                refreshKey = refreshKey,
                onLanguageChanged = onLanguageChanged,
                drawerState = drawerState,
                onEditSurvey = onEditSurvey,
                onFieldSurvey = onFieldSurvey,
                onSurveyClick = onSurveyClick,
                onCloneSurvey = onCloneSurvey,
                onOpenPdf = onOpenPdf,
                isDark = isDark
            )
        }
    }
}

// Single entry point for starting a new survey from the bottom bar.
internal fun gatedCreate(onCreateSurvey: () -> Unit) {
    // Calls onCreateSurvey with no condition; every create request from the content passes through
    // here.
    onCreateSurvey()
}

// A horizontal drag past thresholdPx reports a left or right swipe.
internal fun Modifier.tabSwipeNavigation(
    enabled: Boolean,
    thresholdPx: Float,
    onSwipeLeft: () -> Unit,
    onSwipeRight: () -> Unit
): Modifier {
    // When disabled, the modifier comes back unchanged and no pointer handling is installed.
    if (!enabled) return this
    // The threshold and both callbacks are keys, so changing any of them restarts the gesture
    // detector.
    return pointerInput(thresholdPx, onSwipeLeft, onSwipeRight) {
        awaitEachGesture {
            // requireUnconsumed = false lets a drag count even if a child, such as a scrolling
            // list, has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalDx = 0f
            while (true) {
                // Only the first finger is tracked; the loop ends when its change is missing from
                // an event or it is no longer pressed, summing the horizontal movement of each
                // step.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                totalDx += change.positionChange().x
            }
            // Decided once, after release, so each gesture fires at most one callback. With a
            // threshold of 100, a total of -150 calls onSwipeLeft, +120 calls onSwipeRight and +60
            // calls neither.
            if (totalDx <= -thresholdPx) {
                onSwipeLeft()
            } else if (totalDx >= thresholdPx) {
                onSwipeRight()
            }
        }
    }
}

@Composable
internal fun MainBottomBar(
    selectedTab: Int,
    isDark: Boolean,
    onSelectTab: (Int) -> Unit,
    onCreate: () -> Unit
) {
    // Dark mode uses a fixed dark bar color; light mode uses the theme's primary color, with white
    // icons and labels in both.
    val barColor = if (isDark) Color(0xFF1A120C) else AppColors.primary
    val inactive = Color.White.copy(alpha = 0.62f)
    val active = Color.White
    Surface(
        color = barColor,
        shadowElevation = 0.dp,
        tonalElevation = 0.dp
    ) {
        Column {
            // A 1dp line of 14% white separates the bar from the content above.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.14f))
            )
            // navigationBarsPadding comes before height, so the inset is added outside the 68dp
            // and the slots keep their full height above the system navigation bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .height(68.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // All five slots take weight 1f and so get equal widths; the create slot sits in
                // the middle and has no tab index, which is why the tab numbers jump from 1 to 2
                // around it.
                BottomNavSlot(
                    selected = selectedTab == 0,
                    label = Localization.t("nav_home"),
                    icon = Icons.Default.Home,
                    active = active,
                    inactive = inactive,
                    onClick = { onSelectTab(0) },
                    modifier = Modifier.weight(1f)
                )
                BottomNavSlot(
                    selected = selectedTab == 1,
                    label = Localization.t("nav_surveys"),
                    icon = Icons.Default.Assignment,
                    active = active,
                    inactive = inactive,
                    onClick = { onSelectTab(1) },
                    modifier = Modifier.weight(1f)
                )
                // Never shown as selected; a tap calls onCreate and leaves selectedTab unchanged.
                NewSurveyNavSlot(
                    label = Localization.t("nav_new_survey"),
                    onClick = onCreate,
                    modifier = Modifier.weight(1f)
                )
                BottomNavSlot(
                    selected = selectedTab == 2,
                    label = Localization.t("nav_report"),
                    icon = Icons.Default.MenuBook,
                    active = active,
                    inactive = inactive,
                    onClick = { onSelectTab(2) },
                    modifier = Modifier.weight(1f)
                )
                BottomNavSlot(
                    selected = selectedTab == 3,
                    label = Localization.t("nav_profile"),
                    icon = Icons.Default.Person,
                    active = active,
                    inactive = inactive,
                    onClick = { onSelectTab(3) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Draws the create action as a white 40dp circle with a primary-tinted plus sign, so it stands out
 * from the tab slots; its label is always white and bold.
 */
@Composable
private fun NewSurveyNavSlot(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The clip comes before the background, so the white fill is circular, and the translucent
        // border is drawn on the same circle shape.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.White)
                .border(2.dp, Color.White.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = label,
                tint = AppColors.primary,
                modifier = Modifier.size(22.dp)
            )
        }
        Text(
            text = label,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 2.dp),
            maxLines = 1
        )
    }
}

@Composable
internal fun BottomNavSlot(
    selected: Boolean,
    label: String,
    icon: ImageVector,
    active: Color,
    inactive: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One tint is shared by the icon and the label, so a selected slot changes both together.
    val tint = if (selected) active else inactive
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) Color.White.copy(alpha = 0.18f) else Color.Transparent)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = tint
            )
        }
        Text(
            text = label,
            color = tint,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Resolves the village to show before opening the PDF viewer, and shows a spinner until that
 * lookup is done.
 */
@Composable
fun Form10Screen(
    preferences: AppPreferences,
    isDark: Boolean,
    onOpenPdf: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var villageId by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the village id is read only once per composition; a village chosen
    // elsewhere while this screen stays shown is not picked up.
    LaunchedEffect(Unit) {
        loading = true
        val raw = preferences.getString("selected_village_id")
        val normalized = raw.asDbId()
        // Persist the normalized id so later reads get the stored form.
        if (!normalized.isNullOrBlank() && normalized != raw) {
            // Written back only when the normalized id is non-blank and differs from the raw
            // value, so a null or blank result never replaces what is stored.
            preferences.setString("selected_village_id", normalized)
        }
        villageId = normalized
        loading = false
    }

    // Three outcomes: loading shows a spinner, a null or empty id shows the select-village
    // message, and anything else opens the PDF viewer.
    if (loading) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = AppColors.primary)
        }
    } else if (villageId.isNullOrEmpty()) {
        Box(
            modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = Localization.t("msg_select_village"),
                color = if (isDark) Color.White else AppColors.primaryDark,
                textAlign = TextAlign.Center
            )
        }
    } else {
        // Reached only once loading is done and villageId is non-empty; the remaining arguments
        // are passed positionally as they stand, including the given modifier.
        PdfViewScreen(villageId, null, preferences, isDark, {}, true, modifier)
    }
}
