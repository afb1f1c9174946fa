/*
 * Writes each emitted Int into the shared MutableState, so observing composables see the latest
 * value.
 */
package com.evvanex.app.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class SyncPromptCollector(
    private val syncPromptCount: MutableState<Int?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        syncPromptCount.value = value
    }
}
