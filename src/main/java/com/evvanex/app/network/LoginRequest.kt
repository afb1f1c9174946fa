/*
 * Gson body for login; channelId is 1 unless the caller overrides it.
 */
package com.evvanex.app.network

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val mobile: String,
    @SerializedName("otp_input") val otpInput: String,
    @SerializedName("channel_id") val channelId: Int = 1
)
