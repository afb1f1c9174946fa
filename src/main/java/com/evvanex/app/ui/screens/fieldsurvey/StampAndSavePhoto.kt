/*
 * Finishes a captured photo. It waits for the optional location, passes the coordinates with the
 * JPEG to PhotoWatermark.stamp, records the file path and location against survey id, then clears
 * the capturing flag. A null locJob or a null result gives null latitude, longitude and accuracy.
 */
package com.evvanex.app.ui.screens.fieldsurvey

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.evvanex.app.data.fieldsurvey.FieldSurveyRepository
import com.evvanex.app.util.GeoPoint
import com.evvanex.app.util.PhotoWatermark

import java.io.File

import kotlinx.coroutines.Deferred

internal suspend fun stampAndSavePhoto(
    locJob: Deferred<GeoPoint?>?,
    context: Context,
    pending: Pair<File, Uri>,
    repo: FieldSurveyRepository,
    id: Long,
    capturing: MutableState<Boolean>,
) {
    val loc = locJob?.await()
    PhotoWatermark.stamp(
        appContext = context,
        jpg = pending.first,
        latitude = loc?.latitude,
        longitude = loc?.longitude,
    )
    repo.addPhoto(
        surveyId = id,
        localPath = pending.first.absolutePath,
        latitude = loc?.latitude,
        longitude = loc?.longitude,
        accuracy = loc?.accuracy,
    )
    // The flag is reset only after both stamping and saving return; if either throws, it stays
    // true.
    capturing.value = false
}
