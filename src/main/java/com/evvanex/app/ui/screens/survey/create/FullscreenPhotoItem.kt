/*
 * Carries the URL and optional caption and subtitle for one photo shown full screen.
 */
package com.evvanex.app.ui.screens.survey.create

data class FullscreenPhotoItem(
    val url: String,
    val caption: String? = null,
    val subtitle: String? = null,
)
