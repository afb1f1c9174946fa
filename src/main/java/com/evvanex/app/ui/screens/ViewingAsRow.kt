/*
 * Shows a full-width row with the name and role currently acted as, plus a button labelled by the
 * back_to_superadmin key. Both labels come from the two MutableState holders, and the button
 * passes those holders, the repository and the change callback to clearActAsAndReset.
 */
package com.evvanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvanex.app.util.Localization

import kotlinx.coroutines.launch

@Composable
internal fun ViewingAsRow(
    scope: kotlinx.coroutines.CoroutineScope,
    authRepository: com.evvanex.app.domain.repository.AuthRepository,
    onImpersonationChanged: () -> Unit,
    actAsName: MutableState<String>,
    actAsRole: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the states here subscribes the row to them, so any change to either value
        // recomposes the label.
        val name = actAsName.value
        val role = actAsRole.value
        // A blank role is shown as a dash; the name is passed through unchanged.
        Text(
            Localization.t(
                "viewing_as_user",
                name,
                role.ifBlank { "—" }
            ),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold
        )
        // The work is launched in the passed scope rather than run inline, so the click handler
        // returns at once.
        TextButton(onClick = {
            scope.launch {
                clearActAsAndReset(authRepository, onImpersonationChanged, actAsName, actAsRole)
            }
        }) {
            Text(Localization.t("back_to_superadmin"))
        }
    }
}
