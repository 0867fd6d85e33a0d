package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.data.Surah

// Clears the surah's download state for the selected reciter, then downloads it again.
internal fun removeAndRedownloadAction(s: Surah, rec: MutableState<String>): () -> Unit = {
    Downloads.state.remove(Downloads.key(rec.value, s.id)); Downloads.download(rec.value, s.id)
}
