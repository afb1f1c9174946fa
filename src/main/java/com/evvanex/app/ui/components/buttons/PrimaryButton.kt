package com.evvanex.app.ui.components.buttons

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evvanex.app.ui.components.form.FormSubmitButton

/** A full-width primary button that shows a spinner while [loading]. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, loading: Boolean = false) {
    FormSubmitButton(text = text, loading = loading, modifier = Modifier.fillMaxWidth(), onClick = onClick)
}
