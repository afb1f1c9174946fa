package com.evvanex.app.util

import com.evvanex.app.network.ApiClient

/**
 * URL that loads a server survey photo (its /photo/{id}/content endpoint, which the Coil
 * interceptor authorises); null when the photo row has no numeric id.
 */
fun surveyPhotoLoadUrl(photo: Map<String, Any?>): String? =
    (photo["id"] as? Number)?.toInt()?.let { ApiClient.surveyPhotoContentUrl(it) }
