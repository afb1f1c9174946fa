/*
 * Login form state: phone, OTP, current step, loading flag and nullable error message.
 */
package com.evvanex.app.ui.viewmodel

data class LoginUiState(
    val phone: String = "",
    val otp: String = "",
    val isOtpStep: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null
)
