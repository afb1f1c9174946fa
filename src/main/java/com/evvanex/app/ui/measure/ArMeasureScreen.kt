package com.evvanex.app.ui.measure

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Measurement entry point. Switches between the ARCore scene, the GPS walk
 * and the camera measure.
 *
 * The starting mode is a runtime probe: AR when ARCore is supported,
 * otherwise GPS.
 */
@Composable
fun ArMeasureScreen(onBack: () -> Unit) {
    // Thin wrapper so callers keep the older entry name.
    MeasureEntryScreen(onBack = onBack)
}

@Composable
fun MeasureEntryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Probed once per composition entry; a later install of ARCore is not picked up until this
    // screen leaves and re-enters composition.
    var mode by remember {
        mutableStateOf(if (ArAvailability.isSupported(context)) MeasureMode.AR else MeasureMode.GPS)
    }

    // Each mode swaps the whole screen, so state held inside the previous screen is dropped on
    // every switch.
    when (mode) {
        MeasureMode.AR ->
            ArCoreMeasureScreen(
                onBack = onBack,
                onUseGps = { mode = MeasureMode.GPS },
            )
        // GPS is the fallback mode, and both other screens return here.
        MeasureMode.GPS ->
            GpsMeasureScreen(
                onBack = onBack,
                modeBadge = "GPS",
                onUseCamera = { mode = MeasureMode.CAMERA },
                // Only switches when AR would actually work -- never leads to a
                // dead-end trip into the AR scene.
                onUseAr = {
                    if (ArAvailability.isSupported(context)) {
                        // Rechecked on each tap, since support can change after the initial probe.
                        mode = MeasureMode.AR
                    }
                },
            )
        MeasureMode.CAMERA ->
            CameraMeasureScreen(onBack = { mode = MeasureMode.GPS })
    }
}
