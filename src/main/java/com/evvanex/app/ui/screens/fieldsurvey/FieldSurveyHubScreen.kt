package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization

/**
 * The field survey hub: the stored field surveys (embedded list with search), the header's
 * measure button that starts a new one, and, from its settings button, the settings sheet.
 */
@Composable
fun FieldSurveyHubScreen(
    preferences: AppPreferences,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onStartNew: () -> Unit,
) {
    val context = LocalContext.current
    val fieldPrefs = remember { FieldSurveyPreferences(context) }
    var showSettings by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        FieldSurveyListScreen(
            onBack = onBack,
            onOpenDetail = onOpenDetail,
            embedded = true,
            onCreateNew = onStartNew,
        )
        // Sit at the end of the embedded list's header row, which has only back and the title;
        // the list never calls onCreateNew, so measuring a new survey starts here.
        Row(Modifier.align(Alignment.TopEnd).padding(AppSpacing.sm)) {
            IconButton(onClick = onStartNew) {
                Icon(Icons.Default.Straighten, Localization.t("measure_tape"), tint = Color.White)
            }
            IconButton(onClick = { showSettings = true }) {
                Icon(Icons.Default.Settings, Localization.t("field_survey_settings"), tint = Color.White)
            }
        }
    }

    if (showSettings) {
        FieldSurveySettingsSheet(
            preferences = fieldPrefs,
            googleMapsAvailable = hasGoogleMapsApiKey(context),
            onDismiss = { showSettings = false },
        )
    }
}
