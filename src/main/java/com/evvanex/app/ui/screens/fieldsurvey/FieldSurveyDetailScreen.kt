/*
 * Shows one stored field survey by its id. The survey record is loaded once through the
 * application's repository, while its points and photos are observed as flows collected into
 * Compose state that start as empty lists. A survey code and a localized status label are derived
 * from the loaded record; they feed the top bar and are also handed to FieldSurveyDetailContent
 * along with the raw state holders. The smoothing flag is local state seeded from
 * FieldSurveyPreferences and written back on every toggle, so the choice carries over to later
 * visits. DetailRow renders a single "label: value" line for the detail panel.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.fieldsurvey.FieldSurvey
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.data.fieldsurvey.GeoUtils
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.Localization.t

/**
 * Detail view of a recorded field survey: the captured track on a map, with a toggle
 * for the smoothed track display, and a bottom panel with the survey details.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldSurveyDetailScreen(
    surveyId: Long,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is an EvvanexApplication.
    val app = context.applicationContext as EvvanexApplication
    // Initial smoothing comes from the saved preference; toggling updates it.
    val fieldPrefs = remember { FieldSurveyPreferences(context) }
    // Stays null until the LaunchedEffect below finishes loading, and that null is what drives the
    // blank code and the "—" status.
    val survey = remember { mutableStateOf<FieldSurvey?>(null) }
    // The preference is read only when this state is first remembered, so a change made elsewhere
    // while the screen is showing is not picked up.
    var smoothDisplay by remember { mutableStateOf(fieldPrefs.smoothTrackDisplay) }

    // With the empty initial list, the first frames render zero points and the map hides its
    // smoothing control until the flow emits.
    val points = app.fieldSurveyRepository.observePoints(surveyId).collectAsState(initial = emptyList())
    val photos = app.fieldSurveyRepository.observePhotos(surveyId).collectAsState(initial = emptyList())

    // Keyed on surveyId, so a new id reloads the record; the load runs in the effect's coroutine
    // and is cancelled if the id changes or the screen leaves composition.
    LaunchedEffect(surveyId) { survey.value = app.fieldSurveyRepository.getSurvey(surveyId) }

    // Until the survey loads, orEmpty leaves the title line as an empty string.
    val code = survey.value?.let { GeoUtils.surveyCode(it.id) }.orEmpty()
    // This when covers every enum constant plus null with no else branch, so adding a
    // FieldSurveyStatus value stops compilation until it is handled here.
    val statusText = when (survey.value?.getSurveyStatus()) {
        FieldSurveyStatus.COMPLETED -> t("status_complete")
        FieldSurveyStatus.INCOMPLETE -> t("status_incomplete")
        FieldSurveyStatus.IN_PROGRESS -> t("status_recording")
        null -> "—"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(code, style = MaterialTheme.typography.titleMedium)
                        Text(statusText, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.primary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // The key fieldPrefs is itself remembered once, so the same lambda instance survives
            // recompositions. It flips the local state first and then stores that new value, which
            // keeps the preference and the screen in agreement.
            val onToggle = remember(fieldPrefs) {
                { smoothDisplay = !smoothDisplay; fieldPrefs.smoothTrackDisplay = smoothDisplay }
            }

            // The smoothing control only shows with at least three points, since fewer points
            // cannot be smoothed. smoothDisplay only changes how the track is displayed; the points
            // passed in are the same either way.
            FieldSurveyMap(
                points = points.value,
                smoothDisplay = smoothDisplay,
                showSmoothControl = points.value.size >= 3,
                onSmoothToggle = onToggle,
                mapSource = fieldPrefs.mapSource,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )

            // Bottom panel with the survey details.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = AppColors.surfaceCream,
            ) {
                // The State holders are passed rather than their values, so the content reads them
                // itself and recomposes on its own reads.
                FieldSurveyDetailContent(
                    code = code,
                    statusLabel = statusText,
                    surveyId = surveyId,
                    app = app,
                    points = points,
                    survey = survey,
                    photos = photos,
                )
            }
        }
    }
}

@Composable
internal fun DetailRow(label: String, value: String) {
    // For example, label "Points" with value "12" renders as "Points: 12", with 2dp of vertical
    // padding.
    Text("$label: $value", style = MaterialTheme.typography.bodyMedium, modifier = androidx.compose.ui.Modifier.padding(vertical = 2.dp))
}
