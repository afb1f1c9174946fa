/*
 * Shows a modal bottom sheet where the user edits field survey settings: the default survey mode,
 * the minimum move distance, the map source and three on/off options. Each value is copied from
 * FieldSurveyPreferences into local Compose state when the sheet first composes, and the controls
 * change only that state. The distance goes from number to text through formatMinMove, is filtered
 * as it is typed, and is turned back into a bounded number by parseMinMove inside persistAndClose.
 * That function also swaps an unavailable Google source for OSM before the caller's onDismiss
 * runs. ModeTile, MapSourceRow and ToggleRow only draw rows and report clicks.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvanex.app.data.fieldsurvey.FieldSurveyMapSource
import com.evvanex.app.data.fieldsurvey.FieldSurveyMode
import com.evvanex.app.data.fieldsurvey.FieldSurveyPreferences
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.Localization

/**
 * The body never calls onDismiss directly. It only reaches onDismiss through the close action,
 * after the settings have been written. googleMapsAvailable decides whether the Google map choice
 * can be picked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FieldSurveySettingsSheet(
    preferences: FieldSurveyPreferences,
    googleMapsAvailable: Boolean,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open at full height, so the scrolling
    // form is not first shown cut in half.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each remember block runs once, when the sheet enters composition. The form therefore starts
    // from the stored values and does not pick up preference changes made elsewhere while it is
    // open.
    val mode = remember { mutableStateOf(preferences.defaultSurveyMode) }
    // The distance is held as text so that partial input, such as an empty field or "2.", can
    // exist while typing. For example, a stored 3.0 starts here as "3".
    val minMoveText = remember { mutableStateOf(formatMinMove(preferences.minMoveMeters)) }
    val mapSource = remember { mutableStateOf(preferences.mapSource) }
    val darkMap = remember { mutableStateOf(preferences.darkMapTheme) }
    val offlineOsm = remember { mutableStateOf(preferences.offlineOsmOnly) }
    val voiceNote = remember { mutableStateOf(preferences.voiceNoteOnPause) }

    // Every setting is held in local state while the sheet is open and written to preferences only
    // by this action. Dismissing the sheet and pressing Done both call it, so both save the edits.
    // No path discards them.
    val persistAndCloseAction = PersistAndCloseAction(
        preferences, googleMapsAvailable, onDismiss, mode, minMoveText, mapSource, darkMap, offlineOsm, voiceNote,
    )

    ModalBottomSheet(
        onDismissRequest = persistAndCloseAction,
        sheetState = sheetState,
        containerColor = AppColors.surfaceCream
    ) {
        // The column scrolls because the form can be taller than the sheet on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Text(
                text = Localization.t("field_survey_settings"),
                style = MaterialTheme.typography.titleLarge,
                color = AppColors.primary
            )
            Spacer(Modifier.height(16.dp))

            Text(
                text = Localization.t("survey_mode"),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = AppColors.primaryDark
            )
            Spacer(Modifier.height(10.dp))
            // The fixed 132dp height, together with fillMaxHeight on each tile, gives both tiles
            // the same height whatever their subtitles hold. weight(1f) splits the width equally.
            Row(
                modifier = Modifier.fillMaxWidth().height(132.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tile works out selected from the shared mode state, and a click replaces
                // that state, so at most one tile looks selected at a time.
                ModeTile(
                    title = Localization.t("survey_mode_edge_short"),
                    subtitle = Localization.t("survey_mode_edge_hint"),
                    icon = Icons.Outlined.CropFree,
                    selected = mode.value == FieldSurveyMode.EDGE,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = { mode.value = FieldSurveyMode.EDGE }
                )
                ModeTile(
                    title = Localization.t("survey_mode_continuous"),
                    subtitle = Localization.t("survey_mode_continuous_hint"),
                    icon = Icons.Filled.Timeline,
                    selected = mode.value == FieldSurveyMode.CONTINUOUS,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = { mode.value = FieldSurveyMode.CONTINUOUS }
                )
            }

            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = minMoveText.value,
                onValueChange = {
                    if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) minMoveText.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(Localization.t("min_move_meters")) },
                supportingText = { Text(Localization.t("min_move_hint")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )

            Spacer(Modifier.height(16.dp))
            Text(
                text = Localization.t("map_source"),
                style = MaterialTheme.typography.titleMedium
            )
            MapSourceRow(
                label = Localization.t("map_source_osm"),
                selected = mapSource.value == FieldSurveyMapSource.OSM,
                onSelect = { mapSource.value = FieldSurveyMapSource.OSM }
            )
            // Without Google Maps the row is disabled and its label gets the missing-key note. A
            // GOOGLE value loaded from preferences still shows as selected here; it is only
            // replaced when the settings are saved.
            MapSourceRow(
                label = Localization.t("map_source_google") +
                    if (!googleMapsAvailable) " (${Localization.t("maps_key_missing")})" else "",
                selected = mapSource.value == FieldSurveyMapSource.GOOGLE,
                enabled = googleMapsAvailable,
                onSelect = { mapSource.value = FieldSurveyMapSource.GOOGLE }
            )

            Spacer(Modifier.height(8.dp))
            // The switches change only local state. Nothing is stored until the close action runs.
            ToggleRow(Localization.t("dark_map_theme"), darkMap.value) { darkMap.value = it }
            ToggleRow(Localization.t("offline_osm_only"), offlineOsm.value) { offlineOsm.value = it }
            ToggleRow(Localization.t("voice_note_on_pause"), voiceNote.value) { voiceNote.value = it }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Done runs the same action object that was given to onDismissRequest.
                TextButton(onClick = persistAndCloseAction) {
                    Text(Localization.t("done"))
                }
            }
        }
    }
}

/**
 * Writes every setting to preferences, then closes. onDismiss runs last, after all preferences are
 * written, so the caller reads the updated values when it handles the close.
 */
internal fun persistAndClose(
    preferences: FieldSurveyPreferences,
    googleMapsAvailable: Boolean,
    onDismiss: () -> Unit,
    mode: MutableState<FieldSurveyMode>,
    minMoveText: MutableState<String>,
    mapSource: MutableState<FieldSurveyMapSource>,
    darkMap: MutableState<Boolean>,
    offlineOsm: MutableState<Boolean>,
    voiceNote: MutableState<Boolean>,
) {
    preferences.defaultSurveyMode = mode.value
    // Parsing happens only at save time, so every typed value, including empty text, is stored as
    // a number between 0.5 and 50.
    preferences.minMoveMeters = parseMinMove(minMoveText.value)
    // If Google was selected, for example from an earlier stored value, but is now unavailable,
    // OSM is saved instead. This keeps the stored source one that can actually be used.
    preferences.mapSource = if (mapSource.value == FieldSurveyMapSource.GOOGLE && !googleMapsAvailable) {
        FieldSurveyMapSource.OSM
    } else {
        mapSource.value
    }
    preferences.darkMapTheme = darkMap.value
    preferences.offlineOsmOnly = offlineOsm.value
    preferences.voiceNoteOnPause = voiceNote.value
    onDismiss()
}

/**
 * Draws one clickable mode card. Selection changes the background gradient, the text and icon
 * colors, the shadow depth, the border and the check badge.
 */
@Composable
private fun ModeTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    val bg = if (selected) {
        Brush.verticalGradient(
            colors = listOf(AppColors.primaryLight, AppColors.primary, AppColors.primaryDark)
        )
    } else {
        Brush.verticalGradient(colors = listOf(Color.White, Color(0xFFF8F1E8)))
    }
    val titleColor = if (selected) Color.White else AppColors.primaryDark
    val subColor = if (selected) Color.White.copy(alpha = 0.88f) else Color(0xFF6B5344)
    val iconColor = if (selected) Color.White else AppColors.primary
    val elevation = if (selected) 8.dp else 2.dp
    // The modifier order matters. The shadow comes before clip so the shadow is not cut off, and
    // clip comes before background and clickable so the gradient and ripple follow the rounded
    // corners. Padding comes last, so the whole tile, padding included, responds to clicks.
    Box(
        modifier = modifier
            .shadow(
                elevation = elevation,
                shape = shape,
                ambientColor = AppColors.primary.copy(alpha = 0.22f),
                spotColor = AppColors.primary.copy(alpha = 0.28f)
            )
            .clip(shape)
            .background(bg)
            .then(
                if (!selected) {
                    // Only unselected tiles get the thin border. Selected tiles stand out through
                    // the gradient and the 8dp shadow instead.
                    Modifier.border(BorderStroke(1.dp, Color(0xFFE2D2C0)), shape)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The badge is aligned to the top end of the Box, so it sits in the corner opposite the
        // icon box.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
        // The tile's 132dp height minus 14dp of padding on each side leaves 104dp, so the 100dp
        // minimum fits. SpaceBetween then pins the icon box to the top and the title block to the
        // bottom.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (selected) Color.White.copy(alpha = 0.18f)
                        else AppColors.primary.copy(alpha = 0.10f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = iconColor,
                    modifier = Modifier.size(20.dp)
                )
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                // Long titles are cut to one line with an ellipsis and subtitles to two lines, so
                // longer translations keep the fixed tile height.
                Text(
                    text = title,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    color = subColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Both the whole row and the radio button call onSelect, so tapping the label also selects. When
 * enabled is false, both are inert.
 */
@Composable
private fun MapSourceRow(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onSelect)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(selectedColor = AppColors.primary)
        )
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Draws a labelled switch that reports the new checked value to onChange without holding any state
 * of its own.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weighted label takes whatever width the switch leaves, so long labels wrap instead
        // of pushing the switch off the edge.
        Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = AppColors.primary)
        )
    }
}

/**
 * Whole values print without a decimal point, e.g. 3.0 becomes "3" and 2.5 becomes "2.5". Other
 * values are rounded to one decimal, so 2.25 may be shown as "2.3" and then saved as that rounded
 * value. Locale.ROOT keeps the decimal point whatever the device language, as the field filter
 * and parseMinMove expect.
 */
private fun formatMinMove(meters: Double): String =
    if (meters == meters.toLong().toDouble()) meters.toLong().toString() else String.format(java.util.Locale.ROOT, "%.1f", meters)

/**
 * Text that does not parse, such as an empty field, gives 1.0. Parsed values are clamped to 0.5
 * through 50, so "0.2" becomes 0.5 and "120" becomes 50.0.
 */
private fun parseMinMove(text: String): Double =
    text.toDoubleOrNull()?.coerceIn(0.5, 50.0) ?: 1.0
