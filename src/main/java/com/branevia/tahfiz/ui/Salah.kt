package com.branevia.tahfiz.ui

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Rewards
import com.branevia.tahfiz.data.Store

/**
 * Daily prayer tracking. A prayer on time earns the most points; a prayer
 * made up later earns a smaller amount.
 */
object Salah {
    val names = listOf(
        tr("الفجر"),
        tr("الظهر"),
        tr("العصر"),
        tr("المغرب"),
        tr("العشاء"),
    )
    const val ON_TIME = 5
    const val QADA = 2
    const val ALL_DONE = 10
    const val ALL_ON_TIME = 30

    private fun value(s: Int) = when (s) {
        1 -> ON_TIME
        2 -> QADA
        else -> 0
    }

    /**
     * The day's six marks: the five prayers plus a mark for whether the
     * day's completion bonus was given. Missing marks read as zero.
     */
    fun day(p: Profile, d: Long = Day.today()): List<Int> =
        (p.prayers[d] ?: emptyList()).let { it + List((6 - it.size).coerceAtLeast(0)) { 0 } }

    /** Set one prayer's mark; completing the five earns a bonus, which is returned. */
    fun set(id: String, i: Int, st: Int): Int {
        var bonus = 0
        Store.updateProfile(id) { p ->
            val today = Day.today()
            // Padded to six marks, so d[5] exists even for a day with fewer stored.
            val d = day(p, today).toMutableList()
            // Points change by the difference, e.g. a made-up prayer (2) changed to on time gives
            // +5 - 2 = +3.
            val nu = p.copy(
                points = p.points + value(st) - value(d[i]),
                // Only prayers marked on time count toward the total.
                salahTotal = p.salahTotal +
                    (if (st == 1) 1 else 0) - (if (d[i] == 1) 1 else 0),
            )
            d[i] = st
            val all = nu.let { pp ->
                if (d[5] == 0 && d.take(5).all { it > 0 }) {
                    // All five on time pays 30; if any is made up, the bonus drops to 10.
                    bonus = if (d.take(5).all { it == 1 }) ALL_ON_TIME else ALL_DONE
                    d[5] = 1
                    pp.copy(points = pp.points + bonus)
                } else pp
            }
            // Keep only the last 60 days of marks.
            val kept = all.copy(prayers = (all.prayers + (today to d.toList()))
                .filterKeys { it > today - 60 })
            // Each new badge adds 15 points on top of the prayer points.
            val got = Rewards.newBadges(kept)
            if (got.isEmpty()) kept
            else kept.copy(
                points = kept.points + got.size * 15,
                badges = kept.badges + got.map { it.id },
            )
        }
        return bonus
    }

    /** Counts of on-time, made-up and missed prayers over the last days. */
    fun report(p: Profile, days: Int): Triple<Int, Int, Int> {
        var onTime = 0
        var qada = 0
        var off = 0
        val today = Day.today()
        for (k in 0 until days) {
            // Any mark other than 1 or 2, including a day with no marks, counts as missed; days =
            // 7 covers today and the six days before.
            val d = day(p, today - k)
            for (i in 0 until 5) {
                when (d[i]) {
                    1 -> onTime++
                    2 -> qada++
                    else -> off++
                }
            }
        }
        return Triple(onTime, qada, off)
    }
}
