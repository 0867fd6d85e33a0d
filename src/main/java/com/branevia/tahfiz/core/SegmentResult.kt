package com.branevia.tahfiz.core

/** نتيجة مطابقة لمقطع من التلاوة. */
data class SegmentResult(
    val correct: List<Int>,
    val heardIdx: List<Int>,
    val mistakeAt: Int?,
    val mistakeKind: WordVerdict?,
    val heard: String?,
    val newCursor: Int,
    val after: Int,
    val stripped: Int,
)
