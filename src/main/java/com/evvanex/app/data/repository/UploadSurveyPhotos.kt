/*
 * Uploads a survey's local photos in two phases. It asks the backend for one presigned URL per
 * pending photo, PUTs each file's bytes directly to its URL, then sends all storage locations and
 * photo details to the backend in one metadata call. URL entries are paired with photos by
 * position. A photo that fails at any step is skipped, and the call fails only if no photo
 * uploads, a backend request fails, or an exception is thrown.
 */
package com.evvanex.app.data.repository

import com.evvanex.app.domain.model.SurveyPhoto
import com.evvanex.app.network.ApiClient
import java.io.File
import java.net.URI

/** Uploads pending photos via presigned URLs and registers metadata with the backend. */
internal suspend fun uploadSurveyPhotos(
    photos: List<SurveyPhoto>,
    surveyId: Int,
): Result<Unit> {
    return try {
        // Only photos not yet on the server and with a file path are sent; if none are left, the
        // function succeeds without any network call.
        val pending = photos.filter { !it.isRemote && it.absolutePath.isNotBlank() }
        if (pending.isEmpty()) return Result.success(Unit)

        val fileNames = pending.map { it.filename }
        val presignedResponse = ApiClient.api.getPresignedUrls(
            mapOf(
                "survey_id" to surveyId,
                "file_names" to fileNames,
            ),
        )
        if (!presignedResponse.isSuccessful) {
            return Result.failure(
                Exception(
                    ApiClient.readErrorMessage(presignedResponse.errorBody()?.string())
                        ?: "Could not get upload URLs (${presignedResponse.code()})",
                ),
            )
        }

        val body = presignedResponse.body()
        val data = body?.get("data")
        // The URLs may come as a list under data, as presigned_urls or urls inside a data map, or
        // as one map holding presigned_url, which becomes a one-element list; any other shape
        // gives an empty list.
        val urls = when {
            data is Map<*, *> -> {
                (data["presigned_urls"] as? List<*>)
                    ?: (data["urls"] as? List<*>)
                    ?: if (data["presigned_url"] != null) listOf(data) else emptyList()
            }
            data is List<*> -> data
            else -> emptyList<Any?>()
        }

        // Extra entries are ignored, but fewer than the pending count would leave photos unpaired,
        // so the upload stops before any PUT.
        if (urls.size < pending.size) {
            return Result.failure(Exception("Received fewer upload URLs than photos"))
        }

        val uploadedPhotos = mutableListOf<Map<String, Any?>>()
        var lastError: String? = null

        pending.forEachIndexed { index, photo ->
            val urlEntry = urls[index]
            // An entry can be a bare URL string or a map; only a map can carry s3_key and
            // content_type, and the content type defaults to image/jpeg when missing or blank.
            val presignedUrl = when (urlEntry) {
                is String -> urlEntry
                is Map<*, *> ->
                    (urlEntry["presigned_url"] ?: urlEntry["url"])?.toString()
                else -> null
            }
            val s3Key = when (urlEntry) {
                is Map<*, *> -> urlEntry["s3_key"]?.toString()
                else -> null
            }
            val contentType = when (urlEntry) {
                is Map<*, *> -> urlEntry["content_type"]?.toString()?.takeIf { it.isNotBlank() } ?: "image/jpeg"
                else -> "image/jpeg"
            }

            // Returning from the lambda skips only this photo; lastError is overwritten each time,
            // so only the last failure's message survives.
            if (presignedUrl.isNullOrBlank()) {
                lastError = "Missing presigned URL for ${photo.filename}"
                return@forEachIndexed
            }

            val file = File(photo.absolutePath)
            val bytes = file.takeIf { it.exists() }?.readBytes()
                ?: run {
                    lastError = "Photo file not found on device"
                    return@forEachIndexed
                }

            val putCode = ApiClient.putFileDirectly(
                presignedUrl,
                bytes,
                contentType,
            )
            // Any status other than 200, 201 or 204 counts as a failed upload.
            if (putCode !in listOf(200, 201, 204)) {
                lastError = "S3 upload failed (HTTP $putCode)"
                return@forEachIndexed
            }

            // Prefer the server's s3_url; otherwise build one from the key, or strip the query from the upload URL.
            val s3Url = when (urlEntry) {
                is Map<*, *> -> urlEntry["s3_url"]?.toString()
                else -> null
            }?.takeIf { it.isNotBlank() } ?: if (!s3Key.isNullOrBlank()) {
                // If the upload URL cannot be parsed or has no host, the fixed host is used
                // instead.
                val host = runCatching { URI(presignedUrl).host }.getOrNull() ?: "photo-storage.example"
                "https://$host/$s3Key"
            } else {
                presignedUrl.substringBefore('?')
            }

            if (s3Url.isBlank() && s3Key.isNullOrBlank()) {
                lastError = "Missing S3 location for ${photo.filename}"
                return@forEachIndexed
            }

            uploadedPhotos += buildMap<String, Any?> {
                put("s3_url", s3Url)
                s3Key?.let { put("s3_key", it) }
                put("filename", photo.filename)
                // A stored size of 0 or less falls back to the number of bytes read.
                put("file_size", if (photo.fileSize > 0) photo.fileSize else bytes.size.toLong())
                put("photo_type_id", 1)
                photo.latitude?.let { put("latitude", it) }
                photo.longitude?.let { put("longitude", it) }
                photo.treeLineLocalId?.let { put("tree_line_client_uuid", it) }
                photo.structureLocalId?.let { put("award_structure_client_uuid", it) }
            }
        }

        // Skipped photos are not reported when at least one succeeded; their error reaches the
        // caller only when every photo failed.
        if (uploadedPhotos.isEmpty()) {
            return Result.failure(Exception(lastError ?: "All photo uploads failed"))
        }

        val metadataResponse = ApiClient.uploadPhotoMetadata(
            surveyId,
            mapOf("photos" to uploadedPhotos),
        )
        if (!metadataResponse.isSuccessful) {
            return Result.failure(
                Exception(
                    ApiClient.readErrorMessage(metadataResponse.errorBody()?.string())
                        ?: "Could not register photos (${metadataResponse.code()})",
                ),
            )
        }
        Result.success(Unit)
    } catch (e: Exception) {
        // Any exception from the steps above, such as a failed file read or a network error,
        // becomes a failure that keeps its message.
        Result.failure(Exception(e.message ?: "Photo upload failed"))
    }
}
