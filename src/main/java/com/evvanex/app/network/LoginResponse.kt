/*
 * Typed login result. Every field is nullable, so callers must handle keys the server leaves out.
 * userId is a Number, so callers pick the integer conversion they need.
 */
package com.evvanex.app.network

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token") val token: String?,
    @SerializedName("user_id") val userId: Number?,
    @SerializedName("user_name") val userName: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("evvanex_role") val evvanexRole: String? = null,
    @SerializedName("can_impersonate") val canImpersonate: Boolean? = null
)
