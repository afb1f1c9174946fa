package com.evvanex.app.data.repository

import com.evvanex.app.data.local.CacheStore
import com.evvanex.app.network.ApiClient

// Deletes a photo on the server. Errors are caught and returned as Result.failure,
// so callers don't need to wrap the call in try/catch.

internal class DeletePhotoAction(
    private val photoId: Int,
    private val cacheStore: CacheStore,
) {
    suspend fun invoke(): Result<Unit> = try {
        val response = ApiClient.deletePhoto(photoId)
        // The survey cache is cleared only on a successful delete, so failures leave it intact.
        if (response.isSuccessful) {
            // Drop all cached survey entries once the delete went through
            cacheStore.clearPrefix("survey_")
            Result.success(Unit)
        } else {
            // Prefer the server's own error text; if none can be read, fall back to the status
            // code, e.g. "Could not delete photo (404)".
            Result.failure(Exception(
                ApiClient.readErrorMessage(response.errorBody()?.string())
                    ?: "Could not delete photo (${response.code()})"
            ))
        }
    } catch (e: Exception) {
        // The original exception is rewrapped, keeping only its message, not its type.
        Result.failure(Exception(e.message ?: "Photo delete failed"))
    }
}
