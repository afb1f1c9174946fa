/*
 * Shows a recorded field survey on a map inside Compose. When the Google source is chosen and
 * hasGoogleMapsApiKey reports true, all rendering is handed to FieldSurveyGoogleMap; otherwise one
 * remembered osmdroid MapView with a my-location overlay is kept resumed while the composable is
 * on screen. Each change to points or smoothDisplay rebuilds the track overlays: the old shapes
 * and pins are removed, then an optional enclosure polygon, the path line and start/end pins are
 * added. A smoothing chip and a recenter button float above the map.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvanex.app.data.fieldsurvey.FieldSurveyMapSource
import com.evvanex.app.data.fieldsurvey.FieldSurveyPoint
import com.evvanex.app.data.fieldsurvey.ParcelIntersection
import com.evvanex.app.data.fieldsurvey.PathSmoothing
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import android.graphics.Color as AndroidColor

@Composable
fun FieldSurveyMap(
    points: List<FieldSurveyPoint>,
    smoothDisplay: Boolean,
    showSmoothControl: Boolean,
    onSmoothToggle: () -> Unit,
    modifier: Modifier = Modifier,
    mapSource: FieldSurveyMapSource = FieldSurveyMapSource.OSM,
    googleMapTypeName: String = "NORMAL",
    onGoogleMapTypeChange: (String) -> Unit = {},
    contentBottomPadding: Dp = 0.dp
) {
    val context = LocalContext.current

    // If the Google source is picked but no key is found, the OSM map below is shown instead. The
    // map type travels as a name string: it is parsed on the way in and turned back into a name on
    // change, so the caller only stores a string.
    if (mapSource == FieldSurveyMapSource.GOOGLE && hasGoogleMapsApiKey(context)) {
        FieldSurveyGoogleMap(
            points = points,
            smoothDisplay = smoothDisplay,
            showSmoothControl = showSmoothControl,
            onSmoothToggle = onSmoothToggle,
            parseGoogleMapType(googleMapTypeName),
            { onGoogleMapTypeChange(it.name) },
            contentBottomPadding = contentBottomPadding,
            modifier = modifier
        )
        // Returning here means the OSM MapView and overlay below are not created while the Google
        // branch is shown.
        return
    }

    // remember keeps one MapView across recompositions, and the AndroidView factory hands back
    // this same instance, so the overlays that redrawTrack edits are the ones on screen.
    val mapView = remember { createOsmMapView(context) }
    // Location tracking is switched on only if permission is already held when this first runs. A
    // later grant does not enable it, because a remember with no keys never runs again.
    val myLocationOverlay = remember {
        MyLocationNewOverlay(GpsMyLocationProvider(context), mapView).also {
            if (GeoLocationHelper.hasLocationPermission(context)) {
                it.enableMyLocation()
            }
        }
    }

    // Keyed on Unit, so this runs once each time the map enters composition. The contains check
    // keeps the location overlay from being added twice to the shared overlay list.
    DisposableEffect(Unit) {
        if (!mapView.overlays.contains(myLocationOverlay)) {
            mapView.overlays.add(myLocationOverlay)
        }
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onDetach()
        }
    }

    // The effect restarts whenever the points list or the smoothing flag changes, and each run
    // redraws the track from scratch.
    LaunchedEffect(points, smoothDisplay) {
        redrawTrack(mapView, context, points, smoothDisplay)
    }

    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize()
        )

        if (showSmoothControl) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .clickable(onClick = onSmoothToggle),
                shape = RoundedCornerShape(20.dp),
                color = if (smoothDisplay) AppColors.primary else Color.White,
                shadowElevation = 4.dp
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.AutoFixHigh,
                        contentDescription = null,
                        tint = if (smoothDisplay) Color.White else AppColors.primary
                    )
                    Text(
                        Localization.t("smoothed"),
                        modifier = Modifier.padding(start = 6.dp),
                        color = if (smoothDisplay) Color.White else AppColors.primary
                    )
                }
            }
        }

        // myLocation is null until the first fix arrives, and tapping then does nothing.
        IconButton(
            onClick = {
                myLocationOverlay.myLocation?.let { loc ->
                    mapView.controller.animateTo(loc)
                    mapView.controller.setZoom(17.5)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 10.dp)
                .background(Color.White, CircleShape)
        ) {
            Icon(Icons.Default.MyLocation, contentDescription = "My location")
        }
    }
}

/**
 * Starts on Mapnik tiles with pinch zoom and no zoom buttons, at zoom 16 centred on (22.0, 82.0)
 * until redrawTrack moves the camera.
 */
private fun createOsmMapView(context: android.content.Context): MapView {
    return MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        setTilesScaledToDpi(false)
        controller.setZoom(16.0)
        controller.setCenter(GeoPoint(22.0, 82.0))
    }
}

private fun redrawTrack(
    mapView: MapView,
    context: android.content.Context,
    points: List<FieldSurveyPoint>,
    smoothDisplay: Boolean
) {
    // Every Polyline and Polygon is removed, not only ones this file added. The my-location
    // overlay is neither type, so it survives.
    val overlays = mapView.overlays
    // Drop previously drawn track shapes and the start/end pins (ids prefixed "fs_").
    overlays.removeAll { o ->
        o is Polyline || o is Polygon ||
            (o is Marker && (o.id?.startsWith("fs_") == true))
    }

    // With no points the map is cleared and redrawn, but the camera is left where it is.
    if (points.isEmpty()) {
        mapView.invalidate()
        return
    }

    val raw = points.map { it.latitude to it.longitude }
    // Smoothing needs at least three points. Tolerance and Chaikin passes are chosen from the
    // point count, and any exception falls back to the raw path.
    val displayPath = if (smoothDisplay && raw.size >= 3) {
        runCatching {
            PathSmoothing.smoothPath(
                raw,
                simplifyToleranceMeters = PathSmoothing.displayTolerance(raw.size),
                chaikinIterations = PathSmoothing.displayChaikinIterations(raw.size)
            )
        }.getOrDefault(raw)
    } else {
        raw
    }

    // The resolved enclosure ring is tried first. If that is null, the smoothed loop ring is used
    // only when smoothing is on. Any exception leaves enclosure null, so no polygon is drawn.
    val enclosure = runCatching {
        ParcelIntersection.resolveSurveyEnclosureRing(points, preferSmoothed = smoothDisplay)
            ?: PathSmoothing.buildSmoothedLoopDisplay(raw)?.closedRing?.takeIf { smoothDisplay }
    }.getOrNull()

    // A polygon needs at least three vertices. Inserting it at index 0 puts it beneath the track
    // and pins, and fill alpha 102 of 255 gives about 40% opacity.
    if (enclosure != null && enclosure.size >= 3) {
        val polygon = Polygon().apply {
            setPoints(ArrayList(enclosure.map { GeoPoint(it.first, it.second) }))
            fillPaint.color = AndroidColor.argb(102, 198, 216, 74)
            outlinePaint.color = AndroidColor.parseColor("#E65100")
            outlinePaint.strokeWidth = 6f
        }
        mapView.overlays.add(0, polygon)
    }

    // The line follows displayPath, which may be smoothed, while the pins below use the raw first
    // and last points.
    val polyline = Polyline().apply {
        setPoints(displayPath.map { GeoPoint(it.first, it.second) })
        outlinePaint.strokeWidth = 10f
        outlinePaint.color = AndroidColor.parseColor("#E65100")
    }
    mapView.overlays.add(polyline)

    val start = points.first()
    val end = points.last()
    mapView.overlays.add(
        pinMarker(
            mapView, context, start.latitude, start.longitude,
            AndroidColor.parseColor("#2E7D32"), "fs_start"
        )
    )
    // With a single point, start and end coincide, so only the start pin is placed.
    if (points.size > 1) {
        mapView.overlays.add(
            pinMarker(
                mapView, context, end.latitude, end.longitude,
                AndroidColor.parseColor("#C62828"), "fs_end"
            )
        )
    }

    // Each redraw centres on the last point. Zoom is raised to 17 only when below 16: zoom 14
    // becomes 17, while zoom 18 is kept.
    mapView.controller.setCenter(GeoPoint(end.latitude, end.longitude))
    if (mapView.zoomLevelDouble < 16.0) {
        mapView.controller.setZoom(17.0)
    }
    mapView.invalidate()
}

/**
 * The id doubles as the title, and its "fs_" prefix is what redrawTrack's removal filter matches.
 * The bottom-centre anchor puts the pin tip on the coordinate.
 */
private fun pinMarker(
    mapView: MapView,
    context: android.content.Context,
    lat: Double,
    lon: Double,
    color: Int,
    id: String
): Marker = Marker(mapView).apply {
    this.id = id
    position = GeoPoint(lat, lon)
    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    title = id
    icon = BitmapDrawable(context.resources, createPinBitmap(color))
}

/**
 * Draws a 72×96 teardrop from the bottom tip at (36, 92) up to (36, 8) and back with mirrored
 * curves. A white dot of radius 11.52 is then drawn at (36, 30.72). A fresh bitmap is made for
 * each marker on every redraw.
 */
private fun createPinBitmap(color: Int): Bitmap {
    val w = 72
    val h = 96
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    val pin = Path().apply {
        moveTo(w / 2f, h - 4f)
        cubicTo(w * 0.1f, h * 0.55f, 4f, h * 0.35f, w / 2f, 8f)
        cubicTo(w - 4f, h * 0.35f, w * 0.9f, h * 0.55f, w / 2f, h - 4f)
        close()
    }
    canvas.drawPath(pin, paint)
    paint.color = AndroidColor.WHITE
    canvas.drawCircle(w / 2f, h * 0.32f, w * 0.16f, paint)
    return bmp
}
