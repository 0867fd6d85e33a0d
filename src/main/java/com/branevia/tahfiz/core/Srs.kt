/*
 * Updates an ayah's repetition count, ease and interval, then sets its next due day.
 */
package com.branevia.tahfiz.core

import com.branevia.tahfiz.data.AyahStat
import kotlin.math.roundToInt

/**
 * خوارزمية SM-2.
 */
object Srs {
    /** تُحوَّل الدرجة إلى جودة SM-2: 2←4، 3←5، وغيرها←2. */
    fun next(stat: AyahStat, grade: Int, today: Long): AyahStat {
        val q = when (grade) { 3 -> 5; 2 -> 4; else -> 2 }
        var reps = stat.reps
        var ease = stat.ease
        var interval: Int

        // Quality 5 raises ease by 0.1, 4 keeps it, 2 lowers it by 0.32; floor 1.3.
        ease = Math.max(1.3, ease + (0.1 - (5 - q) * (0.08 + (5 - q) * 0.02)))
        if (q < 3) {
            reps = 0; interval = 1
        } else {
            // Later intervals scale by the new ease (3×2.5 rounds to 8), growing at least one day.
            interval = when (reps) { 0 -> 1; 1 -> 3; else -> (stat.interval * ease).roundToInt().coerceAtLeast(stat.interval + 1) }
            reps += 1
        }
        return stat.copy(reps = reps, ease = ease, interval = interval,
            due = today + interval, last = today)
    }
}
