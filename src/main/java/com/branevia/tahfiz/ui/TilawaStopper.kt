/*
 * Disposal result that clears Tilawa's surah-end callback, then stops playback, when its effect
 * leaves composition.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.DisposableEffectResult
import com.branevia.tahfiz.audio.Tilawa

class TilawaStopper : DisposableEffectResult {
    override fun dispose() {
        Tilawa.onSurahEnd = null
        Tilawa.stop()
    }
}
