package com.branevia.tahfiz.data

import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.core.Strictness

/**
 * Immutable; change fields with copy(). Unset fields take these defaults, such as a reminder at
 * hour 17 and 1200 ms between repeats.
 */
data class Settings(
    val strictness: Strictness = Strictness.LENIENT,
    val sound: Boolean = true,
    val vibrate: Boolean = true,
    val reminderHour: Int = 17,
    val pin: String = "",
    // listening tools
    val repeats: Int = 5,                  // نسخ
    val rate: Float = 1f,                  // سرعة
    val gapMs: Int = 1200,                 // الوقت بين النسخ
    // Mushaf display
    val linkAyat: Boolean = true,          // ترابط الآيات
    val tajweed: Boolean = false,          // تلوين التجويد
    val reciter: String = Downloads.HUSARY_MUALLIM,
    val audioEngine: Int = 0,
    // reading mode
    val readLarge: Boolean = false,
    val readSize: Float = 30f,
    val readNight: Boolean = false,

    val readPaper: Int = 0,

    val shareStats: Boolean = true,
    val country: String = "",

)
