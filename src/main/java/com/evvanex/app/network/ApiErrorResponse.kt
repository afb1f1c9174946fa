/*
 * Gson shape for a server error body; any of the three keys may be missing, and a missing key
 * reads as null.
 */
package com.evvanex.app.network

import com.google.gson.annotations.SerializedName

data class ApiErrorResponse(
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("details") val details: String?
)
