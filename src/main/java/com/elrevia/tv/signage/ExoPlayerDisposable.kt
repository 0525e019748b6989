package com.elrevia.tv.signage

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases [player] when the surrounding composable leaves the tree. */
internal class ExoPlayerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    /**
     * Playback is stopped and the playlist cleared before release, once the composable leaves the
     * tree.
     */
    override fun dispose() {
        player.stop()
        player.clearMediaItems()
        player.release()
    }
}
