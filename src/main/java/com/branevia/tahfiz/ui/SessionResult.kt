package com.branevia.tahfiz.ui

/** نتيجة الجلسة. */
data class SessionResult(
    val surah: Int,
    val from: Int,
    val to: Int,
    val review: Boolean,
    val stars: Int,
    val points: Int,
    val perfect: Int,
    val self: Int,
    val helped: Int,
    val completedSurah: Boolean,
    val newBadges: List<String>,
    val giftReached: Boolean
)
