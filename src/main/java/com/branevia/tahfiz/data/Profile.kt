package com.branevia.tahfiz.data

import java.util.UUID

/**
 * Each new Profile gets random id and heroId values unless they are passed in. copy() keeps the
 * existing ones.
 */
data class Profile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val kind: Kind,
    val girl: Boolean = false,
    val avatar: String = "🦁",
    val color: Int = 0,
    val points: Int = 0,
    val totalStars: Int = 0,
    val streak: Int = 0,
    val bestStreak: Int = 0,
    val lastDay: Long = 0,
    val badges: Set<String> = emptySet(),
    val owned: Set<String> = emptySet(),
    val hat: String? = null,
    val theme: String = "default",
    val ayat: Map<String, AyahStat> = emptyMap(),
    val surahs: Map<Int, Int> = emptyMap(),
    val perfectSurahs: Int = 0,
    val dailyGoal: Int = 5,
    val history: Map<Long, Int> = emptyMap(),
    // Wish-list gift: progress is the totalStars earned beyond [giftBase].
    val giftGoal: Int = 0,
    val giftName: String = "",
    val giftBase: Int = 0,
    // Salah (prayer) tracking per day.
    val prayers: Map<Long, List<Int>> = emptyMap(),
    val salahTotal: Int = 0,
    // dedicated salah wish gift, progress is the salahTotal beyond [prayerGiftBase]
    val prayerGiftName: String = "",
    val prayerGiftGoal: Int = 0,
    val prayerGiftBase: Int = 0,
    // Ramadan fasting log
    val fasts: Map<String, Int> = emptyMap(),
    val ramadanWelcome: Int = 0,
    val ramadanGiftName: String = "",
    val ramadanGiftGoal: Int = 0,
    // per-profile goal surah + review-reminder settings
    val goalSurah: Int = 0,                 // surah chosen for today's goal (0 = none)
    val remindEvery: Int = 3,
    val remindFrom: Int = 9,
    val remindTo: Int = 21,
    val lastRemind: Long = 0,
    // ── Hero League ─────────────────────────────────────────────
    val heroId: String = UUID.randomUUID().toString(),
    val ageGroup: String = "",              // "" = unset
    val heroPublic: Boolean = false,
    val heroAsked: Boolean = false,
    val buddy: String = "",                 // "" = none
    val buddyName: String = "",
    val heroWeek: String = "",
    val heroPts: Int = 0,
    val heroDay: Long = 0L,
    val heroDayPts: Int = 0
) {
    val isChild: Boolean get() = kind == Kind.CHILD
    // gender-aware pick of a text variant
    fun g(boy: String, girl: String): String = if (this.girl) girl else boy
    // A day with no history entry counts as 0.
    fun today(): Int = history[Day.today()] ?: 0
    // Stars earned since the gift was set, e.g. totalStars 40 and giftBase 25 give 15. It never
    // goes below 0.
    val giftProgress: Int get() = (totalStars - giftBase).coerceAtLeast(0)
    val prayerGiftProgress: Int get() = (salahTotal - prayerGiftBase).coerceAtLeast(0)
    // Overdue ayat are included along with those due today. Ayat without stars are never due.
    fun dueAyat(today: Long = Day.today()): Map<String, AyahStat> =
        ayat.filterValues { it.stars > 0 && it.due <= today }
    val memorizedAyat: Int get() = ayat.count { it.value.stars > 0 }
    /** Ayat of the daily-goal [goalSurah] with stars last practised on day [t]. */
    fun goalToday(t: Long = Day.today()): Int {
        // A goalSurah of 0 means no goal is set.
        if (goalSurah == 0 || ayat.isEmpty()) return 0
        // The colon in the prefix stops surah 1 from matching keys of surah 11, such as "11:5".
        // Only ayat with stars that were last practised exactly on day t count.
        return ayat.count { (k, s) -> k.startsWith("$goalSurah:") && s.last == t && s.stars > 0 }
    }
}
