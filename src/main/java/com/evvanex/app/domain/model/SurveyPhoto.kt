package com.evvanex.app.domain.model

/**
 * Survey photo, either local or already uploaded.
 * [treeLineLocalId] / [structureLocalId] link the photo to a tree line or structure row.
 */
data class SurveyPhoto(
    val localId: String,
    val uri: String,
    val absolutePath: String = "",
    val filename: String,
    val latitude: Double?,
    val longitude: Double?,
    val fileSize: Long = 0L,
    val capturedAt: Long = System.currentTimeMillis(),
    val serverPhotoId: Int? = null,
    val remoteUrl: String? = null,
    val treeLineLocalId: String? = null,
    val structureLocalId: String? = null,
) {
    /**
     * A server id alone marks the photo as uploaded, even when remoteUrl is null.
     */
    val isRemote: Boolean get() = serverPhotoId != null
    /**
     * Falls back to the local uri.
     */
    val displayUrl: String get() = remoteUrl ?: uri

    /**
     * One coordinate without the other counts as no location.
     */
    val hasLocation: Boolean get() = latitude != null && longitude != null

    /**
     * Default locale, six decimals: 21.25 shows as "21.250000".
     */
    val locationLabel: String
        get() = if (hasLocation) "%.6f, %.6f".format(latitude, longitude) else "—"
}
