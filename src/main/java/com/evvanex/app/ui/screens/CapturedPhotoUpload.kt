/*
 * Finishes a camera capture: waits for an optional location, stamps the image file with it, builds
 * a single SurveyPhoto with a fresh random local id and uploads it. It then reports the outcome
 * through the capturing and uploadError states and removes the local file.
 */
package com.evvanex.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.domain.repository.SurveyRepository
import com.evvanex.app.util.GeoPoint
import com.evvanex.app.util.Localization
import com.evvanex.app.util.PhotoWatermark
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Deferred

internal suspend fun uploadCapturedPhoto(
    locJob: Deferred<GeoPoint?>?,
    context: Context,
    pending: Pair<File, Uri>,
    surveyRepository: SurveyRepository,
    surveyId: Int,
    onPhotosChanged: () -> Unit,
    capturing: MutableState<Boolean>,
    uploadError: MutableState<String?>,
) {
    // With no location job, or a job that yields null, both coordinates stay null in the stamp
    // call and in the photo.
    val geo = locJob?.await()
    PhotoWatermark.stamp(context, pending.first, geo?.latitude, geo?.longitude)
    // fileSize is read after stamp has run on the file.
    val photo = SurveyPhoto(
        localId = UUID.randomUUID().toString(),
        uri = pending.second.toString(),
        absolutePath = pending.first.absolutePath,
        filename = pending.first.name,
        latitude = geo?.latitude,
        longitude = geo?.longitude,
        fileSize = pending.first.length(),
    )
    val result = surveyRepository.uploadPhotos(surveyId, listOf(photo))
    // Cleared on both results, before the error state is set.
    capturing.value = false
    if (result.isSuccess) {
        uploadError.value = null
        onPhotosChanged()
    } else {
        uploadError.value = result.exceptionOrNull()?.message ?: Localization.t("error_generic")
    }
    // Reached on both results, after uploadPhotos has returned.
    pending.first.delete()
}
