package com.evvanex.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository
import com.evvanex.app.network.SwitchableUser
import com.evvanex.app.ui.components.inputs.SearchField
import com.evvanex.app.ui.theme.AppColors
import com.evvanex.app.ui.theme.AppSpacing
import com.evvanex.app.util.Localization
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The main screen's drawer: who is signed in (and whom they act as), theme, language, field
 * survey, switching to another user for those allowed to, and log out.
 */
@Composable
fun AppDrawerSheet(
    preferences: AppPreferences,
    authRepository: AuthRepository,
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onLanguageChanged: () -> Unit,
    onLogout: () -> Unit,
    onCloseDrawer: () -> Unit,
    onFieldSurvey: () -> Unit,
    onImpersonationChanged: () -> Unit,
    refreshKey: Int
) {
    val scope = rememberCoroutineScope()
    val userName = remember { mutableStateOf("") }
    val userPhone = remember { mutableStateOf("") }
    val userRole = remember { mutableStateOf("") }
    val canImpersonate = remember { mutableStateOf(false) }
    val actAsName = remember { mutableStateOf<String?>(null) }
    val isActingAs = remember { mutableStateOf(false) }
    val showSwitchUser = remember { mutableStateOf(false) }
    var showLanguagePicker by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }

    // Reread whenever the main screen bumps refreshKey, e.g. after acting as someone else.
    LaunchedEffect(refreshKey) {
        appDrawerSheetRefreshHeader(preferences, userName, userPhone, userRole, canImpersonate, actAsName, isActingAs)
    }

    ModalDrawerSheet {
        Column(Modifier.padding(AppSpacing.lg)) {
            Text(
                userName.value.ifBlank { Localization.t("guest_user") },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            if (userPhone.value.isNotBlank()) {
                Text("+91 ${userPhone.value}", style = MaterialTheme.typography.bodyMedium)
            }
            if (userRole.value.isNotBlank()) {
                Text(userRole.value.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (isActingAs.value) {
            Surface(color = AppColors.submitted.copy(alpha = 0.18f), modifier = Modifier.fillMaxWidth()) {
                Row(
                    Modifier.padding(horizontal = AppSpacing.lg, vertical = AppSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(Localization.t("viewing_as_banner"), style = MaterialTheme.typography.labelSmall)
                        Text(actAsName.value.orEmpty(), fontWeight = FontWeight.SemiBold)
                    }
                    TextButton(onClick = {
                        scope.launch(Dispatchers.Main) {
                            appDrawerSheetImpersonationReset(
                                authRepository, onImpersonationChanged, onCloseDrawer, preferences,
                                userName, userPhone, userRole, canImpersonate, actAsName, isActingAs
                            )
                        }
                    }) { Text(Localization.t("exit_switch_user")) }
                }
            }
        }
        HorizontalDivider()
        NavigationDrawerItem(
            label = { Text(Localization.t("theme")) },
            icon = { Icon(if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = null) },
            badge = { Text(if (isDark) Localization.t("dark_mode") else Localization.t("light_mode")) },
            selected = false,
            onClick = onToggleTheme
        )
        NavigationDrawerItem(
            label = { Text(Localization.t("language")) },
            icon = { Icon(Icons.Default.Language, contentDescription = null) },
            badge = { Text(Localization.current().nativeName) },
            selected = false,
            onClick = { showLanguagePicker = true }
        )
        NavigationDrawerItem(
            label = { Text(Localization.t("field_survey")) },
            icon = { Icon(Icons.Default.Map, contentDescription = null) },
            selected = false,
            onClick = {
                onCloseDrawer()
                onFieldSurvey()
            }
        )
        if (canImpersonate.value) {
            NavigationDrawerItem(
                label = { Text(Localization.t("switch_user")) },
                icon = { Icon(Icons.Default.SwitchAccount, contentDescription = null) },
                selected = false,
                onClick = { showSwitchUser.value = true }
            )
        }
        NavigationDrawerItem(
            label = { Text(Localization.t("logout")) },
            icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
            selected = false,
            onClick = { confirmLogout = true }
        )
    }

    if (showLanguagePicker) {
        LanguagePickerDialog(
            preferences = preferences,
            onDismiss = { showLanguagePicker = false },
            onSelect = { onLanguageChanged() }
        )
    }
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    onCloseDrawer()
                    onLogout()
                }) { Text(Localization.t("logout")) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(Localization.t("cancel")) } },
            title = { Text(Localization.t("logout_confirm_title")) },
            text = { Text(Localization.t("logout_confirm_message")) }
        )
    }
    if (showSwitchUser.value) {
        SwitchUserDialog(
            authRepository = authRepository,
            onDismiss = { showSwitchUser.value = false },
            onSelected = {
                scope.launch(Dispatchers.Main) {
                    appDrawerSheetSwitchRefresh(
                        onImpersonationChanged, onCloseDrawer, preferences, userName, userPhone,
                        userRole, canImpersonate, actAsName, isActingAs, showSwitchUser
                    )
                }
            }
        )
    }
}

/** Reads the signed-in user and the act-as state from preferences into the drawer's header. */
internal suspend fun appDrawerSheetRefreshHeader(
    preferences: AppPreferences,
    userName: MutableState<String>,
    userPhone: MutableState<String>,
    userRole: MutableState<String>,
    canImpersonate: MutableState<Boolean>,
    actAsName: MutableState<String?>,
    isActingAs: MutableState<Boolean>,
) {
    userName.value = preferences.getString("user_name").orEmpty()
    userPhone.value = preferences.getString("user_phone").orEmpty()
    userRole.value = preferences.getString("evvanex_role").orEmpty()
    canImpersonate.value = preferences.canImpersonate()
    actAsName.value = preferences.getString("act_as_user_name")
    isActingAs.value = preferences.isActingAs()
}

/**
 * Searches the users the server lets this account act as; picking one acts as them. A refusal
 * shows the server's message.
 */
@Composable
private fun SwitchUserDialog(
    authRepository: AuthRepository,
    onDismiss: () -> Unit,
    onSelected: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf<List<SwitchableUser>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val selecting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Each keystroke restarts the search after a short pause.
    LaunchedEffect(query) {
        delay(300)
        loading = true
        authRepository.searchSwitchableUsers(query)
            .onSuccess { users = it; error.value = null }
            .onFailure { error.value = it.message }
        loading = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localization.t("cancel")) } },
        title = { Text(Localization.t("switch_user")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                Text(Localization.t("switch_user_hint"), style = MaterialTheme.typography.bodySmall)
                SearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = Localization.t("search_users")
                )
                error.value?.let { Text(it, color = AppColors.rejected, style = MaterialTheme.typography.bodySmall) }
                when {
                    loading || selecting.value -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    users.isEmpty() -> Text(Localization.t("no_users_found"))
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(users) { user ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = SwitchUserSelect(user, scope, selecting, authRepository, onSelected, error))
                                    .padding(vertical = AppSpacing.sm)
                            ) {
                                Text(user.name ?: user.login.orEmpty(), fontWeight = FontWeight.SemiBold)
                                Text(
                                    listOfNotNull(user.evvanexRole, user.mobile).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
