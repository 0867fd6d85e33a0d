package com.branevia.tahfiz.audio

/** A full-surah reciter, by its quran.com recitation id. */
data class TilawaReciter(val id: Int, val name: String)
