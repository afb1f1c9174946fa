package com.evvanex.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes a photo's coordinates onto the JPEG itself, so they stay visible wherever it is shown. */
object PhotoWatermark {
    /**
     * Stamps "lat, lng" in the bottom-left corner and rewrites [jpg]. Without both coordinates, or
     * when the file does not decode as an image, the file is left as it is.
     */
    suspend fun stamp(appContext: Context, jpg: File, latitude: Double?, longitude: Double?) {
        if (latitude == null || longitude == null) return
        withContext(Dispatchers.IO) {
            val decoded = BitmapFactory.decodeFile(jpg.absolutePath) ?: return@withContext
            val bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true)
            decoded.recycle()
            val text = String.format(Locale.ROOT, "%.6f, %.6f", latitude, longitude)
            // Text height scales with the photo, about 1/30 of the shorter side.
            val size = (minOf(bitmap.width, bitmap.height) / 30f).coerceAtLeast(12f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = size
                setShadowLayer(size / 6f, 0f, 0f, Color.BLACK)
            }
            val margin = size / 2f
            Canvas(bitmap).drawText(text, margin, bitmap.height - margin, paint)
            jpg.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bitmap.recycle()
        }
    }
}
