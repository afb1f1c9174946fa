/*
 * Asks the repository to act as a user and applies the result.
 */
package com.evvanex.app.ui.components

import androidx.compose.runtime.MutableState
import com.evvanex.app.domain.repository.AuthRepository

internal suspend fun switchUserAction(
    authRepository: AuthRepository,
    id: Int,
    selecting: MutableState<Boolean>,
    onSelected: () -> Unit,
    error: MutableState<String?>,
) {
    val result = authRepository.actAsUser(id)
    // Cleared on both success and failure, before the outcome is handled.
    selecting.value = false
    if (result.isSuccess) onSelected()
    else error.value = result.exceptionOrNull()?.message
}
