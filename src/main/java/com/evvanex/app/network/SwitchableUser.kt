/*
 * Typed shape of one user entry. getSwitchableUsers returns an untyped map, so callers must
 * convert entries into this type themselves.
 */
package com.evvanex.app.network

import com.google.gson.annotations.SerializedName

data class SwitchableUser(
    @SerializedName("id") val id: Number?,
    @SerializedName("name") val name: String?,
    @SerializedName("login") val login: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("evvanex_role") val evvanexRole: String?
)
