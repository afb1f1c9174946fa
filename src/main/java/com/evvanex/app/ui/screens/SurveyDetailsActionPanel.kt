/*
 * Draws the action panel at the bottom of the survey details screen: an optional swipe hint, an
 * optional row with photo and map buttons, and an always-present row with field survey and PDF
 * buttons. The panel performs no action itself. The photo button changes a shared counter, and the
 * other buttons pass khasra, currentId and, for the map, the coordinates to caller callbacks. Each
 * click lambda is remembered with the values it captures as keys, so recomposition reuses it until
 * those inputs change. Every button is drawn by CompactActionButton with weight 1f, so buttons in
 * a row split its width equally.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization

/**
 * A null coords hides the map button; otherwise coords.first and coords.second become the second
 * and third arguments of onOpenMap. showSwipeHint is only read here, while capturePhotoTick is
 * written.
 */
@Composable
internal fun SurveyDetailsActionPanel(
    canAddPhoto: Boolean,
    coords: Pair<Double, Double>?,
    showSwipeHint: MutableState<Boolean>,
    onOpenMap: (String, Double, Double, Int) -> Unit,
    khasra: String,
    currentId: Int,
    capturePhotoTick: MutableState<Int>,
    onFieldSurvey: (String, Int) -> Unit,
    onOpenPdf: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = AppSpacing.gutter, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Reading showSwipeHint.value during composition subscribes the panel to it, so changing
        // the state elsewhere recomposes the panel and shows or hides the hint.
        if (showSwipeHint.value) {
            Text(
                text = Localization.t("swipe_surveys_hint"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
        }

        // The whole row is skipped when neither button applies, so no empty row is added to the
        // column and no extra 6dp gap appears.
        if (canAddPhoto || coords != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (canAddPhoto) {
                    // The panel signals a photo request only by changing this counter, so each
                    // press shows up as a new value, for example 3 becoming 4.
                    CompactActionButton(
                        Localization.t("capture_photo"),
                        Icons.Default.PhotoCamera,
                        remember {
                            { capturePhotoTick.value++ }
                        },
                        Modifier.weight(1f),
                        Color(0xFF9333EA),
                        Color.White
                    )
                }
                // When both buttons show, each takes half the row minus half of the 8dp gap.
                if (coords != null) {
                    // coords is a key because the lambda captures its values; without it, a new
                    // location would still open the map at the old point.
                    CompactActionButton(
                        Localization.t("view_on_map"),
                        Icons.Default.Map,
                        remember(onOpenMap, khasra, coords, currentId) {
                            { onOpenMap(khasra, coords.first, coords.second, currentId) }
                        },
                        Modifier.weight(1f),
                        Color(0xFF2563EB),
                        Color.White
                    )
                } else if (canAddPhoto) {
                    // Keeps the photo button at half width when there is no map button
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // This row is always shown, whatever the photo and coordinate inputs are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CompactActionButton(
                Localization.t("start_field_survey"),
                Icons.Default.MyLocation,
                remember(onFieldSurvey, khasra, currentId) {
                    { onFieldSurvey(khasra, currentId) }
                },
                Modifier.weight(1f),
                Color(0xFF059669),
                Color.White
            )
            CompactActionButton(
                Localization.t("view_pdf"),
                Icons.Default.MenuBook,
                remember(onOpenPdf, currentId) {
                    { onOpenPdf(currentId) }
                },
                Modifier.weight(1f),
                AppColors.primary,
                Color.White
            )
        }
    }
}

/** A small filled button with an icon and a one-line label, for the details action panel. */
@Composable
private fun CompactActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier,
    containerColor: Color,
    contentColor: Color,
) {
    // The caller's modifier carries the row weight. The padding is smaller than the Button default
    // so the icon and label fit in half the width.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = AppShapes.pill,
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // No content description is given because the label beside the icon already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        // Limiting the label to one ellipsized line keeps long localized labels from making one
        // button taller than its neighbour.
        Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
