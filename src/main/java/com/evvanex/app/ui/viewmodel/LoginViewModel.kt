/*
 * Drives a two-step phone login: submit first asks the repository for an OTP for a 10-digit phone
 * number, then, once the state is on the OTP step, verifies a 4-digit code. All screen data lives
 * in one LoginUiState held in a StateFlow that the UI observes, and every action replaces it with
 * a modified copy. The isOtpStep flag picks which branch submit takes. Repository failures appear
 * as the exception's message in error.
 */
package com.evvanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvanex.app.domain.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onPhoneChange(value: String) {
        // The length check runs on the raw input before non-digits are stripped, so an
        // 11-character paste such as "98765-43210" is ignored whole rather than reduced to 10
        // digits.
        if (value.length <= 10) {
            _uiState.update { it.copy(phone = value.filter { ch -> ch.isDigit() }, error = null) }
        }
    }

    fun onOtpChange(value: String) {
        if (value.length <= 4) {
            _uiState.update { it.copy(otp = value.filter { ch -> ch.isDigit() }, error = null) }
        }
    }

    fun submit(onSuccess: () -> Unit) {
        // Read before launching, so the request uses the phone, OTP and step as they were at the
        // moment of the tap.
        val snapshot = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            if (!snapshot.isOtpStep) {
                if (snapshot.phone.length != 10) {
                    _uiState.update { it.copy(isLoading = false, error = "Please enter a valid 10-digit phone number") }
                    return@launch
                }
                val result = authRepository.requestOtp(snapshot.phone)
                if (result.isSuccess) {
                    // Switching to the OTP step and blanking any old code makes the next submit go
                    // to verifyLogin.
                    _uiState.update { it.copy(isLoading = false, otp = "", isOtpStep = true, error = null) }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = result.exceptionOrNull()!!.message) }
                }
            } else {
                verifyLogin(snapshot.phone, snapshot.otp.trim(), onSuccess)
            }
        }
    }

    private fun verifyLogin(phone: String, otp: String, onSuccess: () -> Unit) {
        // The check comes before any launch, so a short code only clears the loading flag that
        // submit set and shows the error.
        if (otp.length != 4) {
            _uiState.update { it.copy(isLoading = false, error = "Please enter valid 4-digit OTP") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            val result = authRepository.verifyOtp(phone, otp)
            if (result.isSuccess) {
                _uiState.update { it.copy(isLoading = false) }
                // Called only after verification succeeds and loading has been cleared.
                onSuccess()
            } else {
                _uiState.update { it.copy(isLoading = false, error = result.exceptionOrNull()!!.message) }
            }
        }
    }

    fun resendOtp() {
        val phone = _uiState.value.phone
        viewModelScope.launch {
            // The entered OTP is blanked so the user types the new code fresh.
            _uiState.update { it.copy(isLoading = true, error = null, otp = "") }
            val result = authRepository.requestOtp(phone)
            if (result.isSuccess) {
                _uiState.update { it.copy(isLoading = false, otp = "") }
            } else {
                _uiState.update { it.copy(isLoading = false, error = result.exceptionOrNull()!!.message) }
            }
        }
    }
}
