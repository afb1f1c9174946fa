/*
 * Measures the straight-line distance between two GPS fixes that the user takes in turn, and shows
 * it on a Compose screen. Point A and point B are kept in remembered state. Each capture button
 * first checks location permission, then fetches one fix from GeoLocationHelper in a coroutine.
 * The length is recomputed through GeoUtils.distanceMeters whenever either point changes. Setting
 * A clears B, so each measurement starts from A, and reset clears both points and any error.
 * formatLengthMeters turns the optional length into the large readout.
 */
package com.evvanex.app.ui.measure

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.evvanex.app.data.fieldsurvey.GeoUtils
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpsMeasureScreen(
    onBack: () -> Unit,
    modeBadge: String = "GPS",
    onUseCamera: (() -> Unit)? = null,
    onUseAr: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each point is a latitude to longitude pair, and null means it has not been captured yet.
    var pointA by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var pointB by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on both points, so the distance is recomputed only when one of them changes, and it
    // stays null until both exist.
    val lengthM = remember(pointA, pointB) {
        val a = pointA
        val b = pointB
        if (a != null && b != null) {
            GeoUtils.distanceMeters(a.first, a.second, b.first, b.second)
        } else null
    }

    // The result callback ignores what the user granted, so the click that triggered the request
    // captures nothing and the user must tap again after granting.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ -> }

    // Returns true if location permission is already granted; otherwise requests it and returns false.
    fun ensurePermission(): Boolean {
        if (GeoLocationHelper.hasLocationPermission(context)) return true
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
        return false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localization.t("measure_gps_title")) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(Localization.t("back")) }
                },
                actions = {
                    MeasureModeBadge(modeBadge)
                    Spacer(Modifier.width(8.dp))
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                Localization.t("measure_gps_hint"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Shows the placeholder from formatLengthMeters until both points are set.
            Text(
                text = formatLengthMeters(lengthM),
                style = MaterialTheme.typography.displaySmall
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    if (!ensurePermission()) return@Button
                    scope.launch {
                        // The lookup runs in the composition's coroutine scope, so it is cancelled
                        // if the screen leaves composition; a null location becomes the error
                        // message instead of a point.
                        val p = GeoLocationHelper.currentLocation(context)?.let { it.latitude to it.longitude }
                        if (p != null) {
                            pointA = p
                            // Clearing B means the readout never pairs a new A with an old B, so
                            // the length disappears until B is taken again.
                            pointB = null
                            message = null
                        } else {
                            message = Localization.t("survey_location_failed")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(Localization.t("set_point_a")) }

            Button(
                onClick = {
                    if (!ensurePermission()) return@Button
                    if (pointA == null) {
                        message = Localization.t("set_point_a_first")
                        return@Button
                    }
                    scope.launch {
                        val p = GeoLocationHelper.currentLocation(context)?.let { it.latitude to it.longitude }
                        if (p != null) {
                            // Only B is replaced, so repeated taps remeasure from the same A; the
                            // message is not cleared here, so an earlier failure text stays until
                            // A is set again or reset is pressed.
                            pointB = p
                        } else {
                            message = Localization.t("survey_location_failed")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = pointA != null
            ) { Text(Localization.t("set_point_b")) }

            // Returns the screen to its initial state without touching permissions or any pending
            // location lookup.
            OutlinedButton(
                onClick = {
                    pointA = null
                    pointB = null
                    message = null
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(Localization.t("measure_reset")) }

            // Buttons for switching to the other measuring modes appear only when the caller
            // passes a handler for them.
            if (onUseAr != null) {
                OutlinedButton(
                    onClick = onUseAr,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(Localization.t("camera_ar_measure")) }
            }
            if (onUseCamera != null) {
                OutlinedButton(
                    onClick = onUseCamera,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(Localization.t("camera_measure")) }
            }
            // Shown in the error color for both a failed fix and the set-A-first hint.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The weighted spacer takes the leftover height, which pushes the dismiss hint to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Text(
                Localization.t("measure_dismiss_hint"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * For lengths below 100 the result keeps one decimal, so 42.37 becomes "42.4 m". From 100 up it is
 * rounded to whole metres, so 123.6 becomes "124 m", and null gives the dash placeholder.
 * String.format uses the default locale, so the decimal separator can be a comma.
 */
fun formatLengthMeters(meters: Double?): String {
    if (meters == null) return "— m"
    return if (meters < 100) String.format("%.1f m", meters)
    else String.format("%.0f m", meters)
}
