package com.branevia.tahfiz.asr

/** A recognition result: the heard text and where each word starts. */
data class Heard(
    val text: String,
    val wordStarts: List<Int>,
    val live: Boolean,
    val cut: Boolean,
    val startAbs: Long,         // absolute sample the result starts at
)
