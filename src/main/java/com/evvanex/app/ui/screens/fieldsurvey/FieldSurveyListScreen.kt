/*
 * Shows the saved field surveys as a searchable list of cards. The surveys are collected from the
 * application's repository as Compose state, and the list is filtered by a local search query. The
 * same list body is drawn in one of two frames. When `embedded` is true it sits on a gradient
 * background under a custom header. Otherwise it sits in a Scaffold with a top app bar. Tapping a
 * card or its edit icon passes the survey id to `onOpenDetail`, and the private helpers below draw
 * the search field, cards, status badge and chips.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.fieldsurvey.FieldSurvey
import com.evvanex.app.data.fieldsurvey.FieldSurveyMode
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.data.fieldsurvey.GeoUtils
import com.evvanex.app.ui.components.layout.GradientBackground
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldSurveyListScreen(
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    embedded: Boolean = false,
    onCreateNew: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The cast throws ClassCastException if the application context is not an EvvanexApplication,
    // so this screen depends on that application class being installed.
    val context = LocalContext.current
    val app = context.applicationContext as EvvanexApplication
    // The first frame gets an empty list until the repository flow emits, so the "no field
    // surveys" text can briefly show before real data arrives.
    val surveys by app.fieldSurveyRepository.observeAll().collectAsState(initial = emptyList())
    var searchQuery by remember { mutableStateOf("") }
    // Keyed on both inputs, so the filter reruns only when the survey list or the query changes,
    // not on every recomposition.
    val filteredSurveys = remember(surveys, searchQuery) {
        surveys.filter { it.matchesSearch(searchQuery) }
    }
    // Both formatters are created once per composition and capture the default locale at that
    // moment. A locale change while the screen is shown is not picked up until it leaves
    // composition.
    val dateFmt = remember { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()) }
    val titleFmt = remember { SimpleDateFormat("MMM d HH:mm", Locale.getDefault()) }

    // Counted over the full list rather than the filtered one, so the header keeps the same "open"
    // figure while a search is active. Surveys in either IN_PROGRESS or INCOMPLETE count as open.
    val openCount = surveys.count { it.getSurveyStatus() == FieldSurveyStatus.IN_PROGRESS || it.getSurveyStatus() == FieldSurveyStatus.INCOMPLETE }

    // Held as a lambda so both the embedded frame and the Scaffold frame below render the same
    // search, empty-state and list logic.
    val listContent: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxSize()) {
            // The search bar is hidden when there are no surveys at all. Any query typed earlier
            // stays in state and applies again once surveys appear.
            if (surveys.isNotEmpty()) {
                SearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    resultCount = filteredSurveys.size,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }
            // Two empty states are told apart. With no surveys at all the "no field surveys" text
            // shows, and when surveys exist but none match the query the "no search results" text
            // shows.
            if (surveys.isEmpty()) {
                Text(
                    Localization.t("no_field_surveys"),
                    modifier = Modifier.padding(24.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (embedded) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else if (filteredSurveys.isEmpty()) {
                Text(
                    Localization.t("no_search_results"),
                    modifier = Modifier.padding(24.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (embedded) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Bottom padding is smaller when embedded, 16dp versus 24dp. The top padding is
                // zero because the search bar above already adds 12dp vertical padding.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        end = 16.dp,
                        top = 0.dp,
                        bottom = if (embedded) 16.dp else 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)
                ) {
                    // Keying items by survey id keeps each card's identity stable when the
                    // filtered list changes order or content.
                    items(filteredSurveys, key = { it.id }) { survey ->
                        FieldSurveyCard(
                            survey = survey,
                            titleLabel = survey.displayName ?: titleFmt.format(Date(survey.startedAt)),
                            dateLabel = dateFmt.format(Date(survey.startedAt)),
                            onClick = { onOpenDetail(survey.id) },
                            onEdit = { onOpenDetail(survey.id) }
                        )
                    }
                }
            }
        }
    }

    // The embedded variant draws its own back button and header instead of a TopAppBar. Presumably
    // the host already supplies the surrounding chrome.
    if (embedded) {
        GradientBackground(centerOnly = false, modifier = modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppSpacing.sm, vertical = AppSpacing.sm),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, Localization.t("back"), tint = Color.White)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            Localization.t("field_survey"),
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            fontSize = 26.sp
                        )
                        // Header summary, for example 12 surveys with 3 open renders as "12 total
                        // · 3 open", with both labels lowercased after localization.
                        Text(
                            "${surveys.size} ${Localization.t("total").lowercase()} · $openCount ${Localization.t("open").lowercase()}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.85f),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                listContent()
            }
        }
    } else {
        // The non-embedded variant shows only the counts in the app bar title, without the "field
        // survey" heading used in the embedded header.
        Scaffold(
            modifier = modifier,
            topBar = {
                TopAppBar(
                    title = {
                        val totalLabel = Localization.t("total").lowercase()
                        val openLabel = Localization.t("open").lowercase()
                        Column {
                            Text("${surveys.size} $totalLabel · $openCount $openLabel", color = Color.White)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, Localization.t("back"))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = AppColors.primary,
                        titleContentColor = Color.White,
                        navigationIconContentColor = Color.White
                    )
                )
            },
            containerColor = AppColors.sand
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                listContent()
            }
        }
    }
}

/**
 * A blank or whitespace-only query matches everything. Otherwise the trimmed, lowercased query is
 * matched as a substring against the khasra number, display name, survey code and numeric id. For
 * example, the query " 12 " becomes "12", which matches a survey with id 312 through its id string
 * even if no other field contains it.
 */
private fun FieldSurvey.matchesSearch(query: String): Boolean {
    val normalized = query.trim().lowercase(Locale.getDefault())
    if (normalized.isEmpty()) return true
    // The survey code is derived from the id rather than stored, so it is recomputed on each
    // filter pass for each survey.
    val code = GeoUtils.surveyCode(id).lowercase(Locale.getDefault())
    val khasra = khasraNumber.lowercase(Locale.getDefault())
    return khasra.contains(normalized) ||
        displayName.lowercase(Locale.getDefault()).contains(normalized) ||
        code.contains(normalized) ||
        code.removePrefix("s").contains(normalized) ||
        id.toString().contains(normalized)
}

@Composable
private fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
    modifier: Modifier = Modifier
) {
    // The result count under the field reflects the filtered list size passed in by the caller,
    // not the total number of surveys.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(Localization.t("search_surveys_hint"), style = MaterialTheme.typography.bodySmall) },
            leadingIcon = {
                Icon(Icons.Default.Search, null, tint = AppColors.primary.copy(alpha = 0.8f))
            },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing goes through the same callback as typing, so the caller's query
                    // state is the only source of truth for the field.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(Icons.Default.Close, Localization.t("back"))
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = AppColors.primary,
                unfocusedBorderColor = AppColors.primary.copy(alpha = 0.3f),
                cursorColor = AppColors.primary
            )
        )
        // This count text is always white-tinted, even on the light Scaffold container used when
        // not embedded.
        Text(
            "$resultCount ${Localization.t("survey_count_label")}",
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.8f)
        )
    }
}

@Composable
private fun FieldSurveyCard(
    survey: FieldSurvey,
    titleLabel: String,
    dateLabel: String,
    onClick: () -> Unit,
    onEdit: () -> Unit
) {
    // The card builds all its labels from the survey before layout. These are the code, the
    // distance, an optional area, the status colour and label, and the mode label.
    val code = GeoUtils.surveyCode(survey.id)
    // Path distance is used only when it is present and positive. Otherwise the straight-line
    // distance is shown, for example a path distance of 0.0 falls back to the straight distance.
    val distanceM = survey.pathDistanceMeters?.takeIf { it > 0 }
        ?: survey.straightDistanceMeters
    val distanceLabel = GeoUtils.formatDistance(distanceM)
    // No area chip is shown when the enclosed area is null or not positive.
    val areaLabel = survey.enclosedAreaSquareMeters
        ?.takeIf { it > 0 }
        ?.let { GeoUtils.formatAreaShort(it) }
    // Completed surveys lose the edit icon. In-progress and incomplete surveys keep it.
    val canEdit = survey.getSurveyStatus() != FieldSurveyStatus.COMPLETED
    // These `when` expressions have no else branch, so adding a constant to FieldSurveyStatus or
    // FieldSurveyMode will stop compilation here until it is mapped.
    val statusColor = when (survey.getSurveyStatus()) {
        FieldSurveyStatus.COMPLETED -> AppColors.approved
        FieldSurveyStatus.INCOMPLETE -> AppColors.pending
        FieldSurveyStatus.IN_PROGRESS -> AppColors.primaryAccent
    }
    val statusLabel = when (survey.getSurveyStatus()) {
        FieldSurveyStatus.COMPLETED -> Localization.t("status_complete")
        FieldSurveyStatus.INCOMPLETE -> Localization.t("status_incomplete")
        FieldSurveyStatus.IN_PROGRESS -> Localization.t("status_recording")
    }
    val modeLabel = when (survey.getMode()) {
        FieldSurveyMode.CONTINUOUS -> Localization.t("survey_mode_continuous")
        FieldSurveyMode.EDGE -> Localization.t("survey_mode_edge_short")
    }
    val muted = Color(0xFF6B7280)
    val titleText = "$code · $titleLabel"

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.10f))
    ) {
        // IntrinsicSize.Min gives the row a definite height equal to its tallest child. This is
        // what lets the 4dp status strip below stretch with fillMaxHeight to match the content
        // column.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            // The status strip fades from the full status colour at the top to 35% alpha at the
            // bottom.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.verticalGradient(
                            listOf(statusColor, statusColor.copy(alpha = 0.35f))
                        )
                    )
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The title takes the remaining width and ellipsizes on one line, so a long
                    // name never pushes the status badge off the card.
                    Text(
                        titleText,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color(0xFF1E293B),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    CompactStatusBadge(statusLabel, statusColor)
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        distanceLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        color = AppColors.primaryAccent,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                    Text("  ·  ", style = MaterialTheme.typography.bodySmall, color = muted)
                    Text(
                        dateLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        maxLines = 1
                    )
                    Text("  ·  ", style = MaterialTheme.typography.bodySmall, color = muted)
                    Text(
                        modeLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(8.dp))
                // This row holds the point count chip, the optional area chip, a flexible spacer
                // and then the trailing icons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    MetaChip("${survey.pointCount} ${Localization.t("points")}")
                    areaLabel?.let { MetaChip(it) }
                    // The weighted spacer pushes the edit and chevron icons to the right edge
                    // whatever chips come before it.
                    Spacer(Modifier.weight(1f))
                    if (canEdit) {
                        // Modifier order matters here. The 28dp size sets the touch target, clip
                        // rounds the ripple drawn by clickable, and the 5dp padding applied last
                        // shrinks the drawn glyph to 18dp inside that target.
                        Icon(
                            Icons.Default.Edit,
                            Localization.t("edit_survey"),
                            tint = AppColors.primary,
                            modifier = Modifier
                                .size(28.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onEdit)
                                .padding(5.dp)
                        )
                    }
                    // The chevron has no content description and no click handler of its own. Taps
                    // on it fall through to the card's clickable surface.
                    Icon(
                        Icons.Default.ChevronRight,
                        null,
                        tint = AppColors.primary.copy(alpha = 0.4f),
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun CompactStatusBadge(label: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the badge corners are fully rounded into a pill
    // whatever its width.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.45f))
    ) {
        // The label is uppercased with the default locale, so locale-specific case rules apply to
        // the localized status text.
        Text(
            label.uppercase(Locale.getDefault()),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}

@Composable
private fun MetaChip(text: String) {
    // The fill and border are translucent tints of the primary colour at 8% and 18% alpha, so the
    // chips follow theme changes to AppColors.primary.
    Surface(
        shape = RoundedCornerShape(9.dp),
        color = AppColors.primary.copy(alpha = 0.08f),
        border = BorderStroke(1.dp, AppColors.primary.copy(alpha = 0.18f))
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = AppColors.primaryDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
