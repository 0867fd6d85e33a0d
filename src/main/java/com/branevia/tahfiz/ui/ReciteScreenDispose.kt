package com.branevia.tahfiz.ui

import androidx.compose.runtime.DisposableEffectResult

import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.asr.VoiceTape
import com.branevia.tahfiz.audio.Sound

// Cleanup when ReciteScreen leaves composition: stops listening, sound playback and the voice tape.
internal fun onReciteDispose(): DisposableEffectResult = object : DisposableEffectResult {
    // Runs when the screen leaves composition; the listener is stopped before sound playback and
    // the voice tape ends last.
    override fun dispose() {
        Listener.stop()
        Sound.stop()
        VoiceTape.end()
    }
}
