/*
 * Draws the body of the field survey form from state that the caller owns and passes in. Before
 * tracking starts, an editable text field writes the khasra straight into the shared state. During
 * tracking, the khasra shows only as a read-only label. A non-null error value shows as red text
 * under the field. Photos show once a survey is active or photos exist. Otherwise a hint appears
 * as soon as any khasra is known.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvanex.app.data.fieldsurvey.FieldSurveyPhoto
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.Localization

@Composable
internal fun AnimatedVisibilityScope.FieldSurveyFormBody(
    khasra: MutableState<String>,
    repository: FieldSurveyRepository,
    initialKhasra: String,
    tracking: State<Boolean>,
    error: MutableState<String?>,
    activeId: MutableState<Long?>,
    photos: State<List<FieldSurveyPhoto>>,
) {
    Column(verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(10.dp))
        // The tracking flag selects the mode: false shows the editable field, and true with a
        // blank khasra shows nothing at all.
        if (!tracking.value) {
            OutlinedTextField(
                value = khasra.value,
                onValueChange = { khasra.value = it },
                label = { Text(Localization.t("khasra_number")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else if (khasra.value.isNotBlank()) {
            // This label shows the khasra that the running survey started with, since it can no
            // longer be edited here.
            Text(
                "${Localization.t("khasra_number")}: ${khasra.value}",
                style = MaterialTheme.typography.labelLarge,
                color = AppColors.primary,
            )
        }
        // Setting the error state back to null removes this line.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        }
        // Either condition opens the strip, so photos that remain after tracking stops still show
        // with no active id. The last argument tells the strip whether a survey is running.
        if (activeId.value != null || photos.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            FieldSurveyPhotosStrip(activeId.value, photos.value, repository, activeId.value != null)
        } else if (initialKhasra.isNotBlank() || khasra.value.isNotBlank()) {
            // Fallback hint that photos become available after the survey starts; shown only when
            // a khasra is already set, from the entered value or the initial one.
            Spacer(Modifier.height(8.dp))
            Text(
                Localization.t("field_survey_photos_after_start"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
