/*
 * A three-way screen state, where the Nothing-typed Loading and Error fit any UiState<T> through
 * out T.
 */
package com.evvanex.app.domain.model

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
