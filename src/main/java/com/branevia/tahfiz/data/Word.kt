package com.branevia.tahfiz.data

import com.branevia.tahfiz.core.Arabic
import java.util.Locale

/**
 * A single Quran word.
 * norm = Arabic.normalize(simple) with spaces removed.
 * audioKey = "SSS_AAA_PPP" (surah, ayah, position), zero-padded to three digits each.
 */
data class Word(val uthmani: String, val simple: String, val surah: Int, val ayah: Int, val pos: Int) {
    /**
     * Computed once when the Word is built, so matching against norm does not normalize again.
     */
    val norm: String = Arabic.normalize(simple).replace(" ", "")
    /**
     * Locale.ROOT keeps ASCII digits even under an Arabic locale: surah 2, ayah 255, word 3 gives
     * "002_255_003".
     */
    val audioKey: String get() = "%03d_%03d_%03d".format(Locale.ROOT, surah, ayah, pos)
}
