package com.branevia.tahfiz.ui

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.data.Surah

// Downloads the surah for the selected reciter.
internal fun downloadSurahAction(s: Surah, rec: String): () -> Unit =
    { Downloads.download(rec, s.id) }
