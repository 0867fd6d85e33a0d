package com.branevia.tahfiz.ui

import android.icu.util.Calendar
import android.icu.util.IslamicCalendar
import android.icu.util.ULocale
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store

object Ramadan {
    data class Hijri(val year: Int, val month: Int, val day: Int, val monthLength: Int)

    /** returns current hijri date using umm al-qura calendar */
    fun today(): Hijri {
        /**
         * Built without a time, so it holds the current moment.
         */
        val cal = IslamicCalendar(ULocale("en@calendar=islamic-umalqura"))
        return Hijri(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH), // 0-based: Ramadan = 8
            cal.get(Calendar.DAY_OF_MONTH),
            cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        )
    }

    fun isRamadan(h: Hijri = today()) = h.month == 8
    /**
     * Eid is days 1 to 3 of the month after Ramadan.
     */
    fun isEid(h: Hijri = today()) = h.month == 9 && h.day <= 3

    // fast status per day: 0 unmarked, 1 fasted, 2 half, 3 missed (owed)
    fun key(year: Int, day: Int) = "$year-$day"
    /**
     * Only days 1..30 are counted. Other keys, such as "both-" flags, are ignored.
     */
    fun fasted(p: Profile, year: Int) = (1..30).count { p.fasts[key(year, it)] == 1 }
    fun half(p: Profile, year: Int) = (1..30).count { p.fasts[key(year, it)] == 2 }

    /**
     * set fast status and award points for this change only. changing a day to
     * not-fasted also refunds whatever it was worth.
     */
    fun set(id: String, h: Hijri, st: Int) {
        Store.updateProfile(id) { p ->
            fun pointsFor(st: Int) = if (p.isChild) when (st) { 1 -> FULL; 2 -> HALF; else -> 0 } else 0

            val k = key(h.year, h.day)
            val old = p.fasts[k] ?: 0
            // Points change by the difference only. For a child, half to full is +15-7 = +8 and
            // full to missed is -15. Adults always get 0.
            val next = p.copy(fasts = p.fasts + (k to st), points = p.points + pointsFor(st) - pointsFor(old))
            // a child who fasted the full day with the first five prayers of the day marked
            // earns the BOTH bonus once for that day
            val sunnah = "both-$k"
            // The "both-year-day" flag stops the bonus being paid twice when the day is re-marked.
            if (p.isChild && st == 1 && (next.fasts[sunnah] ?: 0) == 0
                && Salah.day(next).take(5).all { it > 0 }
            ) next.copy(points = next.points + BOTH, fasts = next.fasts + (sunnah to 1))
            // A day no longer fasted gives its bonus back, and may earn it again when re-marked.
            else if (st != 1 && (next.fasts[sunnah] ?: 0) == 1) next.copy(points = next.points - BOTH, fasts = next.fasts - sunnah)
            else next
        }
    }

    /** days still owed for the year */
    fun owed(p: Profile, year: Int) =
        (1..30).count { p.fasts[key(year, it)] == 3 } - (p.fasts["qd-$year"] ?: 0)

    const val WELCOME = 50
    const val FULL = 15
    const val HALF = 7
    const val BOTH = 10

    /** dua said at iftar */
    val IFTAR_DUA =
        "\u0630\u064e\u0647\u064e\u0628\u064e \u0627\u0644\u0638\u064e\u0651\u0645\u064e\u0623\u064f\u060c \u0648\u064e\u0627\u0628\u0652\u062a\u064e\u0644\u064e\u0651\u062a\u0650 \u0627\u0644\u0639\u064f\u0631\u064f\u0648\u0642\u064f\u060c \u0648\u064e\u062b\u064e\u0628\u064e\u062a\u064e \u0627\u0644\u0623\u064e\u062c\u0652\u0631\u064f \u0625\u0650\u0646\u0652 \u0634\u064e\u0627\u0621\u064e \u0627\u0644\u0644\u0647\u064f"
}
