/*
 * Turns off followLatest, then animates the camera to a north-up, flat view with its current
 * target and zoom left as they are.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import androidx.compose.runtime.MutableState

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.compose.CameraPositionState

private suspend fun recenterCamera(
    cameraPositionState: CameraPositionState,
    followLatest: MutableState<Boolean>,
) {
    // The flag is cleared before the suspending animation starts, so it is already false while the
    // camera moves.
    followLatest.value = false
    // The target and zoom are read once, at call time, and reused in the new position.
    val current = cameraPositionState.position
    cameraPositionState.animate(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(current.target)
                .zoom(current.zoom)
                .bearing(0f)
                .tilt(0f)
                .build(),
        ),
    )
}
