/*
 * Runs the survey photo flow. A click checks camera and location permission and requests any that
 * are missing. It then creates an image file, starts a location lookup in parallel and launches
 * the camera. On return, a successful shot is watermarked with the awaited coordinates and handed
 * to onCaptured as a SurveyPhoto. A failed or cancelled shot has its file deleted and its lookup
 * cancelled. The capturing flag stays true from the click until one of these outcomes, and
 * permissionHint holds the localized message for the last failure.
 */
package com.evvanex.app.ui.screens.survey.create

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.GeoPoint
import com.evvanex.app.util.Localization
import com.evvanex.app.util.PhotoWatermark
import com.evvanex.app.util.SurveyPhotoCapture
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Photo-capture state and the handler for the capture click. */
class PhotoCaptureController(
    val capturing: Boolean,
    val permissionHint: String?,
    val onCaptureClick: () -> Unit,
)

@Composable
internal fun rememberPhotoCaptureController(onCaptured: (SurveyPhoto) -> Unit): PhotoCaptureController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var capturing by remember { mutableStateOf(false) }
    var permissionHint by remember { mutableStateOf<String?>(null) }
    /**
     * Holds the file and content URI of the shot in progress. It is set before the camera
     * launches, and a result arriving with no pending file is treated as failure.
     */
    var pendingFile by remember { mutableStateOf<Pair<File, Uri>?>(null) }
    /**
     * The location lookup runs alongside the camera so a fix can be ready by the time the photo is
     * taken.
     */
    var pendingLocation by remember { mutableStateOf<Deferred<GeoPoint?>?>(null) }

    val takePicture = rememberLauncherForActivityResult(SurveyPhotoCapture.TakePicture()) { success ->
        val pending = pendingFile
        val locationJob = pendingLocation
        // Pending values are cleared before the async work so a later capture cannot pick them up.
        pendingFile = null
        pendingLocation = null
        if (success && pending != null) {
            scope.launch {
                // Waits for the lookup started before launch. A missing job or a null fix leaves
                // the photo without coordinates.
                val location = locationJob?.await()
                val (file, uri) = pending
                PhotoWatermark.stamp(context, file, location?.latitude, location?.longitude)
                onCaptured(
                    SurveyPhoto(
                        localId = UUID.randomUUID().toString(),
                        uri = uri.toString(),
                        absolutePath = file.absolutePath,
                        filename = file.name,
                        latitude = location?.latitude,
                        longitude = location?.longitude,
                        fileSize = file.length()
                    )
                )
                // Reset only after the watermark and callback finish, so the capture stays marked
                // busy during processing.
                capturing = false
            }
        } else {
            capturing = false
            locationJob?.cancel()
            // Removes the unused image file when the shot was cancelled or failed.
            pending?.first?.delete()
        }
    }

    fun startCapture() {
        capturing = true
        permissionHint = null
        // A failure to create the file is caught and reported as camera_unavailable instead of
        // propagating.
        val created = runCatching { SurveyPhotoCapture.createImageFile(context) }.getOrNull()
        if (created == null) {
            capturing = false
            permissionHint = Localization.t("camera_unavailable")
            return
        }
        pendingFile = created
        pendingLocation = scope.async { GeoLocationHelper.currentLocation(context) }
        // If launching throws, the prepared file and the lookup are undone just as for a cancelled
        // result.
        val launched = runCatching { takePicture.launch(created.second) }.isSuccess
        if (!launched) {
            created.first.delete()
            pendingFile = null
            pendingLocation?.cancel()
            pendingLocation = null
            capturing = false
            permissionHint = Localization.t("camera_unavailable")
        }
    }

    /**
     * Camera counts as granted if the dialog granted it or it was already held. A refused location
     * permission does not block capture.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val camOk = grants[Manifest.permission.CAMERA] == true ||
            GeoLocationHelper.hasCameraPermission(context)
        if (!camOk) {
            capturing = false
            permissionHint = Localization.t("camera_permission_required")
            return@rememberLauncherForActivityResult
        }
        startCapture()
    }

    fun onCaptureClick() {
        val needCamera = !GeoLocationHelper.hasCameraPermission(context)
        val needLocation = !GeoLocationHelper.hasLocationPermission(context)
        if (needCamera || needLocation) {
            // Marks capture as in progress while the permission dialog is up. The callback clears
            // this on refusal or hands off to startCapture.
            capturing = true
            val perms = buildList {
                if (needCamera) add(Manifest.permission.CAMERA)
                if (needLocation) {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }.toTypedArray()
            permissionLauncher.launch(perms)
            return
        }
        startCapture()
    }

    /**
     * Returns a snapshot of the current state. A state change recomposes and builds a fresh
     * controller.
     */
    return PhotoCaptureController(
        capturing = capturing,
        permissionHint = permissionHint,
        onCaptureClick = ::onCaptureClick
    )
}
