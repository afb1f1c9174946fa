/*
 * Refreshes the drawer after a user switch: it reloads the header states from preferences,
 * notifies the caller, turns off showSwitchUser and closes the drawer. Unlike the reset path, it
 * does not call the auth repository.
 */
package com.evvanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.evvanex.app.data.AppPreferences

internal suspend fun appDrawerSheetSwitchRefresh(
    onImpersonationChanged: () -> Unit,
    onCloseDrawer: () -> Unit,
    preferences: AppPreferences,
    userName: MutableState<String>,
    userPhone: MutableState<String>,
    userRole: MutableState<String>,
    canImpersonate: MutableState<Boolean>,
    actAsName: MutableState<String?>,
    isActingAs: MutableState<Boolean>,
    showSwitchUser: MutableState<Boolean>,
) {
    appDrawerSheetRefreshHeader(
        preferences,
        userName,
        userPhone,
        userRole,
        canImpersonate,
        actAsName,
        isActingAs,
    )
    onImpersonationChanged()
    showSwitchUser.value = false
    onCloseDrawer()
}
