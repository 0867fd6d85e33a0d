package com.branevia.tahfiz.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuranTest {
    @Before fun load() = Quran.load(ApplicationProvider.getApplicationContext())

    @Test fun loadsWholeMushafWithJuzAndPages() {
        assertTrue(Quran.loaded)
        assertEquals((1..114).toList(), Quran.surahs.map { it.id })
        val ayat = Quran.surahs.flatMap { it.ayat }
        assertEquals(6236, ayat.size)
        assertEquals((1..30).toSet(), ayat.map { it.juz }.toSet())
        assertEquals((1..604).toSet(), ayat.map { it.page }.toSet())
        val fatiha = Quran.surah(1)
        assertEquals("الفاتحة", fatiha.name)
        assertEquals(7, fatiha.count)
        assertTrue(fatiha.ayat.all { it.page == 1 })
        assertEquals("بسم", fatiha.ayat[0].words[0].simple)   // the basmala is ayah 1
        assertEquals(2, Quran.surah(2).page)
        assertEquals(30 to 604, Quran.surah(114).ayat.last().let { it.juz to it.page })
    }

    @Test fun wordsKeepWaqfMarksAndPairWithPlainSpelling() {
        val w = Quran.surah(2).ayat[1].words                          // ذَٰلِكَ ٱلۡكِتَٰبُ لَا رَيۡبَۛ فِيهِۛ …
        assertEquals(listOf(1, 2, 3, 4), w.take(4).map { it.pos })
        assertTrue(w[3].uthmani.endsWith("\u06DB"))
        assertEquals("ريب", w[3].simple)
        assertEquals("يا ايها", Quran.surah(2).ayat[20].words[0].simple)  // vocative written apart in plain text
    }

    @Test fun toArabicDigits() = assertEquals("٢٠٥٦", Quran.toArabicDigits(2056))

    @Test fun matchesByNumberNameAliasAndNearSpelling() {
        assertTrue(Quran.surah(36).matches("36"))
        assertTrue(Quran.surah(18).matches("الكهف"))
        assertTrue(Quran.surah(1).matches("الفاتحه"))            // folded ة
        assertTrue(Quran.surah(94).matches("الم نشرح"))          // alias, folded alef
        assertTrue(Quran.surah(1).matches("الحمد"))              // alias only
        assertTrue(Quran.surah(112).matches("Ikhlaas"))          // near spelling
        assertFalse(Quran.surah(113).matches("Ikhlaas"))
        assertFalse(Quran.surah(1).matches("'-'"))               // folds to nothing
    }
}
