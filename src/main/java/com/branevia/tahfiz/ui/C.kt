/*
 * Holds the app's colours as fixed constants. Most come in pairs of a base shade and a Soft shade,
 * and Buddy's views use goldSoft and cream as tile backgrounds.
 */
package com.branevia.tahfiz.ui

import androidx.compose.ui.graphics.Color

/**
 * ألوان التطبيق.
 */
object C {
    /**
     * This is also the first entry of kidColors, so changing it changes that list.
     */
    val green = Color(0xFF0E7C66)
    val greenDark = Color(0xFF0B5D4D)
    val gold = Color(0xFFF5B731)
    // الدرجات الفاتحة
    val goldSoft = Color(0xFFFFF4D6)
    val ok = Color(0xFF1FA463)
    val okSoft = Color(0xFFE3F6EC)
    val cream = Color(0xFFFBF8F1)
    val self = Color(0xFFE08A12)
    val selfSoft = Color(0xFFFFF0DA)
    val err = Color(0xFFE0453A)
    val errSoft = Color(0xFFFDE5E3)
    val help = Color(0xFF6D5BD0)
    val helpSoft = Color(0xFFECE8FC)

    val ink = Color(0xFF1F2A2E)
    /** Secondary text, between ink and muted. */
    val ink2 = Color(0xFF4A5559)
    val muted = Color(0xFF7A8589)
    val line = Color(0xFFE6E1D6)

    /** ألوان تميّز الأولاد. */
    val kidColors = listOf(green, Color(0xFF1E6FB8), Color(0xFFC2477A), Color(0xFFD9822B), Color(0xFF5B3FA8), Color(0xFF2E9E9E))
}
