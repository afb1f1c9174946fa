/*
 * Shows a survey's server photos as a grid of thumbnails and, when allowed, takes a new photo with
 * the camera and uploads it. A rise in addPhotoTick starts the flow, and any missing camera or
 * location permissions are requested first. startCapture then creates the image file and starts a
 * location lookup alongside the camera. The camera result either hands the file, the location job
 * and the state to uploadCapturedPhoto, or cleans them up. pendingFile and pendingLocation carry
 * data from the camera launch to its result; capturing blocks a second capture while one is in
 * progress.
 */
package com.evvanex.app.ui.screens

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.ui.components.SurveyPhotoImage
import com.evvanex.app.ui.screens.survey.create.FullscreenPhotoItem
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.GeoPoint
import com.evvanex.app.util.Localization
import com.evvanex.app.util.SurveyPhotoCapture
import com.evvanex.app.util.surveyPhotoLoadUrl
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The survey's server photos in rows of three, and the camera for a new one: each rise of
 * addPhotoTick takes a photo, which is uploaded straight to the survey.
 */
@Composable
internal fun SurveyDetailPhotosBlock(
    surveyId: Int,
    surveyRepository: SurveyRepository,
    allPhotos: List<Map<*, *>>,
    allowAdd: Boolean,
    addPhotoTick: Int,
    onOpenPhoto: (List<FullscreenPhotoItem>, Int) -> Unit,
    onPhotosChanged: () -> Unit,
) {
    val context = LocalContext.current
    // The upload reports back on the main thread, as the composition reads its state there.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Set to false here on every failure path. After a successful shot it is passed on to
    // uploadCapturedPhoto together with uploadError.
    val capturing = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    var pendingFile by remember { mutableStateOf<Pair<File, Uri>?>(null) }
    var pendingLocation by remember { mutableStateOf<Deferred<GeoPoint?>?>(null) }

    // Photos without a numeric id have no content URL and are left out.
    @Suppress("UNCHECKED_CAST")
    val items = allPhotos.mapNotNull { photo ->
        val url = surveyPhotoLoadUrl(photo as Map<String, Any?>) ?: return@mapNotNull null
        // Any numeric type is accepted. A missing or non-numeric coordinate gives null, and the
        // subtitle then shows the unavailable text instead of a pair formatted to six decimals,
        // such as 12.345679.
        val lat = (photo["latitude"] as? Number)?.toDouble()
        val lng = (photo["longitude"] as? Number)?.toDouble()
        FullscreenPhotoItem(
            url = url,
            caption = photo["filename"]?.toString(),
            subtitle = if (lat != null && lng != null) "%.6f, %.6f".format(lat, lng) else Localization.t("location_unavailable"),
        )
    }

    val takePicture = rememberLauncherForActivityResult(SurveyPhotoCapture.TakePicture()) { success ->
        val pending = pendingFile
        val locationJob = pendingLocation
        // Both are cleared before branching, so a later result can never pick up this shot's file
        // or location job.
        pendingFile = null
        pendingLocation = null
        // A success with no pending file falls to the cleanup branch, where there is nothing to
        // delete.
        if (success && pending != null) {
            scope.launch {
                uploadCapturedPhoto(locationJob, context, pending, surveyRepository, surveyId, onPhotosChanged, capturing, uploadError)
            }
        } else {
            capturing.value = false
            // A cancelled or failed shot stops the location lookup and deletes the unused image
            // file.
            locationJob?.cancel()
            pending?.first?.delete()
        }
    }

    fun startCapture() {
        // An exception while creating the file becomes null and is shown as the camera being
        // unavailable.
        val created = runCatching { SurveyPhotoCapture.createImageFile(context) }.getOrNull()
        if (created == null) {
            capturing.value = false
            uploadError.value = Localization.t("camera_unavailable")
            return
        }
        pendingFile = created
        // The location lookup runs while the photo is being taken.
        pendingLocation = scope.async { GeoLocationHelper.currentLocation(context) }
        // If the camera cannot be launched, everything startCapture set up is undone, namely the
        // file, the pending state and the location lookup, before the message is shown.
        if (runCatching { takePicture.launch(created.second) }.isFailure) {
            created.first.delete()
            pendingFile = null
            pendingLocation?.cancel()
            pendingLocation = null
            capturing.value = false
            uploadError.value = Localization.t("camera_unavailable")
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.CAMERA] != true && !GeoLocationHelper.hasCameraPermission(context)) {
            capturing.value = false
            uploadError.value = Localization.t("camera_permission_required")
            return@rememberLauncherForActivityResult
        }
        startCapture()
    }

    // 0 means another page is shown, and the count a page receives on becoming the page shown is
    // not a tap, so only a rise from a non-zero count opens the camera (the screen counts from 1).
    val lastTick = remember { mutableIntStateOf(0) }
    // Runs on every change of the tick, and also on the first composition.
    LaunchedEffect(addPhotoTick) {
        // For example, with lastTick at 2, a tick of 3 opens the camera, while a change from 0 to
        // 3 only records 3. A tick that arrives during a running capture is dropped.
        if (allowAdd && !capturing.value && lastTick.intValue != 0 && addPhotoTick > lastTick.intValue) {
            capturing.value = true
            uploadError.value = null
            val perms = buildList {
                // Only missing permissions are asked for, and location asks for both fine and
                // coarse.
                if (!GeoLocationHelper.hasCameraPermission(context)) add(Manifest.permission.CAMERA)
                if (!GeoLocationHelper.hasLocationPermission(context)) {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
            if (perms.isEmpty()) startCapture() else permissionLauncher.launch(perms.toTypedArray())
        }
        // Recorded whatever happened above, so a tick dropped while capturing is never replayed
        // later.
        lastTick.intValue = addPhotoTick
    }

    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
        Text(
            "${Localization.t("survey_photos")} (${items.size})",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        if (capturing.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = AppColors.accent, strokeWidth = 2.dp)
                Text(Localization.t("uploading_photo"), style = MaterialTheme.typography.bodySmall)
            }
        }
        uploadError.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = AppColors.rejected) }
        if (items.isEmpty()) {
            Text(
                Localization.t("no_photos_added"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Rows hold three photos each: seven photos give rows of 3, 3 and 1. The tapped photo's
        // index in items is row * 3 + col, for example 6 for the first photo of the third row.
        items.chunked(3).forEachIndexed { row, rowItems ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                // The whole list and the tapped index go to onOpenPhoto.
                rowItems.forEachIndexed { col, item ->
                    SurveyPhotoImage(
                        displayUrl = item.url,
                        contentDescription = item.caption,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp))
                            .clickable { onOpenPhoto(items, row * 3 + col) },
                        contentScale = ContentScale.Crop
                    )
                }
                // Keeps a short last row's thumbnails the same size as the others.
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
