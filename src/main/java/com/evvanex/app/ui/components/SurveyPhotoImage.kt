package com.evvanex.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** A survey photo from a local file or content URI or from the server (Coil adds the token). */
@Composable
fun SurveyPhotoImage(
    displayUrl: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    AsyncImage(model = displayUrl, contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}
