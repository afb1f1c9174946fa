/*
 * Shows one khasra's point on an osmdroid MapView using OpenStreetMap tiles, with a marker and the
 * coordinates in a pill below it. The view is built once for each set of latitude, longitude and
 * khasra and is handed as it is to AndroidView. A DisposableEffect on that same instance resumes
 * the map when it enters the screen, and pauses and detaches it when it leaves or is replaced. The
 * top bar shows the khasra under a fixed title, and its back button calls onBack.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvanex.app.ui.theme.AppShapes
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The khasra's point on an OpenStreetMap map (osmdroid: the app has no Google Maps key), with its
 * coordinates below it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurveyKhasraMapScreen(
    khasra: String,
    latitude: Double,
    longitude: Double,
    onBack: () -> Unit,
    surveyId: Int?,
) {
    // The map view needs an Android Context, which comes from the composition.
    val context = LocalContext.current
    // A change in the point or the khasra builds a new view; surveyId is not a key.
    val mapView = remember(latitude, longitude, khasra) {
        MapView(context).apply {
            // MAPNIK is osmdroid's standard OpenStreetMap tile source.
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            // The zoom buttons are hidden because pinch zoom is enabled on the line above.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // At zoom 17 the view covers roughly a neighbourhood, close enough to see the plot
            // around the point.
            controller.setZoom(17.0)
            controller.setCenter(GeoPoint(latitude, longitude))
            // Adds the single marker, placed at the same point the map is centred on.
            overlays.add(
                Marker(this).apply {
                    position = GeoPoint(latitude, longitude)
                    // The pin's tip sits on the point.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    title = khasra
                    // Without a survey id the marker has no snippet line.
                    snippet = surveyId?.let { "${Localization.t("survey_code_label")} $it" }
                }
            )
        }
    }
    // Keyed on the view itself, so a rebuilt view gets its own resume, and the old one is paused
    // and detached.
    DisposableEffect(mapView) {
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onDetach()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(Localization.t("khasra_location"))
                        Text(khasra, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Localization.t("back"))
                    }
                },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The factory returns the remembered view instead of creating one, so the lifecycle
            // effect above controls the same instance that is drawn.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
            // Drawn after the map inside the Box, so the pill sits on top of it at the bottom
            // centre.
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).padding(AppSpacing.lg),
                shape = AppShapes.pill,
                shadowElevation = 4.dp
            ) {
                // Six decimals, as on the details page, so both screens show the same coordinate
                // text.
                Text(
                    Localization.t("khasra_map_coords", "%.6f".format(latitude), "%.6f".format(longitude)),
                    modifier = Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm)
                )
            }
        }
    }
}
