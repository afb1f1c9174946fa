/*
 * Cleanup for a Compose disposable effect that stops, then frees, a media player when the effect
 * leaves composition.
 */
package com.evvanex.app.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class MediaPlayerDisposable(private val scope: DisposableEffectScope, private val player: MediaPlayer?) : DisposableEffectResult {
    override fun dispose() {
        // Failures while stopping or releasing the player are ignored.
        runCatching {
            // A null player makes both calls no-ops.
            player?.stop()
            player?.release()
        }
    }
}
