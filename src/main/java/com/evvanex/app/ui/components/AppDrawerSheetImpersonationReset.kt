/*
 * Ends an act-as session: it clears it through the auth repository, reloads the drawer header
 * states from preferences, then notifies the caller and closes the drawer.
 */
package com.evvanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.evvanex.app.data.AppPreferences
import com.evvanex.app.domain.repository.AuthRepository

internal suspend fun appDrawerSheetImpersonationReset(
    authRepository: AuthRepository,
    onImpersonationChanged: () -> Unit,
    onCloseDrawer: () -> Unit,
    preferences: AppPreferences,
    userName: MutableState<String>,
    userPhone: MutableState<String>,
    userRole: MutableState<String>,
    canImpersonate: MutableState<Boolean>,
    actAsName: MutableState<String?>,
    isActingAs: MutableState<Boolean>,
) {
    authRepository.clearActAs()
    appDrawerSheetRefreshHeader(
        preferences,
        userName,
        userPhone,
        userRole,
        canImpersonate,
        actAsName,
        isActingAs,
    )
    // Runs only after the header states are refreshed, so the caller sees the updated values.
    onImpersonationChanged()
    onCloseDrawer()
}
