/*
 * Shows a live back-camera preview on which the user taps two points, and reports the
 * straight-line distance between them in pixels, or in centimetres once calibrated against a
 * reference length. CameraMeasureScreen holds the tap points, the reference text and the
 * pixels-per-centimetre scale as Compose state. It hands the preview view to bindCamera and the
 * derived distances to drawMeasureOverlay, which paints the pins, ruler and badge. Calibration
 * must follow a completed A/B pair, because the scale is taken from that pair's pixel length;
 * resetting clears both the points and the scale.
 */
package com.evvanex.app.ui.measure

import android.Manifest
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.util.GeoLocationHelper
import com.evvanex.app.util.Localization.t
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.toFloatOrNull

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraMeasureScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Permission state starts from the current grant and is later overwritten by the launcher
    // result, so granting access recomposes the screen straight into the camera view.
    var hasCameraPermission by remember { mutableStateOf(GeoLocationHelper.hasCameraPermission(context)) }
    var pointA by remember { mutableStateOf<Offset?>(null) }
    var pointB by remember { mutableStateOf<Offset?>(null) }
    // Reference length as raw text. It stays a string so partial input such as "" or "12." can be
    // typed, and it is parsed only when Calibrate is pressed.
    var refCmInput by remember { mutableStateOf("10") }
    // Null until calibrated; while null the overlay falls back to pixel readouts.
    var calibratedPxPerCm by remember { mutableStateOf<Float?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasCameraPermission = it
    }

    // Recomputed only when a point changes. It is null until both points exist, for example
    // A=(100,100) and B=(400,500) give hypot(300,400)=500 px.
    val pixelDistance = remember(pointA, pointB) {
        val a = pointA
        val b = pointB
        if (a != null && b != null) hypot(b.x - a.x, b.y - a.y) else null
    }
    // Divides pixels by the scale, so 600 px at 40 px/cm gives 15 cm. The scale > 0 guard keeps a
    // zero or negative scale from producing Infinity or a negative length.
    val measuredCm = remember(pixelDistance, calibratedPxPerCm) {
        val px = pixelDistance
        val scale = calibratedPxPerCm
        if (px != null && scale != null && scale > 0f) px / scale else null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t("camera_measure")) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
                actions = { Text(t("online_source_osm")) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.primary, titleContentColor = androidx.compose.ui.graphics.Color.White, navigationIconContentColor = androidx.compose.ui.graphics.Color.White)
            )
        }
    ) { padding ->
        if (!hasCameraPermission) {
            Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(t("camera_permission_required"))
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) { Text(t("allow")) }
            }
            // Leaves the Scaffold content early, so neither the preview nor the overlay is
            // composed and no camera is bound until permission is granted.
            return@Scaffold
        }

        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        // COMPATIBLE mode renders through a TextureView, which lets the Compose
                        // Canvas layered on top draw over the preview like any other view.
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { previewView ->
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                    cameraProviderFuture.addListener({
                        // The listener runs on the main executor, so get() returns an
                        // already-completed provider instead of blocking.
                        val provider = cameraProviderFuture.get()
                        // The update lambda can run again on recomposition, so binding can repeat.
                        // bindCamera unbinds everything first, which keeps repeated calls from
                        // stacking use cases.
                        bindCamera(provider, lifecycleOwner, previewView)
                    }, ContextCompat.getMainExecutor(context))
                }
            )

            // The transparent Canvas sits above the preview and both receives taps and draws the
            // overlay, so tap positions and drawn points share one coordinate space.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(pointA, pointB) {
                        // First tap sets A, second sets B, a further tap starts a new pair
                        detectTapGestures { tap ->
                            if (pointA == null || pointB != null) {
                                pointA = tap
                                pointB = null
                            } else {
                                pointB = tap
                            }
                        }
                    }
            ) {
                // Receives already-derived values. The draw code only reads state and never
                // changes it.
                drawMeasureOverlay(
                    measuredCm = measuredCm,
                    pixelDistance = pixelDistance,
                    pointA = pointA,
                    pointB = pointB,
                )
            }

            Surface(modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp), shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp), color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.55f)) {
                Column {
                    Text(t("camera_measure"), color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
                    Text(t("camera_measure_help"), color = androidx.compose.ui.graphics.Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
                }
            }

            // The bottom panel is composed last, so it draws above the Canvas.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.78f))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only text that is empty or made of digits with at most one dot is accepted,
                    // for example "12.5" or "." but not "1.2.3" or "-4". Any other edit is dropped
                    // by leaving refCmInput unchanged.
                    OutlinedTextField(
                        value = refCmInput,
                        onValueChange = { text ->
                            if (text.isEmpty() || text.matches(Regex("^\\d*\\.?\\d*$"))) refCmInput = text
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text(t("reference_cm")) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = androidx.compose.ui.graphics.Color.White,
                            unfocusedTextColor = androidx.compose.ui.graphics.Color.White,
                            cursorColor = androidx.compose.ui.graphics.Color.White,
                            focusedBorderColor = androidx.compose.ui.graphics.Color.White,
                            unfocusedBorderColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f),
                            focusedLabelColor = androidx.compose.ui.graphics.Color.White,
                            unfocusedLabelColor = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f),
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // The scale is the current pair's pixel length over the entered centimetres,
                    // for example 400 px over "10" gives 40 px/cm. It does nothing when B is not
                    // set, or when the text does not parse or is not positive ("" or "." give
                    // null).
                    TextButton(onClick = {
                        val px = pixelDistance
                        val cm = refCmInput.toFloatOrNull()
                        if (px != null && cm != null && cm > 0f) calibratedPxPerCm = px / cm
                    }) { Text(t("calibrate")) }
                }
                // Clearing the scale along with the points means a new pair must be recalibrated
                // before centimetres show again.
                TextButton(onClick = { pointA = null; pointB = null; calibratedPxPerCm = null }) { Text(t("reset_points")) }
            }
        }
    }
}

/**
 * Attaches a preview use case for the default back camera to the given lifecycle, so the camera
 * opens and closes with that owner.
 */
private fun bindCamera(
    provider: ProcessCameraProvider,
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    previewView: PreviewView,
) {
    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
    try {
        // Removes earlier bindings on the process-wide provider before rebinding, so repeated
        // calls replace the preview instead of adding to it.
        provider.unbindAll()
        // If binding throws, for example when no back camera exists, the catch swallows the error
        // and the preview simply stays blank.
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
    } catch (_: Exception) {
        // ignore
    }
}

/**
 * Paints the crosshair, the tap pins and, once both points exist, a ruler line with ticks and a
 * distance badge. All sizes are raw pixels except the crosshair's vertical offset.
 */
private fun DrawScope.drawMeasureOverlay(
    measuredCm: Float?,
    pixelDistance: Float?,
    pointA: Offset?,
    pointB: Offset?,
) {
    val cx = size.width / 2f
    // The crosshair sits 40 dp above the exact centre, and each arm spans 28 px either side of it.
    val cy = size.height / 2f - 40.dp.toPx()
    drawLine(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.45f), androidx.compose.ui.geometry.Offset(cx - 28f, cy), androidx.compose.ui.geometry.Offset(cx + 28f, cy), 2f)
    drawLine(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.45f), androidx.compose.ui.geometry.Offset(cx, cy - 28f), androidx.compose.ui.geometry.Offset(cx, cy + 28f), 2f)

    // Pin A draws as soon as the first tap lands; pin B, the line and the labels need both points.
    if (pointA != null) {
        drawCircle(color = AppColors.pinStart, radius = 18f, center = pointA)
        drawCircle(color = androidx.compose.ui.graphics.Color.White, radius = 7f, center = pointA)
    }
    if (pointA != null && pointB != null) {
        drawCircle(color = AppColors.pinEnd, radius = 18f, center = pointB)
        drawCircle(color = androidx.compose.ui.graphics.Color.White, radius = 7f, center = pointB)
        // A wide yellow stroke drawn first under a thin white one gives the white line a yellow
        // outline.
        drawLine(
            color = androidx.compose.ui.graphics.Color(0xFFFFEB3B),
            start = pointA,
            end = pointB,
            strokeWidth = 7f,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = androidx.compose.ui.graphics.Color.White,
            start = pointA,
            end = pointB,
            strokeWidth = 3f,
            cap = StrokeCap.Round,
        )

        val dx = pointB.x - pointA.x
        val dy = pointB.y - pointA.y
        // Clamped to at least 1 so that tapping the same spot twice does not divide by zero when
        // normalising.
        val len = hypot(dx, dy).coerceAtLeast(1f)
        val ux = dx / len
        val uy = dy / len
        // (px, py) is the direction vector rotated 90 degrees, so the ticks stand perpendicular to
        // the line whatever its angle.
        val px = -uy
        val py = ux
        val ticks = 10
        // Eleven evenly spaced ticks (i = 0..10), with t running 0, 0.1, ... 1 from A to B.
        for (i in 0..ticks) {
            val t = i / ticks.toFloat()
            val x = pointA.x + dx * t
            val y = pointA.y + dy * t
            // Ticks at i = 0, 5 and 10 are longer: 16 px each side of the line instead of 9.
            val tickLen = if (i % 5 == 0) 16f else 9f
            drawLine(
                color = androidx.compose.ui.graphics.Color.White,
                start = androidx.compose.ui.geometry.Offset(x - px * tickLen, y - py * tickLen),
                end = androidx.compose.ui.geometry.Offset(x + px * tickLen, y + py * tickLen),
                strokeWidth = 2.5f,
            )
            // Only i = 5 satisfies this test, so the single label marks the midpoint.
            if (i % 5 == 0 && i > 0 && i < ticks) {
                // When calibrated the label is half the measured length, for example 20 cm gives
                // "10". Otherwise it prints i*10, which is "50".
                val labelValue = if (measuredCm != null) {
                    String.format("%.0f", (measuredCm * t))
                } else {
                    (i * 10).toString()
                }
                drawIntoCanvas { canvas ->
                    val paint = android.graphics.Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 28f
                        isAntiAlias = true
                        isFakeBoldText = true
                        setShadowLayer(4f, 0f, 1f, android.graphics.Color.BLACK)
                    }
                    // The label is offset 22 px along the perpendicular, clear of the 16 px long
                    // tick.
                    canvas.nativeCanvas.drawText(labelValue, x + px * 22f, y + py * 22f, paint)
                }
            }
        }

        // The format gives 15 cm as "15.0 cm · 0.15 m". Uncalibrated, a 500 px pair shows "500
        // px".
        val badgeText = if (measuredCm != null) {
            String.format("%.1f cm \u00b7 %.2f m", measuredCm, measuredCm / 100f)
        } else {
            "${pixelDistance?.roundToInt() ?: 0} px"
        }
        val badgePaint = android.graphics.Paint().apply {
            color = android.graphics.Color.BLACK
            textSize = 32f
            isAntiAlias = true
            isFakeBoldText = true
        }
        // The badge is textWidth + 32 px wide, with 16 px of padding on each side of the measured
        // text.
        val textWidth = badgePaint.measureText(badgeText)
        // Subtracting half the text width plus 16 centres the padded badge on the segment
        // midpoint. The value is then clamped to stay between 8 px from the left edge and 40 px
        // short of the right edge less the text width.
        val badgeX = ((pointA.x + pointB.x) / 2f - textWidth / 2f - 16f).coerceIn(8f, size.width - textWidth - 40f)
        // The badge is placed 56 px above the midpoint, but never higher than 12 px from the top.
        val badgeY = ((pointA.y + pointB.y) / 2f - 56f).coerceAtLeast(12f)
        drawRoundRect(
            color = androidx.compose.ui.graphics.Color.White,
            topLeft = androidx.compose.ui.geometry.Offset(badgeX, badgeY),
            size = androidx.compose.ui.geometry.Size(textWidth + 32f, 48f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(24f, 24f),
        )
        // A baseline 33 px below the top of the 48 px rectangle roughly centres the 32 px text
        // vertically.
        drawIntoCanvas { canvas -> canvas.nativeCanvas.drawText(badgeText, badgeX + 16f, badgeY + 33f, badgePaint) }
    }
}
