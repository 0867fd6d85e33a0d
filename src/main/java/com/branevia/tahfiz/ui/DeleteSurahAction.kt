package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.data.Surah

// Deletes the surah's downloaded audio for the selected reciter.
internal fun deleteSurahAction(s: Surah, rec: MutableState<String>): () -> Unit =
    { Downloads.delete(rec.value, s.id) }
