/*
 * Disposal result that stops the listener and then sound playback when its effect leaves
 * composition.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.DisposableEffectResult

import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.audio.Sound

class StopAudioOnDispose : DisposableEffectResult {

    override fun dispose() {
        Listener.stop()
        Sound.stop()
    }

}
