/*
 * Renders the home tab from one HomeUiState owned by a HomeViewModel built from the passed
 * repositories and preferences. Every card reads slices of that state, and user choices go back to
 * the view model through selectDepartment, selectProject, selectVillage, refresh and load. The
 * header stays visible during the first load, but everything below it waits until loading ends.
 * Stats appear only once a village is selected and its stats exist. Tapping a stat card stores its
 * filter in AppGlobals.surveyFilter before calling onGoToSurveys, so the filter travels through
 * that global rather than through a navigation argument.
 */
package com.evvanex.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.model.DashboardStats
import com.evvanex.app.domain.repository.LocationRepository
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.components.LanguagePickerDialog
import com.evvanex.app.ui.components.cards.DashboardStatCard
import com.evvanex.app.ui.components.feedback.LoadingState
import com.evvanex.app.ui.components.inputs.FilterDropdownField
import com.evvanex.app.ui.components.layout.GlassCard
import com.evvanex.app.ui.components.layout.GradientBackground
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.ui.theme.cardSubtitleColor
import com.evvanex.app.ui.theme.cardTitleColor
import com.evvanex.app.ui.viewmodel.AssignmentCounts
import com.evvanex.app.ui.viewmodel.HomeUiState
import com.evvanex.app.ui.viewmodel.HomeViewModel
import com.evvanex.app.ui.viewmodel.HomeViewModelFactory
import com.evvanex.app.ui.viewmodel.ResumeSurveyInfo
import com.evvanex.app.ui.viewmodel.TodayStatDeltas
import com.evvanex.app.util.AppGlobals
import com.evvanex.app.util.Localization
import java.time.LocalTime

/**
 * Home tab: department → project → village pickers (saved as the selection), the village's
 * statistics with today's changes, the draft to resume, and what is assigned to the user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    preferences: AppPreferences,
    locationRepository: LocationRepository,
    surveyRepository: SurveyRepository,
    themeViewModel: ThemeViewModel,
    refreshKey: Int,
    onLanguageChanged: () -> Unit,
    onGoToSurveys: () -> Unit,
    onOpenDrawer: () -> Unit,
    onEditSurvey: (Int) -> Unit,
    onFieldSurvey: () -> Unit,
    modifier: Modifier = Modifier
) {
    // viewModel() uses the factory only when no HomeViewModel exists yet for the current owner; on
    // later recompositions the existing instance is returned and the freshly built factory is not
    // used.
    val viewModel: HomeViewModel = viewModel(
        factory = HomeViewModelFactory(locationRepository, surveyRepository, preferences)
    )
    // collectAsState makes every new HomeUiState emission recompose this screen and all the cards
    // below.
    val uiState by viewModel.uiState.collectAsState()
    val isDark by themeViewModel.isDarkMode.collectAsState()
    // The picker flag is local UI state and is not kept in the view model.
    var showLanguagePicker by remember { mutableStateOf(false) }

    // Reloads whenever the parent bumps refreshKey, e.g. after acting as another user.
    LaunchedEffect(refreshKey) { viewModel.load(refreshKey) }

    if (showLanguagePicker) {
        // The selection callback only forwards to onLanguageChanged and does not reset
        // showLanguagePicker here.
        LanguagePickerDialog(
            preferences = preferences,
            onDismiss = { showLanguagePicker = false },
            onSelect = { onLanguageChanged() }
        )
    }

    GradientBackground(isDark = isDark, modifier = modifier.fillMaxSize()) {
        // The refresh indicator follows uiState.isRefreshing, which is separate from isLoading, so
        // a pull refresh keeps the current content on screen instead of showing LoadingState.
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize()
        ) {
            // The column scrolls as a whole. The bottom padding uses bottomBarClearance so the
            // last card is not hidden under the bottom bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.gutter)
                    .padding(top = AppSpacing.sm, bottom = AppSpacing.bottomBarClearance),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.md)
            ) {
                // The header is placed before the loading check, so the drawer, language and field
                // survey buttons work while data is still loading.
                HomeHeader(
                    uiState = uiState,
                    onOpenDrawer = onOpenDrawer,
                    onLanguage = { showLanguagePicker = true },
                    onFieldSurvey = onFieldSurvey
                )
                // return@Column ends only this column's content lambda, so the error text,
                // location picker, stats, resume and assignment cards are all skipped while
                // loading.
                if (uiState.isLoading) {
                    LoadingState()
                    return@Column
                }
                // An error does not replace the content; it is shown above the location card, and
                // the rest still renders.
                uiState.error?.let {
                    Text(it, color = Color.White, style = MaterialTheme.typography.bodySmall)
                }
                LocationCard(uiState = uiState, isDark = isDark, viewModel = viewModel)
                // Copied to a local val so the else branch can use it as non-null. A village
                // without stats still shows the prompt instead of empty cards.
                val stats = uiState.stats
                if (uiState.selectedVillageId == null || stats == null) {
                    Text(
                        Localization.t("msg_select_village"),
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    StatsSection(
                        stats = stats,
                        deltas = uiState.todayDeltas,
                        isDark = isDark,
                        // A card opens the Surveys tab filtered to its state.
                        onOpenFilter = { filter ->
                            AppGlobals.surveyFilter = filter
                            onGoToSurveys()
                        }
                    )
                }
                // Shown only when the view model found a survey to resume; tapping it passes that
                // survey's id to onEditSurvey.
                uiState.resumeSurvey?.let { ResumeCard(it, isDark) { onEditSurvey(it.id) } }
                // Always shown once loading ends, even with no village selected.
                AssignmentsCard(uiState.assignmentCounts, isDark)
            }
        }
    }
}

@Composable
private fun HomeHeader(
    uiState: HomeUiState,
    onOpenDrawer: () -> Unit,
    onLanguage: () -> Unit,
    onFieldSurvey: () -> Unit
) {
    // Uses the device's local hour, taken at composition: hours 0 to 11 pick morning, 12 to 16
    // afternoon, and 17 to 23 evening. For example, 16:59 is afternoon and 17:00 is evening. The
    // greeting does not change until the header recomposes.
    val hour = LocalTime.now().hour
    val greetingKey = when {
        hour < 12 -> "greeting_morning"
        hour < 17 -> "greeting_afternoon"
        else -> "greeting_evening"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onOpenDrawer) {
            Icon(Icons.Default.Menu, contentDescription = Localization.t("menu"), tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            // A null user name falls back to the localized guest label, which is then passed as
            // the greeting's argument.
            Text(
                Localization.t(greetingKey, uiState.userName ?: Localization.t("guest_user")),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
            // A null role hides the row. Otherwise only the first character is uppercased, so
            // "surveyor" shows as "Surveyor".
            uiState.userRole?.let {
                Text(
                    it.replaceFirstChar { c -> c.uppercase() },
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.8f)
                )
            }
        }
        // The current language's short label; tapping it opens the language picker.
        Text(
            Localization.current().shortLabel,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(AppShapes.pill)
                .background(Color.White.copy(alpha = 0.18f))
                .clickable(onClick = onLanguage)
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
        // The map button only calls onFieldSurvey; where it leads is decided by the caller.
        IconButton(onClick = onFieldSurvey) {
            Icon(Icons.Default.Map, contentDescription = Localization.t("field_survey"), tint = Color.White)
        }
    }
}

@Composable
private fun LocationCard(uiState: HomeUiState, isDark: Boolean, viewModel: HomeViewModel) {
    // The three pickers form a cascade. Project is enabled only after a department is chosen, and
    // village only after a project is chosen and while villages are not loading. Each hint shows
    // the selected name, or the localized prompt when it is null.
    GlassCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(
                Localization.t("select_location"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = cardTitleColor(isDark)
            )
            // The department's id and label are both passed, so the view model can show the name
            // as the hint without looking it up again.
            FilterDropdownField(
                label = Localization.t("select_dept_label"),
                icon = Icons.Default.Apartment,
                selectedId = uiState.selectedDepartmentId,
                hint = uiState.selectedDepartmentName ?: Localization.t("select_dept_hint"),
                options = uiState.departments,
                isDark = isDark,
                onSelected = { viewModel.selectDepartment(it.id, it.label) }
            )
            FilterDropdownField(
                label = Localization.t("select_project_label"),
                icon = Icons.Default.Work,
                selectedId = uiState.selectedProjectId,
                hint = uiState.selectedProjectName ?: Localization.t("select_project_hint"),
                options = uiState.projects,
                enabled = uiState.selectedDepartmentId != null,
                isDark = isDark,
                onSelected = { viewModel.selectProject(it.id, it.label) }
            )
            FilterDropdownField(
                label = Localization.t("select_village_label"),
                icon = Icons.Default.LocationCity,
                selectedId = uiState.selectedVillageId,
                hint = when {
                    // While villages load, the hint shows the loading text even if a village name
                    // is already selected, and the field is disabled until loading ends.
                    uiState.loadingVillages -> Localization.t("loading")
                    else -> uiState.selectedVillageName ?: Localization.t("select_village_hint")
                },
                options = uiState.villages,
                enabled = uiState.selectedProjectId != null && !uiState.loadingVillages,
                isDark = isDark,
                onSelected = viewModel::selectVillage
            )
        }
    }
}

/**
 * Four stat cards in two rows of equal weight. Each card passes its own filter key to
 * onOpenFilter, followed by a line of today's positive changes and an all-clear line.
 */
@Composable
private fun StatsSection(
    stats: DashboardStats,
    deltas: TodayStatDeltas,
    isDark: Boolean,
    onOpenFilter: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Text(
            Localization.t("dashboard_stats"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            DashboardStatCard(
                title = Localization.t("total_surveys"), value = stats.totalSurveys, color = AppColors.primary,
                icon = Icons.Default.Assignment, isDark = isDark, modifier = Modifier.weight(1f),
                onClick = { onOpenFilter("all") }
            )
            DashboardStatCard(
                title = Localization.t("approved"), value = stats.approved, color = AppColors.approved,
                icon = Icons.Default.CheckCircle, isDark = isDark, modifier = Modifier.weight(1f),
                onClick = { onOpenFilter("approved") }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            DashboardStatCard(
                title = Localization.t("rejected"), value = stats.rejected, color = AppColors.rejected,
                icon = Icons.Default.Close, isDark = isDark, modifier = Modifier.weight(1f),
                onClick = { onOpenFilter("rejected") }
            )
            // This card is labelled pending but opens the list with the filter key "submitted".
            DashboardStatCard(
                title = Localization.t("pending"), value = stats.pending, color = AppColors.submitted,
                icon = Icons.Default.HourglassTop, isDark = isDark, modifier = Modifier.weight(1f),
                onClick = { onOpenFilter("submitted") }
            )
        }
        // Today's changes, e.g. "Total +2 today · Pending +1 today"; nothing when none.
        val today = listOf(
            "total_surveys" to deltas.total,
            "approved" to deltas.approved,
            "rejected" to deltas.rejected,
            "pending" to deltas.pending,
        ).filter { it.second > 0 }
        // Only positive deltas survive the filter above, so zero or negative changes never appear;
        // if none are positive the line is omitted entirely.
        if (today.isNotEmpty()) {
            Text(
                today.joinToString(" · ") { (key, n) -> "${Localization.t(key)} ${Localization.t("today_plus", n)}" },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
        }
        // Depends only on pending and rejected. With totals of 0 surveys, 0 pending and 0 rejected
        // the all-clear text still shows; one rejected survey hides it.
        if (stats.pending == 0 && stats.rejected == 0) {
            Text(Localization.t("stats_all_clear"), style = MaterialTheme.typography.bodySmall, color = Color.White)
        }
    }
}

/**
 * The whole card is clickable through the modifier passed to GlassCard.
 */
@Composable
private fun ResumeCard(resume: ResumeSurveyInfo, isDark: Boolean, onClick: () -> Unit) {
    GlassCard(isDark = isDark, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column {
            Text(
                Localization.t("resume_survey"),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = cardTitleColor(isDark)
            )
            // A khasra number that is non-null and not blank is inserted into the
            // resume_survey_khasra text. A null, empty or whitespace-only number falls back to the
            // generic draft label.
            Text(
                resume.khasraNumber?.takeIf { it.isNotBlank() }?.let { Localization.t("resume_survey_khasra", it) }
                    ?: Localization.t("resume_survey_draft"),
                style = MaterialTheme.typography.bodySmall,
                color = cardSubtitleColor(isDark)
            )
        }
    }
}

@Composable
private fun AssignmentsCard(counts: AssignmentCounts, isDark: Boolean) {
    // Shows counts only; the card has no click action.
    GlassCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            Text(
                Localization.t("my_assignments"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = cardTitleColor(isDark)
            )
            Text(
                Localization.t("my_assignments_hint"),
                style = MaterialTheme.typography.bodySmall,
                color = cardSubtitleColor(isDark)
            )
            Row {
                // Each pair holds a count and its label key, laid out as three equal-weight
                // columns in the order departments, projects, villages.
                listOf(
                    counts.departments to "departments_short",
                    counts.projects to "projects_short",
                    counts.villages to "villages_short",
                ).forEach { (count, key) ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The count is shown in white in dark mode and in the primary colour
                        // otherwise, so it contrasts with either card background.
                        Text(
                            count.toString(),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Black,
                            color = if (isDark) Color.White else AppColors.primary
                        )
                        Text(Localization.t(key), style = MaterialTheme.typography.labelSmall, color = cardSubtitleColor(isDark))
                    }
                }
            }
        }
    }
}
