/*
 * Shows the surveys of the selected village and lets the user search, filter by status, open,
 * clone, edit or delete them. SurveyListScreen gets a SurveyListViewModel built from the
 * preferences, the repository and the application's outbox sync service, and collects its UI state
 * and the theme's dark mode. The search field and filter chips send changes back to the view
 * model, and the state it emits then decides what SurveyListContent draws. Deleting follows the
 * state's deleteTarget: while it is set, a dialog enables its delete button only when the typed
 * text matches that survey's khasra number.
 */
package com.evvanex.app.ui.screens.survey

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.model.SurveyListItem
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.components.cards.PremiumSurveyCard
import com.evvanex.app.ui.components.feedback.EmptyState
import com.evvanex.app.ui.components.feedback.LoadingState
import com.evvanex.app.ui.components.inputs.SearchField
import com.evvanex.app.ui.components.inputs.StatusFilterChip
import com.evvanex.app.ui.components.layout.GradientBackground
import com.evvanex.app.ui.components.layout.ScreenHeader
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.theme.ThemeViewModel
import com.evvanex.app.ui.viewmodel.SurveyListUiState
import com.evvanex.app.ui.viewmodel.SurveyListViewModel
import com.evvanex.app.ui.viewmodel.SurveyListViewModelFactory
import com.evvanex.app.util.Localization

// ── Survey list ──────────────────────────────────────────────────

@Composable
fun SurveyListScreen(
    preferences: AppPreferences,
    surveyRepository: SurveyRepository,
    themeViewModel: ThemeViewModel,
    isActive: Boolean,
    refreshKey: Int,
    onLanguageChanged: () -> Unit,
    onSurveyClick: (surveyId: Int, filteredIds: List<Int>) -> Unit,
    onCreateSurvey: () -> Unit,
    onCloneSurvey: (surveyId: Int) -> Unit = {},
    onEditSurvey: (surveyId: Int) -> Unit = {},
    onOpenPdf: (surveyId: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // This assumes the application class is EvvanexApplication. Any other Application subclass
    // fails this cast at runtime.
    val app = context.applicationContext as EvvanexApplication
    val outboxSyncService = app.outboxSyncService

    // viewModel() returns the instance already held by the current ViewModelStoreOwner and uses
    // the factory only when none exists yet. New preferences, repository or service arguments on a
    // later recomposition therefore do not replace a view model that already exists.
    val viewModel: SurveyListViewModel = viewModel(
        factory = SurveyListViewModelFactory(preferences, surveyRepository, outboxSyncService)
    )
    // Each emission from uiState recomposes this screen, so every branch below reads the latest
    // snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val isDark by themeViewModel.isDarkMode.collectAsState()

    // Keyed on the survey being deleted, so each new delete dialog starts empty.
    var deleteConfirmText by remember(uiState.deleteTarget) { mutableStateOf("") }

    // Runs on first composition and restarts whenever refreshKey or isActive changes. A caller can
    // force a reload by bumping refreshKey even when isActive stays the same.
    LaunchedEffect(refreshKey, isActive) { viewModel.load(isActive) }

    GradientBackground(isDark = isDark, modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader(title = Localization.t("nav_surveys"))

            // With no village selected, search and filters are hidden and SurveyListContent shows
            // the select-village prompt instead.
            if (!uiState.villageId.isNullOrEmpty()) {
                SearchField(
                    value = uiState.searchQuery,
                    onValueChange = viewModel::searchQueryChanged,
                    placeholder = Localization.t("search_khasra"),
                    isDark = isDark,
                    modifier = Modifier.padding(horizontal = AppSpacing.gutter, vertical = 6.dp)
                )

                // The chip's raw filter value goes to filterChanged, and the state's activeFilter
                // comes back to mark the selected chip.
                RowFilters(
                    activeFilter = uiState.activeFilter,
                    isDark = isDark,
                    onFilter = viewModel::filterChanged
                )
                Spacer(Modifier.height(6.dp))
            }

            // For an item still pending sync, edit retries its upload through the view model
            // rather than opening the editor for its id.
            SurveyListContent(
                uiState = uiState,
                isDark = isDark,
                onSurveyClick = onSurveyClick,
                onClone = { onCloneSurvey(it.id) },
                onEdit = { item ->
                    if (item.isPendingSync) viewModel.retryPending(item) else onEditSurvey(item.id)
                },
                onDelete = viewModel::requestDelete
            )
        }
    }

    // Delete confirmation dialog
    val deleteTarget = uiState.deleteTarget
    // The dialog exists only while the view model holds a deleteTarget, and both dismiss paths
    // also reset the typed text.
    if (deleteTarget != null) {
        // Both sides are trimmed, so typing " 12/3 " matches a khasra of "12/3". The comparison is
        // otherwise exact and case-sensitive. A target with a null or blank khasra gives an empty
        // expected value, so confirm stays disabled and the dialog can only be cancelled.
        val expectedKhasra = deleteTarget.khasraNumber?.trim().orEmpty()
        val canConfirm = deleteConfirmText.trim() == expectedKhasra && expectedKhasra.isNotEmpty()
        // confirmDelete receives the text exactly as typed, not the trimmed copy used for
        // canConfirm.
        AlertDialog(
            onDismissRequest = { viewModel.dismissDeleteDialog(); deleteConfirmText = "" },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmDelete(deleteConfirmText) }, enabled = canConfirm) {
                    // The label turns to the secondary text colour while confirm is disabled, so
                    // the enabled state is also shown by colour.
                    Text(Localization.t("button_delete"), color = if (canConfirm) AppColors.rejected else AppColors.darkTextSecondary)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDeleteDialog(); deleteConfirmText = "" }
                ) { Text(Localization.t("button_cancel")) }
            },
            title = { Text(Localization.t("delete_confirm_title")) },
            text = {
                Column {
                    // The expected khasra is shown in the message, so the user knows what to type.
                    Text(Localization.t("delete_confirm_message", expectedKhasra))
                    Spacer(Modifier.height(AppSpacing.sm))
                    // Any edit clears an existing deleteError, so a stale error disappears as soon
                    // as the user changes the input.
                    OutlinedTextField(
                        value = deleteConfirmText,
                        onValueChange = {
                            deleteConfirmText = it
                            if (uiState.deleteError != null) viewModel.clearDeleteError()
                        },
                        label = { Text(Localization.t("label_khasra_number_hint")) },
                        isError = uiState.deleteError != null,
                        singleLine = true
                    )
                    // The error comes from the view model's state, so it shows whatever a failed
                    // confirm reported.
                    val error = uiState.deleteError
                    if (error != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(error, color = AppColors.rejected, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        )
    }
}

/**
 * Draws a horizontally scrolling row with one chip per status filter, coloured by status. It
 * reports a tap by passing the chip's raw value, not its localized label.
 */
@Composable
private fun RowFilters(
    activeFilter: String?,
    isDark: Boolean,
    onFilter: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.gutter),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
    ) {
        // The first string of each pair is the value sent to onFilter, and the second is the
        // localized label. "all" has no status colour and falls to primary.
        listOf(
            "all" to Localization.t("all"),
            "submitted" to Localization.t("submitted"),
            "approved" to Localization.t("approved"),
            "rejected" to Localization.t("rejected"),
        ).forEach { (value, label) ->
            val color = when (value) {
                "submitted" -> AppColors.submitted
                "approved" -> AppColors.approved
                "rejected" -> AppColors.rejected
                else -> AppColors.primary
            }
            // "all" also covers the unset and "total" filters
            val selected = activeFilter == value ||
                (value == "all" && listOf(null, "all", "total").contains(activeFilter))
            // The click always sends the chip's value, even when it is already selected. For
            // example, activeFilter "total" selects "all", while an unlisted value such as
            // "pending" selects no chip.
            StatusFilterChip(
                label = label,
                selected = selected,
                color = color,
                onClick = { onFilter(value) },
                isDark = isDark
            )
        }
    }
}

/**
 * Picks one view in a fixed order: loading, then no village, then an empty list, then the cards.
 * Loading wins, so a load running before any village is set shows the spinner, not the prompt.
 */
@Composable
private fun SurveyListContent(
    uiState: SurveyListUiState,
    isDark: Boolean,
    onSurveyClick: (surveyId: Int, filteredIds: List<Int>) -> Unit,
    onClone: (SurveyListItem) -> Unit,
    onEdit: (SurveyListItem) -> Unit,
    onDelete: (SurveyListItem) -> Unit
) {
    when {
        uiState.isLoading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LoadingState(modifier = Modifier.fillMaxSize())
            }
        }
        // Reached only after loading ends, when villageId is null or empty.
        uiState.villageId.isNullOrEmpty() -> {
            EmptyState(
                icon = Icons.Default.Assignment,
                message = Localization.t("msg_select_village")
            )
        }
        // Reached when a village is set but the state's surveys list is empty.
        uiState.surveys.isEmpty() -> {
            EmptyState(
                icon = Icons.Default.SearchOff,
                message = "No Surveys Found"
            )
        }
        else -> {
            // The bottom padding uses bottomBarClearance so the last card can scroll clear of the
            // bottom bar.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = AppSpacing.gutter,
                    end = AppSpacing.gutter,
                    top = 4.dp,
                    bottom = AppSpacing.bottomBarClearance
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Pending drafts are keyed by local outbox id and synced surveys by server id,
                // under different prefixes, so a draft and a survey with the same number never
                // share a key. Keys in a lazy list must be unique. A click also passes the ids of
                // all listed surveys, in display order, with the tapped id.
                items(
                    items = uiState.surveys,
                    key = { if (it.isPendingSync) "pending_${it.localOutboxId}" else "s_${it.id}" }
                ) { item ->
                    val filteredIds = uiState.surveys.map { it.id }
                    // A pending draft's edit retries its upload and its delete discards it.
                    PremiumSurveyCard(
                        survey = item,
                        isDark = isDark,
                        onClick = { onSurveyClick(item.id, filteredIds) },
                        onClone = { onClone(item) },
                        onEdit = { onEdit(item) },
                        onDelete = { onDelete(item) }
                    )
                }
            }
        }
    }
}
