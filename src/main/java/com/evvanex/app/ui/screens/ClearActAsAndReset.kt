package com.evvanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.repository.AuthRepository

internal suspend fun clearActAsAndReset(
    authRepository: AuthRepository,
    onImpersonationChanged: () -> Unit,
    actAsName: MutableState<String>,
    actAsRole: MutableState<String>,
) {
    // The result of clearing is ignored; local state is reset either way.
    authRepository.clearActAs()
    // Empty strings mark that no act-as identity is active.
    actAsName.value = ""
    actAsRole.value = ""
    // Called only after both fields are cleared, so listeners see the reset state.
    onImpersonationChanged()
}
