/*
 * Renders one survey line's photos as a horizontally scrolling strip of square thumbnails, with an
 * optional capture tile and a fullscreen viewer. Tapping a thumbnail opens the viewer at that
 * thumbnail's position. Unless readOnly, each thumbnail also gets a remove badge that passes the
 * photo's localId to onRemove, and a trailing tile starts capture, with results passed to
 * onCaptured. The strip keeps no copy of the photos, so it only changes when the caller updates
 * the photos list in response to those callbacks; its only local state is which photo the viewer
 * has open.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp

import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.ui.components.SurveyPhotoImage
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.Localization

/**
 * Both the clip and the border use this shape, so the outline follows the same rounded corners as
 * the cropped image and the capture tile.
 */
private val ThumbShape = RoundedCornerShape(12.dp)

@Composable
fun LinePhotoStrip(
    photos: List<SurveyPhoto>,
    onCaptured: (SurveyPhoto) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    // Tap a thumbnail to open it full-size. Null = closed.
    var fullscreenIndex by remember { mutableStateOf<Int?>(null) }

    // Horizontal scrolling lets any number of 88dp tiles fit a fixed width instead of being
    // squeezed or cut off.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index stored on tap is the photo's position in the photos list as it was at that
        // composition, and it is later matched against the list as it stands when the viewer
        // opens.
        photos.forEachIndexed { index, photo ->
            Box(modifier = Modifier.size(88.dp)) {
                // This inner box does the clipping, so the remove badge, a sibling aligned to the
                // outer box, is not cut off by the rounded corners.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(ThumbShape)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, ThumbShape)
                        .clickable { fullscreenIndex = index },
                ) {
                    SurveyPhotoImage(
                        displayUrl = photo.displayUrl,
                        contentDescription = photo.filename,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                if (!readOnly) {
                    // Padding comes before size, so the 22dp circular badge sits inset from the
                    // corner, and its tap area is limited to that circle.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(AppColors.rejected)
                            .border(1.5.dp, Color.White, CircleShape)
                            .clickable { onRemove(photo.localId) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = Localization.t("delete_photo"),
                            modifier = Modifier.size(13.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }

        if (!readOnly) {
            // The controller's capturing flag disables this tile and swaps the icon for a spinner,
            // so a second capture cannot start while one is running.
            val capture = rememberPhotoCaptureController(onCaptured)
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(ThumbShape)
                    .border(1.5.dp, AppColors.primary.copy(alpha = 0.4f), ThumbShape)
                    .background(AppColors.primary.copy(alpha = 0.06f))
                    .clickable(enabled = !capture.capturing, onClick = capture.onCaptureClick),
                contentAlignment = Alignment.Center,
            ) {
                if (capture.capturing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = AppColors.primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.AddAPhoto,
                        contentDescription = Localization.t("add_photo"),
                        modifier = Modifier.size(28.dp),
                        tint = AppColors.primary,
                    )
                }
            }
        }
    }

    // The viewer's items are rebuilt from the current photos on each recomposition. Photos without
    // a location get the localized unavailable text as their subtitle.
    fullscreenIndex?.let { start ->
        val items = photos.map {
            FullscreenPhotoItem(
                url = it.displayUrl,
                caption = it.filename,
                subtitle = if (it.hasLocation) it.locationLabel else Localization.t("location_unavailable"),
            )
        }
        // coerceIn throws when lastIndex is -1, so an empty list must skip the viewer. Otherwise a
        // stale index is clamped: for example, index 4 with three photos opens photo 2.
        if (items.isNotEmpty()) {
            PhotoFullscreenViewer(
                photos = items,
                initialIndex = start.coerceIn(0, items.lastIndex),
                onDismiss = { fullscreenIndex = null },
            )
        }
    }
}
