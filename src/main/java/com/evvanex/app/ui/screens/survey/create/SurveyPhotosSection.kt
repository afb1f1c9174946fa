/*
 * Renders the photo step of the survey form: a capture tile, hint and error text, a two-column
 * grid of thumbnails and an optional fullscreen viewer. The photos shown come from
 * CreateSurveyUiState.photos, while captures are routed to viewModel.addPhoto and deletions to
 * viewModel.removePhoto, so the grid follows whatever list the state holds next. The only local
 * state is the index of the photo open in fullscreen, which is cleared when the viewer is
 * dismissed or when the open photo is deleted. PhotoGrid lays out PhotoThumb cells, and
 * SurveyPhotosCaptureContent draws the tile's inside from the capture flag.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.ui.components.SurveyPhotoImage
import com.evvanex.app.ui.components.form.FormSection
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.ui.viewmodel.CreateSurveyUiState
import com.evvanex.app.ui.viewmodel.CreateSurveyViewModel
import com.evvanex.app.util.Localization

/**
 * Survey step 6; it reads photos and photoActionError from state and sends every change through
 * the view model rather than editing the list itself.
 */
@Composable
fun SurveyPhotosSection(
    state: CreateSurveyUiState,
    viewModel: CreateSurveyViewModel
) {
    // Null means the viewer is closed; otherwise it is a position in generalPhotos, not a photo
    // id, so it can point at a different photo once the list changes.
    var fullscreenIndex by remember { mutableStateOf<Int?>(null) }
    // The controller is given viewModel::addPhoto as its callback, and its capturing flag,
    // permission hint and click handler drive the tile and hint below.
    val capture = rememberPhotoCaptureController(viewModel::addPhoto)
    val generalPhotos = state.photos

    FormSection(
        stepIndex = 6,
        title = Localization.t("survey_photos"),
        icon = Icons.Default.PhotoCamera
    ) {
        Text(
            Localization.t("survey_photos_hint"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(AppSpacing.sm))

        // The click is disabled while capturing is true, so a second tap cannot start another
        // capture during one that is running.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !capture.capturing) { capture.onCaptureClick() },
            shape = AppShapes.field,
            color = AppColors.accent.copy(alpha = 0.12f)
        ) {
            SurveyPhotosCaptureContent(capture.capturing)
        }

        // Both the permission hint and the view model's photo error use the rejected colour, and
        // each is shown only when it is non-null.
        capture.permissionHint?.let { hint ->
            Spacer(Modifier.height(AppSpacing.xs))
            Text(hint, style = MaterialTheme.typography.bodySmall, color = AppColors.rejected)
        }

        state.photoActionError?.let { error ->
            Spacer(Modifier.height(AppSpacing.xs))
            Text(error, style = MaterialTheme.typography.bodySmall, color = AppColors.rejected)
        }

        Spacer(Modifier.height(AppSpacing.md))

        if (generalPhotos.isEmpty()) {
            Text(
                Localization.t("no_photos_added"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Deletion is matched by localId, and the grid gets the same list that the fullscreen
            // items are built from.
            PhotoGrid(
                photos = generalPhotos,
                onDelete = { id ->
                    val openIndex = fullscreenIndex
                    if (openIndex != null && generalPhotos.getOrNull(openIndex)?.localId == id) {
                        fullscreenIndex = null
                    }
                    viewModel.removePhoto(id)
                },
                onOpen = { photo ->
                    fullscreenIndex = generalPhotos.indexOfFirst { it.localId == photo.localId }
                        .coerceAtLeast(0)
                }
            )
        }
    }

    // One viewer item is built per photo, with the filename as caption and the same location
    // fallback text that the thumbnails use.
    fullscreenIndex?.let { index ->
        val items = generalPhotos.map { photo ->
            FullscreenPhotoItem(
                url = photo.displayUrl,
                caption = photo.filename,
                subtitle = if (photo.hasLocation) {
                    photo.locationLabel
                } else {
                    Localization.t("location_unavailable")
                }
            )
        }
        // With no items the viewer is not composed, although fullscreenIndex keeps its value.
        if (items.isNotEmpty()) {
            PhotoFullscreenViewer(
                photos = items,
                initialIndex = index.coerceIn(0, items.lastIndex),
                onDismiss = { fullscreenIndex = null }
            )
        }
    }
}

/**
 * Lays photos out left to right in rows of two, with equal-width cells and small gaps between rows
 * and columns.
 */
@Composable
private fun PhotoGrid(
    photos: List<SurveyPhoto>,
    onDelete: (String) -> Unit,
    onOpen: (SurveyPhoto) -> Unit
) {
    val columns = 2
    // chunked puts five photos into rows of 2, 2 and 1, and only the last row can be short.
    val rows = photos.chunked(columns)
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { photo ->
                    PhotoThumb(
                        photo = photo,
                        onDelete = { onDelete(photo.localId) },
                        onOpen = { onOpen(photo) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // A lone photo in the last row shares the width with an empty weighted spacer, so
                // it stays half-width like the cells above it instead of stretching across the
                // row.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Shows a square, clipped, bordered image that opens on tap, a round delete badge in its corner,
 * and a one-line location caption under it.
 */
@Composable
private fun PhotoThumb(
    photo: SurveyPhoto,
    onDelete: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Square thumbnail.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(10.dp)
                )
                .clickable(onClick = onOpen),
            contentAlignment = Alignment.TopStart
        ) {
            // The image is drawn first so the delete badge declared after it stacks on top inside
            // the same Box. Crop fills the square whatever the photo's own aspect ratio.
            SurveyPhotoImage(
                displayUrl = photo.displayUrl,
                contentDescription = photo.filename,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Delete badge in the top-right corner of the thumbnail.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(AppColors.rejected)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                // The badge has its own clickable inside the thumbnail's clickable, so a tap on it
                // deletes the photo and does not open it.
                Icon(
                    Icons.Default.Close,
                    contentDescription = Localization.t("delete_photo"),
                    modifier = Modifier.size(14.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The pin is tinted accent only when the photo has a location. The label beside it
            // makes the same hasLocation test, so icon and text always agree.
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (photo.hasLocation) AppColors.accent else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Kept to one ellipsized line so that long labels do not make the thumbnails in a row
            // different heights.
            Text(
                text = if (photo.hasLocation) photo.locationLabel else Localization.t("location_unavailable"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** The capture tile's inside: a camera icon and label, or a spinner while a capture runs. */
@Composable
private fun SurveyPhotosCaptureContent(capturing: Boolean) {
    Row(
        modifier = Modifier.padding(AppSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)
    ) {
        // Only the leading element changes, spinner or camera icon, and the label stays the same,
        // so the tile keeps its layout between states.
        if (capturing) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = AppColors.accent, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.PhotoCamera, contentDescription = null, tint = AppColors.accent)
        }
        Text(Localization.t("capture_photo"), color = AppColors.accent, style = MaterialTheme.typography.titleSmall)
    }
}
