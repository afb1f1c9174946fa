package com.evvanex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.util.AppLanguage
import com.evvanex.app.util.Localization
import kotlinx.coroutines.launch

/**
 * Lists the app's languages. Picking one saves it and switches every screen through
 * Localization.setLanguage, then tells [onSelect] and closes.
 */
@Composable
fun LanguagePickerDialog(
    preferences: AppPreferences,
    onDismiss: () -> Unit,
    onSelect: (AppLanguage) -> Unit
) {
    val scope = rememberCoroutineScope()
    val current = Localization.current()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localization.t("cancel")) } },
        title = { Text(Localization.t("select_language")) },
        text = {
            Column {
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                scope.launch {
                                    Localization.setLanguage(preferences, language)
                                    onSelect(language)
                                    onDismiss()
                                }
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = language == current, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(language.nativeName, fontWeight = FontWeight.SemiBold)
                            Text(language.englishName, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    )
}
