/*
 * Suspend wrapper that delegates logout to the repository.
 */
package com.evvanex.app.ui.navigation

import com.evvanex.app.domain.repository.AuthRepository

internal suspend fun logoutUser(authRepository: AuthRepository) {
    authRepository.logout()
}
