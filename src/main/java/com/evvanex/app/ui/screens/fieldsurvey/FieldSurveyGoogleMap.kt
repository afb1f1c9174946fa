/*
 * Draws a recorded survey track on a Google map in Compose: an enclosure polygon, the path as a
 * polyline, start and end markers, and overlay buttons, or only a text message when the manifest
 * has no Maps API key. The points become a raw latitude/longitude path, a display path that may be
 * smoothed, and an optional closed ring, each remembered against its inputs. The caller owns the
 * map type, gets the next type through onMapTypeChange and must pass it back in. Camera, follow
 * mode and the hint flag are local state; while follow mode is on, the camera re-centers on the
 * latest point.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evvanex.app.data.fieldsurvey.FieldSurveyPoint
import com.evvanex.app.data.fieldsurvey.ParcelIntersection
import com.evvanex.app.data.fieldsurvey.PathSmoothing
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polygon
import com.google.maps.android.compose.Polyline
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Looks up the Maps API key in the app's manifest meta-data; a failed package manager lookup, a
 * null metaData bundle, or a missing or blank key all give false.
 */
fun hasGoogleMapsApiKey(context: Context): Boolean = runCatching {
    val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    val key = ai.metaData?.getString("com.google.android.geo.API_KEY")
    !key.isNullOrBlank()
}.getOrElse { false }

/**
 * Matches case-insensitively under Locale.ROOT, so "satellite" gives SATELLITE whatever the device
 * locale; any unrecognized name falls back to NORMAL.
 */
fun parseGoogleMapType(name: String): MapType =
    when (name.uppercase(Locale.ROOT)) {
        "SATELLITE" -> MapType.SATELLITE
        "HYBRID" -> MapType.HYBRID
        "TERRAIN" -> MapType.TERRAIN
        else -> MapType.NORMAL
    }

/**
 * Cycles NORMAL, SATELLITE, HYBRID, TERRAIN and back to NORMAL; any other type, such as NONE,
 * rejoins the cycle at NORMAL.
 */
fun nextGoogleMapType(current: MapType): MapType =
    when (current) {
        MapType.NORMAL -> MapType.SATELLITE
        MapType.SATELLITE -> MapType.HYBRID
        MapType.HYBRID -> MapType.TERRAIN
        MapType.TERRAIN -> MapType.NORMAL
        else -> MapType.NORMAL
    }

/**
 * NORMAL and any type not listed share the default label.
 */
fun mapTypeLabel(type: MapType): String =
    when (type) {
        MapType.SATELLITE -> Localization.t("map_type_satellite")
        MapType.HYBRID -> Localization.t("map_type_hybrid")
        MapType.TERRAIN -> Localization.t("map_type_terrain")
        else -> Localization.t("map_type_default")
    }

/**
 * Points are expected in recording order: the first gets the Start marker and the last sets the
 * camera center and the End marker; contentBottomPadding lifts the right-hand button column above
 * anything the caller draws over the bottom of the map.
 */
@Composable
fun FieldSurveyGoogleMap(
    points: List<FieldSurveyPoint>,
    smoothDisplay: Boolean,
    showSmoothControl: Boolean,
    onSmoothToggle: () -> Unit,
    mapType: MapType = MapType.NORMAL,
    onMapTypeChange: (MapType) -> Unit = {},
    contentBottomPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with no keys, so the package manager is queried once and not on every
    // recomposition.
    val hasKey = remember { hasGoogleMapsApiKey(context) }

    if (!hasKey) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                Localization.t("maps_key_missing"),
                modifier = Modifier.padding(24.dp),
                color = Color.DarkGray,
            )
        }
        // Returning here means none of the map state below is created when the key is absent.
        return
    }

    val indiaCenter = LatLng(22.0, 82.0)
    // With no points yet the camera starts at indiaCenter; otherwise it starts at the latest
    // point.
    val center = points.lastOrNull()?.let { LatLng(it.latitude, it.longitude) } ?: indiaCenter
    // The Saver keeps the camera across configuration changes, so the initial zoom-16 position
    // applies only on first creation; later centering comes from the LaunchedEffect below.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState().apply {
            position = CameraPosition.fromLatLngZoom(center, 16f)
        }
    }
    // Plain remember, so follow mode and the hint reset to their defaults after a configuration
    // change even though the camera position is restored.
    val followLatestPoint = remember { mutableStateOf(true) }
    val showMapTypeHint = remember { mutableStateOf(false) }
    val mapHasLocationPermission = remember { GeoLocationHelper.hasLocationPermission(context) }
    // Reading the bearing here makes this composable recompose as the camera rotates; for example
    // 1.5° or 359° leaves the button hidden, while 3° or 90° shows it.
    val cameraBearing = cameraPositionState.position.bearing
    // The north button only appears once the map is rotated noticeably.
    val showCompass = cameraBearing > 2f && cameraBearing < 358f

    val rawPath = remember(points) {
        points.map { it.latitude to it.longitude }
    }
    // Smoothing runs only when enabled and there are at least 3 points; the tolerance and the
    // Chaikin iteration count both scale with the point count, and any exception falls back to the
    // raw path.
    val displayPath = remember(rawPath, smoothDisplay) {
        when {
            !smoothDisplay -> rawPath
            rawPath.size < 3 -> rawPath
            else -> runCatching {
                PathSmoothing.smoothPath(
                    rawPath,
                    PathSmoothing.displayTolerance(rawPath.size),
                    PathSmoothing.displayChaikinIterations(rawPath.size),
                )
            }.getOrDefault(rawPath)
        }
    }
    // Prefers the ring from ParcelIntersection; when that is null, the smoothed loop's ring is
    // used only if smoothDisplay is on, because takeIf drops it otherwise. Any exception yields
    // null, and then no polygon is drawn.
    val closedLoop = remember(points, smoothDisplay) {
        runCatching {
            ParcelIntersection.resolveSurveyEnclosureRing(points, smoothDisplay)
                ?: PathSmoothing.buildSmoothedLoopDisplay(rawPath)?.closedRing?.takeIf { smoothDisplay }
        }.getOrNull()
    }

    // Re-runs when center, the follow flag or the point count changes, and a restart cancels an
    // animation still running. The zoom floor keeps a closer view: zoom 12 is raised to 16, while
    // 18 stays 18. With no points the guard skips the animation.
    LaunchedEffect(center, followLatestPoint.value, points.size) {
        if (followLatestPoint.value && points.isNotEmpty()) {
            cameraPositionState.animate(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(center, cameraPositionState.position.zoom.coerceAtLeast(16f)),
                ),
            )
        }
    }

    // Hides the hint after 1400 ms. Tapping again while it shows writes true over true, which is
    // not a state change, so the timer is not restarted.
    LaunchedEffect(showMapTypeHint.value) {
        if (showMapTypeHint.value) {
            delay(1400)
            showMapTypeHint.value = false
        }
    }

    // Stacks the map under the overlays; each overlay places itself with align.
    androidx.compose.foundation.layout.Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The built-in location button and zoom controls are off because the custom buttons below
    // replace them. Only a tap on the map, not a drag, turns follow mode off.
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = MapProperties(
            isMyLocationEnabled = mapHasLocationPermission,
            mapType = mapType,
        ),
        uiSettings = MapUiSettings(
            myLocationButtonEnabled = false,
            compassEnabled = true,
            zoomControlsEnabled = false,
            mapToolbarEnabled = false,
            indoorLevelPickerEnabled = true,
            rotationGesturesEnabled = true,
        ),
        onMapClick = { followLatestPoint.value = false },
    ) {
        // A polygon needs at least 3 vertices, so shorter rings are skipped.
        closedLoop?.let { ring ->
            if (ring.size >= 3) {
                Polygon(
                    points = ring.map { LatLng(it.first, it.second) },
                    fillColor = AppColors.enclosureFill,
                    strokeColor = AppColors.pathStroke,
                    strokeWidth = 5f,
                )
            }
        }
        // A polyline needs at least two points.
        if (displayPath.size >= 2) {
            Polyline(
                points = displayPath.map { LatLng(it.first, it.second) },
                color = AppColors.pathStroke,
                width = 10f,
            )
        }
        points.firstOrNull()?.let { start ->
            Marker(
                state = MarkerState(LatLng(start.latitude, start.longitude)),
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
                title = "Start",
            )
        }
        // The End marker appears only with more than one point, so a single point is not covered
        // by two markers at the same spot.
        if (points.size > 1) {
            points.lastOrNull()?.let { end ->
                Marker(
                    state = MarkerState(LatLng(end.latitude, end.longitude)),
                    icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                    title = "End",
                )
            }
        }
    }

    // The chip's colors swap when smoothing is on: primary background with white content, instead
    // of white background with primary content.
    if (showSmoothControl) {
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 12.dp)
                .clickable(onClick = onSmoothToggle),
            shape = RoundedCornerShape(20.dp),
            color = if (smoothDisplay) AppColors.primary else Color.White,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    Icons.Default.AutoFixHigh,
                    contentDescription = null,
                    tint = if (smoothDisplay) Color.White else AppColors.primary,
                )
                Text(
                    Localization.t("smoothed"),
                    modifier = Modifier.padding(start = 6.dp),
                    color = if (smoothDisplay) Color.White else AppColors.primary,
                )
            }
        }
    }

    // Sits at the right edge, vertically centered, with contentBottomPadding plus 8 dp below it.
    Column(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(end = 10.dp, bottom = contentBottomPadding + 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.End,
    ) {
        AnimatedVisibility(visible = showMapTypeHint.value) {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color.Black.copy(alpha = 0.72f),
                shadowElevation = 2.dp,
            ) {
                Text(
                    mapTypeLabel(mapType),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                )
            }
        }
        // Only reports the next type; the map changes when the caller passes it back as mapType,
        // and the hint then shows that new type's label.
        MapFab(
            icon = Icons.Default.Layers,
            contentDescription = Localization.t("map_type"),
            onClick = {
                onMapTypeChange(nextGoogleMapType(mapType))
                showMapTypeHint.value = true
            },
        )
        AnimatedVisibility(visible = showCompass) {
            MapFab(
                icon = Icons.Default.Explore,
                contentDescription = Localization.t("map_compass_north"),
                onClick = {
                    scope.launch {
                        // Copying the current position through the Builder keeps target, zoom and
                        // tilt, and resets only the bearing to north.
                        cameraPositionState.animate(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder(cameraPositionState.position).bearing(0f).build(),
                            ),
                        )
                    }
                },
            )
        }
        // Animates right away because, if follow mode was already on, setting the flag changes
        // nothing and the LaunchedEffect does not run again.
        MapFab(
            icon = Icons.Default.MyLocation,
            contentDescription = Localization.t("my_location"),
            onClick = {
                followLatestPoint.value = true
                scope.launch {
                    cameraPositionState.animate(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(center, cameraPositionState.position.zoom.coerceAtLeast(16f)),
                        ),
                    )
                }
            },
        )
    }
    }
}

/**
 * A 44 dp white circular button with a 22 dp icon tinted in the primary color, used for each of
 * the map's overlay actions.
 */
@Composable
private fun MapFab(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .size(44.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = Color.White,
        shadowElevation = 4.dp,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(22.dp),
                tint = AppColors.primary,
            )
        }
    }
}
