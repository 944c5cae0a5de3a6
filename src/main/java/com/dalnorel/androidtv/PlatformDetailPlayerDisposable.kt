/*
 * On disposal, stops and then releases the player; each step swallows its own exception, so a
 * failed stop still lets release run.
 */
package com.dalnorel.androidtv

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class PlatformDetailPlayerDisposable(private val player: MediaPlayer?) :
    DisposableEffectResult {
    override fun dispose() {
        try { player?.stop() } catch (e: Exception) { }
        try { player?.release() } catch (e: Exception) { }
    }
}
