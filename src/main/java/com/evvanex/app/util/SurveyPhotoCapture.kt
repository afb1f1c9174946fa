package com.evvanex.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Photos taken with the system camera app: the app makes the JPEG file, hands the camera its
 * FileProvider Uri (manifest authority, paths in res/xml/file_paths.xml) and the camera writes it.
 */
object SurveyPhotoCapture {
    private const val AUTHORITY = "com.evvanex.app.fileprovider"

    /** ACTION_IMAGE_CAPTURE into the given Uri; true when the camera reports a photo taken. */
    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri): Intent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, input)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
    }

    /** A new empty JPEG for a survey photo and its content Uri. */
    fun createImageFile(ctx: Context): Pair<File, Uri> = createIn(ctx, "survey_photos", "SURVEY_")

    /** A new empty JPEG for a field-survey photo and its content Uri. */
    fun createFieldSurveyImageFile(ctx: Context): Pair<File, Uri> = createIn(ctx, "field_survey_photos", "FIELD_")

    private fun createIn(ctx: Context, folder: String, prefix: String): Pair<File, Uri> {
        val dir = File(ctx.filesDir, folder).apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        val file = File.createTempFile("${prefix}${stamp}_", ".jpg", dir)
        return file to FileProvider.getUriForFile(ctx, AUTHORITY, file)
    }
}
