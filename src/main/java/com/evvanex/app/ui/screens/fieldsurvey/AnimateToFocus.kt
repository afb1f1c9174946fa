/*
 * Suspends while the map camera animates to focus at a fixed zoom of 17.5, keeping the current
 * bearing and tilt.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

private suspend fun animateToFocus(
    cameraPositionState: CameraPositionState,
    focus: LatLng,
) {
    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(focus, 17.5f),
    )
}
