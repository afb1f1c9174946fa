/*
 * Steps a shared message index every 700 ms until cancelled.
 */
package com.evvanex.app.ui.screens

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.delay

suspend fun cycleLoadingMessages(
    loadingMessages: List<String>,
    messageIndex: MutableIntState
) {
    delay(700L)
    while (true) {
        // Wraps round: with three messages, index 2 becomes 0.
        messageIndex.intValue = (messageIndex.intValue + 1) % loadingMessages.size
        delay(700L)
    }
}
