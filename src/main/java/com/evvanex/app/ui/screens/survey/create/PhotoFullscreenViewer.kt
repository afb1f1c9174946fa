/*
 * Shows a list of photos in a full-screen black dialog where the user swipes sideways between
 * them. The pager starts on the given index and reads its page count from the list size, so each
 * page number indexes the list directly. Each page fills the screen with its image and overlays
 * the caption and subtitle at the bottom-left. A close button at the top-right calls the same
 * dismiss callback as the dialog's own dismiss request.
 */
package com.evvanex.app.ui.screens.survey.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evvanex.app.ui.components.SurveyPhotoImage
import com.evvanex.app.ui.theme.AppSpacing

/** Photos shown full screen, swiped one by one, starting at [initialIndex]. */
@Composable
fun PhotoFullscreenViewer(photos: List<FullscreenPhotoItem>, initialIndex: Int, onDismiss: () -> Unit) {
    // The count lambda re-reads photos.size, and photos[page] below relies on each page index
    // lying in 0 until photos.size.
    val pager = rememberPagerState(initialPage = initialIndex) { photos.size }
    // usePlatformDefaultWidth = false lets the dialog cover the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val photo = photos[page]
                Box(Modifier.fillMaxSize()) {
                    SurveyPhotoImage(photo.url, photo.caption, Modifier.fillMaxSize())
                    // Each text line is skipped when its value is null, so with both null the
                    // column draws nothing.
                    Column(Modifier.align(Alignment.BottomStart).padding(AppSpacing.lg)) {
                        photo.caption?.let { Text(it, color = Color.White, style = MaterialTheme.typography.titleSmall) }
                        photo.subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            // Declared after the pager in the same Box, so it draws above the images and stays
            // fixed while pages change.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(AppSpacing.sm)) {
                Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
            }
        }
    }
}
