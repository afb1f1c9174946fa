/*
 * Covers login by phone OTP, logout, and acting as another user found by search.
 */
package com.evvanex.app.domain.repository

import com.evvanex.app.network.SwitchableUser

interface AuthRepository {
    /**
     * Success may still carry a null string.
     */
    suspend fun requestOtp(phone: String): Result<String?>
    suspend fun verifyOtp(phone: String, otp: String): Result<Unit>
    suspend fun logout()
    suspend fun searchSwitchableUsers(query: String): Result<List<SwitchableUser>>
    suspend fun actAsUser(userId: Int): Result<Unit>
    suspend fun clearActAs(): Result<Unit>
}
