package com.branevia.tahfiz.ui

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.data.Surah

// Clears the surah's download state for the selected reciter, then downloads it again.
internal fun removeAndRedownloadAction(s: Surah, rec: String): () -> Unit = {
    Downloads.state.remove(Downloads.key(rec, s.id)); Downloads.download(rec, s.id)
}
