/*
 * Renders the scrolling detail body for one field survey: a heading with code, status and point
 * count, rows for khasra number, areas and path distance, a photo strip, and a badge when the
 * survey is completed. Every survey-derived value is read from the passed states during
 * composition, so the body follows changes to points, survey or photos. While the survey is null,
 * fields fall back to empty text, a null area, or zero distance.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvanex.app.EvvanexApplication
import com.evvanex.app.data.fieldsurvey.FieldSurvey
import com.evvanex.app.data.fieldsurvey.FieldSurveyPhoto
import com.evvanex.app.data.fieldsurvey.FieldSurveyPoint
import com.evvanex.app.data.fieldsurvey.FieldSurveyStatus
import com.evvanex.app.data.fieldsurvey.GeoUtils
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.Localization

@Composable
internal fun FieldSurveyDetailContent(
    code: String,
    statusLabel: String,
    surveyId: Long,
    app: EvvanexApplication,
    points: State<List<FieldSurveyPoint>>,
    survey: MutableState<FieldSurvey?>,
    photos: State<List<FieldSurveyPhoto>>,
) {
    // The scroll state is remembered, so the scroll position survives recomposition.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        // The count is the size of the points list; for code "FS-1" with 12 points, the heading
        // reads "FS-1 · <status> · 12 " followed by the lowercased localized "points" label.
        Text("$code · $statusLabel · ${points.value.size} ${Localization.t("points").lowercase()}",
            style = MaterialTheme.typography.titleSmall, color = AppColors.primary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // orEmpty shows blank text rather than "null" while the survey is missing.
        DetailRow(Localization.t("khasra_number"), survey.value?.khasraNumber.orEmpty())
        DetailRow(Localization.t("total_area"), GeoUtils.formatHectares(survey.value?.enclosedAreaSquareMeters))
        DetailRow(Localization.t("acquired_area"), GeoUtils.formatHectares(survey.value?.parcelOverlapSquareMeters))
        // The distance is formatted to one decimal place, so 12.34 shows as "12.3 m"; a missing
        // survey or distance shows "0.0 m".
        DetailRow(Localization.t("path_distance"), "%.1f m".format(survey.value?.pathDistanceMeters ?: 0.0))

        Spacer(Modifier.height(12.dp))
        // Capture is allowed only for IN_PROGRESS or INCOMPLETE surveys; a null survey matches
        // neither status, so capture stays off.
        FieldSurveyPhotosStrip(
            surveyId = surveyId,
            photos = photos.value,
            repo = app.fieldSurveyRepository,
            canCapture = survey.value?.getSurveyStatus() == FieldSurveyStatus.IN_PROGRESS ||
                survey.value?.getSurveyStatus() == FieldSurveyStatus.INCOMPLETE,
        )

        // The badge appears only for COMPLETED surveys; its icon has no content description
        // because the text next to it carries the meaning.
        if (survey.value?.getSurveyStatus() == FieldSurveyStatus.COMPLETED) {
            Spacer(Modifier.height(10.dp))
            Surface(shape = RoundedCornerShape(20.dp), color = AppColors.approved.copy(alpha = 0.15f)) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Done, contentDescription = null, tint = AppColors.approved,
                        modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(Localization.t("on_map"),
                        style = MaterialTheme.typography.labelSmall, color = AppColors.approved)
                }
            }
        }
    }
}
