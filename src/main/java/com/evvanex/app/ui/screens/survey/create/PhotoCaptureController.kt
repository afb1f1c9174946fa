package com.evvanex.app.ui.screens.survey.create

/** Photo-capture state and the handler for the capture click. */
class PhotoCaptureController(
    val capturing: Boolean,
    val permissionHint: String?,
    val onCaptureClick: () -> Unit,
)
