package com.branevia.tahfiz.core

import com.branevia.tahfiz.data.AyahStat
import org.junit.Assert.assertEquals
import org.junit.Test

class SrsTest {
    @Test fun goodGradesGrow1Then3ThenByEase() {
        var s = AyahStat()
        val seen = (0 until 3).map { s = Srs.next(s, 3, 100L); s.interval }
        // 3 × 2.8 = 8.4 rounds to 8; ease rises 0.1 per grade 3.
        assertEquals(listOf(1, 3, 8), seen)
        assertEquals(2.8, s.ease, 1e-9)
        assertEquals(3, s.reps)
        assertEquals(108L, s.due)
        assertEquals(100L, s.last)
    }

    @Test fun grade2KeepsEaseAndAlwaysGrowsADay() {
        val s = Srs.next(AyahStat(reps = 3, ease = 1.3, interval = 1), 2, 0L)
        assertEquals(1.3, s.ease, 1e-9)
        assertEquals(2, s.interval)   // 1 × 1.3 rounds to 1, floored at interval + 1
    }

    @Test fun poorGradeResetsAndEaseFloorsAt13() {
        val s = Srs.next(AyahStat(reps = 5, ease = 1.4, interval = 40), 1, 50L)
        assertEquals(0, s.reps)
        assertEquals(1, s.interval)
        assertEquals(1.3, s.ease, 1e-9)
        assertEquals(51L, s.due)
        assertEquals(50L, s.last)
    }
}
