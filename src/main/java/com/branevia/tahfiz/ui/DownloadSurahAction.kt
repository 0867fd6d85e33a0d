package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.data.Surah

// Downloads the surah for the selected reciter.
internal fun downloadSurahAction(s: Surah, rec: MutableState<String>): () -> Unit =
    { Downloads.download(rec.value, s.id) }
