/*
 * Gson-mapped JSON reply carrying a success flag, the act_as user's id, name and role, and an
 * error message.
 */
package com.evvanex.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must null-check each one; a key missing from the JSON leaves
 * its field null.
 */
data class ActAsResponse(
    @SerializedName("success")          val success:          Boolean? = null,
    @SerializedName("act_as_user_id")   val actAsUserId:      Number?,
    @SerializedName("act_as_user_name") val actAsUserName:    String?,
    @SerializedName("act_as_role")      val actAsRole:        String?,
    @SerializedName("error")            val error:            String? = null
)
