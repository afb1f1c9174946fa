/*
 * Shows a survey's photos in a horizontal strip with an optional capture tile, and takes new
 * photos with the camera, attaching a location fix. A tap on the tile checks camera and location
 * permissions and asks for any that are missing. It then creates an image file, starts a
 * background location lookup and launches the camera with the file's Uri. When the camera returns,
 * the result callback either deletes the file and cancels the lookup, or passes both to
 * stampAndSavePhoto in a coroutine. The shared capturing flag keeps the tile disabled and spinning
 * from the tap until that flow ends, hint carries the error text shown under the strip, and
 * tapping a thumbnail opens a fullscreen viewer at that photo's index.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvanex.app.data.fieldsurvey.FieldSurveyPhoto
import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem
import com.evvanex.app.ui.screens.survey.create.PhotoFullscreenViewer
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.GeoPoint
import com.evvanex.app.util.Localization
import com.evvanex.app.util.SurveyPhotoCapture
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * While surveyId is null the tile is disabled and both capture entry points return at once, so no
 * photo is taken without a survey. canCapture only decides whether the tile is drawn; existing
 * photos are shown either way.
 */
@Composable
fun FieldSurveyPhotosStrip(
    surveyId: Long?,
    photos: List<FieldSurveyPhoto>,
    repo: FieldSurveyRepository,
    canCapture: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the state object rather than a delegated var so the same holder can be passed to
    // stampAndSavePhoto. It is true from the tap until the capture flow ends or fails.
    val capturing = remember { mutableStateOf(false) }
    // Last error message, drawn in the error colour under the strip; cleared each time a capture
    // starts.
    var hint by remember { mutableStateOf<String?>(null) }
    // Saved with the instance state, so a photo taken while the activity is recreated (rotation,
    // process death) still finds its file; only the file is read after the capture.
    var pendingFile by rememberSaveable(stateSaver = Saver<Pair<File, Uri>?, File>({ it?.first }, { it to Uri.fromFile(it) })) {
        mutableStateOf<Pair<File, Uri>?>(null)
    }
    // Only remembered, not saved, so after activity recreation the callback passes a null location
    // task to stampAndSavePhoto while the file itself survives.
    var pendingLocation by remember { mutableStateOf<Deferred<GeoPoint?>?>(null) }
    // Index of the thumbnail open in the viewer, or null while the viewer is closed.
    var fullscreenIndex by remember { mutableStateOf<Int?>(null) }

    // Rebuilt only when the photos list changes, in the same order as the thumbnails, so a
    // thumbnail index maps straight to a viewer item.
    val viewerPhotos = remember(photos) {
        // Each item loads the local file as a file Uri string. The subtitle shows both coordinates
        // to five decimals, for example 48.1234567 becomes 48.12346, formatted in the device's
        // default locale. If either coordinate is missing, it shows the no_gps text.
        photos.mapIndexed { i, p ->
            FullscreenPhotoItem(
                url = Uri.fromFile(File(p.localPath)).toString(),
                caption = Localization.t("field_survey_photo"),
                subtitle = p.let { photo ->
                    if (photo.latitude != null && photo.longitude != null) {
                        "Lat ${String.format("%.5f", photo.latitude)} · Lng ${String.format("%.5f", photo.longitude)}"
                    } else {
                        Localization.t("no_gps")
                    }
                },
            )
        }
    }

    // Created once so the launcher below stays registered with the same contract across
    // recompositions.
    val picture = remember { SurveyPhotoCapture.TakePicture() }
    // The pending file and location task are copied to locals and cleared before anything else, so
    // a later capture never picks up this one's file or lookup.
    val takePicture = rememberLauncherForActivityResult(picture) { success ->
        val pending = pendingFile
        val locDeferred = pendingLocation
        val sid = surveyId
        pendingFile = null
        pendingLocation = null
        // A cancelled or failed capture, a lost file or a missing survey id ends the flow here.
        // The tile is re-enabled, the location lookup is cancelled and the image file is deleted,
        // even when a photo was taken but no survey id exists.
        if (!success || pending == null || sid == null) {
            capturing.value = false
            locDeferred?.cancel()
            pending?.first?.delete()
            return@rememberLauncherForActivityResult
        }
        // capturing is cleared in finally, so the capture tile becomes clickable again even if the
        // location await, the stamp or addPhoto throws.
        scope.launch {
            try {
                stampAndSavePhoto(locDeferred, context, pending, repo, sid, capturing)
            } finally {
                capturing.value = false
            }
        }
    }

    // Expects permissions to be settled already; it is called from onCaptureClick when both are
    // held, or from the permission callback. Setting capturing first disables the tile at once.
    fun startCapture() {
        val sid = surveyId ?: return
        capturing.value = true
        hint = null
        // Any exception while creating the file becomes null, which shows the camera_unavailable
        // hint and stops here.
        val pair = runCatching { SurveyPhotoCapture.createFieldSurveyImageFile(context) }.getOrNull()
        if (pair == null) {
            capturing.value = false
            hint = Localization.t("camera_unavailable")
            return
        }
        // Stored before the camera opens so the result callback can find the file, including after
        // recreation.
        pendingFile = pair
        // The location is fetched while the camera is open and awaited once the photo is taken.
        pendingLocation = scope.async { GeoLocationHelper.currentLocation(context) }
        // If the launch itself throws, every setup step is undone: the file is deleted, the
        // location task is cancelled and cleared, and the tile is re-enabled with the
        // camera_unavailable hint.
        runCatching { takePicture.launch(pair.second) }.onFailure {
            pair.first.delete()
            pendingFile = null
            pendingLocation?.cancel()
            pendingLocation = null
            capturing.value = false
            hint = Localization.t("camera_unavailable")
        }
    }

    // The result map only holds the permissions that were requested, so camera access also counts
    // when a fresh check passes. Only the camera decides; a denied location request still goes on
    // to capture.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val cameraOk = grants[android.Manifest.permission.CAMERA] == true ||
            GeoLocationHelper.hasCameraPermission(context)
        if (!cameraOk) {
            hint = Localization.t("camera_permission_required")
            capturing.value = false
            return@rememberLauncherForActivityResult
        }
        startCapture()
    }

    // Handles a tap on the tile. If both permissions are held, capture starts right away.
    // Otherwise capturing is set so the tile cannot be tapped again while the dialog is up, and
    // only the missing permissions are requested. For example, with the camera granted and
    // location not, only fine and coarse location are asked for.
    fun onCaptureClick() {
        val sid = surveyId ?: return
        val needCamera = !GeoLocationHelper.hasCameraPermission(context)
        val needLocation = !GeoLocationHelper.hasLocationPermission(context)
        if (!needCamera && !needLocation) {
            startCapture()
        } else {
            capturing.value = true
            val toRequest = buildList {
                if (needCamera) {
                    add(android.Manifest.permission.CAMERA)
                }
                if (needLocation) {
                    add(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
            permissionLauncher.launch(toRequest.toTypedArray())
        }
    }

    // A header row with title and count, then the scrolling row of tile and thumbnails, then the
    // hint.
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.PhotoCamera,
                    contentDescription = null,
                    Modifier.size(16.dp),
                    tint = AppColors.primary,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    Localization.t("field_survey_photos"),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.primaryDark,
                )
            }
            // Counts photos only; the capture tile is not included.
            Text(
                "${photos.size}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The capture tile comes first in the scrolling row, before the thumbnails.
            if (canCapture) {
                // Taps are ignored while capturing or without a survey id, so repeated taps during
                // the camera or the permission dialog start nothing.
                Surface(
                    Modifier
                        .size(72.dp)
                        .border(1.dp, AppColors.primary.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .clickable(enabled = !capturing.value && surveyId != null) { onCaptureClick() },
                    shape = RoundedCornerShape(12.dp),
                    color = AppColors.primary.copy(alpha = 0.10f),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The spinner replaces the icon and label for as long as capturing is
                        // true.
                        if (capturing.value) {
                            CircularProgressIndicator(
                                Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                                color = AppColors.primary,
                            )
                        } else {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    Icons.Default.AddAPhoto,
                                    contentDescription = Localization.t("capture_photo"),
                                    tint = AppColors.primary,
                                    modifier = Modifier.size(22.dp),
                                )
                                Text(
                                    Localization.t("capture_photo"),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = AppColors.primary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
            // Thumbnails follow in list order; tapping one stores its index for the viewer.
            photos.forEachIndexed { index, photo ->
                Box(
                    Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, AppColors.primary.copy(alpha = 0.22f), RoundedCornerShape(12.dp))
                        .clickable { fullscreenIndex = index },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Loads straight from the local file and crops it to fill the square tile.
                    AsyncImage(
                        model = File(photo.localPath),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The location badge appears only when both coordinates are present, the same
                    // rule the viewer subtitle uses.
                    if (photo.latitude != null && photo.longitude != null) {
                        Box(
                            Modifier
                                .align(Alignment.BottomStart)
                                .padding(4.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color.Black.copy(alpha = 0.55f))
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                        ) {
                            Icon(
                                Icons.Default.LocationOn,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                }
            }
            // The empty-state text appears only in read-only mode; when capture is allowed, the
            // tile fills the otherwise empty row.
            val showReadOnlyEmpty = !canCapture && photos.isEmpty()
            if (showReadOnlyEmpty) {
                Text(
                    Localization.t("no_photos_added"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
        // hint is a delegated var, so it cannot be smart-cast and is re-read with !! below.
        if (hint != null) {
            Text(
                hint!!,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }

    // The viewer is drawn after the Column, outside the strip's layout. It is skipped for an empty
    // list, and the index is clamped in case the list shrinks while the viewer is open; for
    // example, index 4 with three photos opens at index 2.
    fullscreenIndex?.let { idx ->
        if (viewerPhotos.isNotEmpty()) {
            PhotoFullscreenViewer(
                photos = viewerPhotos,
                initialIndex = idx.coerceIn(0, viewerPhotos.lastIndex),
                onDismiss = { fullscreenIndex = null },
            )
        }
    }
}
