package com.evvanex.app.ui.measure

import android.Manifest
import android.app.Activity
import android.graphics.Paint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.ARScene
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * AR "Measure" screen — tap twice on a detected ARCore plane to place points A and B;
 * the screen shows the real-world distance between them (meters).
 *
 * The points are anchored in the ARCore world, so their screen positions are re-projected
 * on every camera frame while the device moves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArCoreMeasureScreen(onBack: () -> Unit, onUseGps: () -> Unit = {}) {
    val context = LocalContext.current
    val activity = context as? Activity
    var hasCameraPermission by remember { mutableStateOf(GeoLocationHelper.hasCameraPermission(context)) }
    var installRequested by remember { mutableStateOf(false) }

    // Screen space mapping (for drawing the overlay).
    var latestFrame by remember { mutableStateOf<Frame?>(null) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }

    // Two world-tracked anchor points.
    var pointA by remember { mutableStateOf<WorldPoint?>(null) }
    var pointB by remember { mutableStateOf<WorldPoint?>(null) }

    // Cached screen positions of the points (updated every camera frame).
    var screenA by remember { mutableStateOf<Offset?>(null) }
    var screenB by remember { mutableStateOf<Offset?>(null) }

    var statusHint by remember { mutableStateOf(Localization.t("ar_scan_surface")) }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCameraPermission = granted
        }

    // installRequested keeps the install request to a single attempt for this composition, even if
    // the effect restarts with a new activity.
    DisposableEffect(activity) {
        if (activity != null && !installRequested) {
            installRequested = true
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            try {
                ArCoreApk.getInstance().requestInstall(activity, true)
            } catch (e: Throwable) {
                // Best-effort install request; failures are ignored.
            }
        }
        // Anchors are detached on leaving so the session stops tracking them; the points are
        // cleared so a stale anchor is never reused.
        onDispose {
            pointA?.detach()
            pointB?.detach()
            pointA = null
            pointB = null
        }
    }

    // Distance between the two points; recomputed when either point changes.
    val distanceMeters = remember(pointA, pointB) {
        val a = pointA
        val b = pointB
        if (a == null || b == null) null else a.distanceTo(b)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Localization.t("measure_ar_title")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Localization.t("back"))
                    }
                },
                actions = {
                    TextButton(onClick = onUseGps) {
                        Text(Localization.t("use_gps"), color = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppColors.primary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        if (!hasCameraPermission) {
            Column(Modifier.fillMaxSize().padding(padding).padding(24.dp)) {
                Text(Localization.t("camera_permission_required"), color = Color.White)
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text(Localization.t("grant_permission"))
                }
            }
            // Without camera permission the AR scene is never created, so no session starts.
            return@Scaffold
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onSizeChanged { viewSize = it },
        ) {
            ARScene(
                modifier = Modifier.fillMaxSize(),
                sessionConfiguration = { _, config ->
                    config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                    config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                    config.lightEstimationMode = Config.LightEstimationMode.DISABLED
                },
                onSessionUpdated = { _, frame ->
                    latestFrame = frame
                    if (frame.camera.trackingState != TrackingState.TRACKING) {
                        statusHint = Localization.t("ar_move_phone")
                    } else if (pointA == null) {
                        // Only planes updated in this frame are checked, so once a plane has shown
                        // the tap hint stays on frames where no plane changed.
                        val anyPlane = frame.getUpdatedTrackables(Plane::class.java)
                            .any { it.trackingState == TrackingState.TRACKING }
                        if (anyPlane) {
                            statusHint = Localization.t("ar_tap_point_a")
                        } else if (statusHint != Localization.t("ar_tap_point_a")) {
                            statusHint = Localization.t("ar_scan_surface")
                        }
                    } else if (pointB == null) {
                        statusHint = Localization.t("ar_tap_point_b")
                    } else {
                        statusHint = Localization.t("ar_auto_calibrated")
                    }
                    // Keep screen positions in sync with the current camera matrices.
                    if (viewSize.width > 0 && viewSize.height > 0) {
                        // A null projection leaves the previous screen position in place instead
                        // of clearing it.
                        pointA?.let { point -> projectToScreen(frame, point.pose, viewSize)?.let { screenA = it } }
                        pointB?.let { point -> projectToScreen(frame, point.pose, viewSize)?.let { screenB = it } }
                    }
                },
            )

            // Tap layer (tap → place points); the ruler overlay is drawn inside it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures { tap ->
                            val frame = latestFrame ?: return@detectTapGestures
                            // Hit tests against a frame that is not tracking give no usable plane
                            // hits, so taps are ignored until tracking resumes.
                            if (frame.camera.trackingState != TrackingState.TRACKING) return@detectTapGestures
                            // Once both points are placed further taps do nothing until Clear
                            // resets them.
                            when {
                                pointA == null -> {
                                    val hit = pickPlaneHit(frame, tap.x, tap.y)
                                    if (hit != null) {
                                        // The anchor keeps the point fixed in the world as
                                        // tracking refines; screenA is set to the tap so the
                                        // marker shows before the next frame re-projects it.
                                        pointA = WorldPoint.fromHit(hit)
                                        screenA = tap
                                    }
                                }
                                pointB == null -> {
                                    val hit = pickPlaneHit(frame, tap.x, tap.y)
                                    if (hit != null) {
                                        pointB = WorldPoint.fromHit(hit)
                                        screenB = tap
                                    }
                                }
                            }
                        }
                    },
            ) {
                // Ruler overlay.
                RulerOverlay(
                    screenA = screenA,
                    screenB = screenB,
                    distanceMeters = distanceMeters,
                )
            }

            // Status + readout panel.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(16.dp),
            ) {
                Text(statusHint, color = Color.White, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                val readout = distanceMeters?.let { "%.2f m".format(it) } ?: Localization.t("ar_waiting_points")
                Text(readout, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    Localization.t("ar_auto_calibrate_hint"),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Anchors are detached before being dropped, and the cached screen positions
                    // are cleared so no marker lingers.
                    TextButton(onClick = {
                        pointA?.detach(); pointB?.detach(); pointA = null; pointB = null
                        screenA = null; screenB = null
                    }) { Text(Localization.t("clear")) }
                    TextButton(onClick = onUseGps) { Text(Localization.t("use_gps_instead")) }
                }
            }
        }
    }
}

/** Draw a straight measurement line with tick marks + a cm-precision label near point B. */
@Composable
private fun RulerOverlay(
    screenA: Offset?,
    screenB: Offset?,
    distanceMeters: Float?,
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Point A is drawn alone while B is pending; the line and labels need both points and the
        // distance.
        val a = screenA ?: return@Canvas
        drawCircle(color = AppColors.pinStart, radius = 14f, center = a)
        val b = screenB ?: return@Canvas
        val dist = distanceMeters ?: return@Canvas
        drawCircle(color = AppColors.pinEnd, radius = 14f, center = b)

        // Main line.
        drawLine(
            color = Color.White,
            start = a,
            end = b,
            strokeWidth = 5f,
            cap = StrokeCap.Round,
        )

        // Tick marks every 10% to form a "ruler".
        val dx = b.x - a.x
        val dy = b.y - a.y
        // Clamped to at least 1 px so two coincident taps do not divide by zero when computing the
        // unit direction.
        val len = hypot(dx, dy).coerceAtLeast(1f)
        val ux = dx / len
        val uy = dy / len
        // (px, py) is the direction vector rotated by 90 degrees, so ticks stand perpendicular to
        // the line.
        val px = -uy
        val py = ux
        val ticks = 10
        // Eleven ticks from 0 to 10 inclusive; even indices are major, giving majors at both ends
        // and every 20%.
        for (i in 0..ticks) {
            val t = i / ticks.toFloat()
            val cx = a.x + dx * t
            val cy = a.y + dy * t
            val isMajor = i % 2 == 0
            val half = if (isMajor) 14f else 8f
            drawLine(
                color = Color.White,
                start = Offset(cx - px * half, cy - py * half),
                end = Offset(cx + px * half, cy + py * half),
                strokeWidth = if (isMajor) 3f else 2f,
            )
            // Label the inner major ticks (centimeters for short distances, else meters).
            if (isMajor && i in 1 until ticks) {
                val meters = dist * t
                // Under 3 m the labels are whole centimeters, e.g. 1.5 m at t = 0.4 gives 60; from
                // 3 m on they are meters with one decimal.
                val label = if (dist < 3f) (100 * meters).roundToInt().toString() else "%.1f".format(meters)
                drawContext.canvas.nativeCanvas.drawText(
                    label,
                    cx + px * 18f,
                    cy + py * 18f,
                    Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 26f
                        isAntiAlias = true
                        isFakeBoldText = true
                    },
                )
            }
        }

        // Endpoint distance badge.
        val badge = "%.2f m".format(dist)
        val textPaint = Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 34f
            isAntiAlias = true
            isFakeBoldText = true
        }
        val tw = textPaint.measureText(badge)
        val bx = b.x + 18f
        val byTop = b.y - 48f
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(bx.coerceAtMost(size.width - tw - 44f), byTop.coerceAtLeast(8f)),
            size = Size(tw + 36f, 50f),
            cornerRadius = CornerRadius(25f, 25f),
        )
        drawContext.canvas.nativeCanvas.drawText(
            badge,
            bx.coerceAtMost(size.width - tw - 44f) + 18f,
            byTop.coerceAtLeast(8f) + 34f,
            textPaint,
        )
    }
}

/**
 * Hit-tests the current frame at (x, y), preferring a tracked plane hit inside the plane's
 * polygon and falling back to any plane hit.
 */
private fun pickPlaneHit(frame: Frame, x: Float, y: Float): HitResult? {
    val hits = frame.hitTest(x, y)
    // Prefers a hit on a tracking plane whose polygon contains the hit pose; if none exists, falls
    // back to the first hit on a tracking plane outside its polygon. Returns null when no hit lies
    // on a tracking plane, since an anchor can't be made on a paused or stopped one.
    return hits.firstOrNull { hit ->
        when (val trackable = hit.trackable) {
            is Plane -> trackable.trackingState == TrackingState.TRACKING && trackable.isPoseInPolygon(hit.hitPose)
            else -> false
        }
    } ?: hits.firstOrNull { (it.trackable as? Plane)?.trackingState == TrackingState.TRACKING }
}

/** Project a world-tracked pose to screen px via the current frame's camera matrices. */
private fun projectToScreen(frame: Frame, pose: Pose, viewSize: IntSize): Offset? = runCatching {
    // Matrices are allocated per call; this runs once per point on every camera frame.
    val viewMtx = FloatArray(16)
    val projMtx = FloatArray(16)
    frame.camera.getViewMatrix(viewMtx, 0)
    frame.camera.getProjectionMatrix(projMtx, 0, Z_NEAR, Z_FAR)

    val world = floatArrayOf(pose.tx(), pose.ty(), pose.tz(), 1f)
    // clip = projection * (view * world)
    val view = multiplyMv(viewMtx, world)
    val clip = multiplyMv(projMtx, view)
    // A zero w means the point is at the camera plane and a negative one that it is behind the
    // camera, where the division mirrors it on screen, so either is treated as not projectable
    // and the last cached screen position is kept.
    if (clip[3] <= 0f) return null
    val ndcX = clip[0] / clip[3]
    val ndcY = clip[1] / clip[3]
    // The 1.2 margin keeps points slightly off screen projectable so the line still reaches toward
    // them; points further out return null and keep their previous screen position rather than
    // jumping.
    if (ndcX !in -1.2f..1.2f || ndcY !in -1.2f..1.2f) return null
    // NDC runs -1..1 with y up, while screen y grows downward, hence the flip. Example: ndcX 0.5
    // on a 1000 px wide view gives (1.5 * 0.5) * 1000 = 750 px.
    Offset((ndcX + 1f) * 0.5f * viewSize.width, (1f - ndcY) * 0.5f * viewSize.height)
}.getOrNull()

/** Multiplies a column-major 4x4 matrix by a 4-component vector. */
private fun multiplyMv(m: FloatArray, v: FloatArray): FloatArray = floatArrayOf(
    m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3],
    m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3],
    m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3],
    m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3],
)

/**
 * Near and far clip distances in meters for the projection matrix; points closer than Z_NEAR or
 * beyond Z_FAR fall outside the clip range.
 */
private const val Z_NEAR = 0.1f
private const val Z_FAR = 100f
