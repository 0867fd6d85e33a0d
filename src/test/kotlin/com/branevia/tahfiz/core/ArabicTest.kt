/*
 * Pins down Arabic's text helpers with worked examples: normalize and words, the edit-distance
 * similarity with its pause-form variant similarityWaqf, and isAllah's prefix rule.
 */
package com.branevia.tahfiz.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArabicTest {
    @Test fun normalizeStripsMarksAndUnifiesLetters() {
        assertEquals("بسم الله الرحمن الرحيم", Arabic.normalize("بِسْمِ ٱللَّهِ ٱلرَّحْمَـٰنِ ٱلرَّحِيمِ"))
        // Each word shows one letter unified: إ and آ to ا, ى to ي, ة to ه, ؤ to و, and ئ to ي.
        assertEquals("ان امن الي رحمه مومن سيل", Arabic.normalize("إِنَّ آمَنَ إِلَى رَحْمَةً مُؤْمِن سُئِلَ"))
        // Quranic stop marks, ۞ and digits go; spaces collapse.
        assertEquals("عليم هدي", Arabic.normalize("۞ عَلِيمٌ ۚ ١٢  هُدًى"))
    }

    @Test fun wordsDropsEmptyTokens() {
        assertEquals(listOf("بسم", "الله"), Arabic.words("  بِسْمِ ۚ  ٱللَّهِ ، "))
    }

    @Test fun similarityIsEditDistanceWithHalfCostConfusables() {
        assertEquals(1.0, Arabic.similarity("الله", "الله"), 1e-9)
        // A plain substitution costs one edit over four letters: 1 − 1/4 = 0.75.
        assertEquals(0.75, Arabic.similarity("كتاب", "كتاف"), 1e-9)
        // ص for س is a confusable pair and costs half an edit: 1 − 0.5/4 = 0.875.
        assertEquals(0.875, Arabic.similarity("صراط", "سراط"), 1e-9)
        assertEquals(0.0, Arabic.similarity("", "قل"), 1e-9)
    }

    @Test fun similarityWaqfAcceptsPauseForms() {
        assertEquals(1.0, Arabic.similarityWaqf("رحمه", "رحمت"), 1e-9)   // ت paused as ه
        assertEquals(1.0, Arabic.similarityWaqf("رحم", "رحمه"), 1e-9)    // soft final ه unheard
        assertEquals(1.0, Arabic.similarityWaqf("هدا", "هدي"), 1e-9)     // tanween fath on ى
        assertEquals(1.0, Arabic.similarityWaqf("ماءا", "ماء"), 1e-9)    // tanween fath on ء
        // With no pause form involved, similarityWaqf gives the same value as plain similarity.
        assertEquals(Arabic.similarity("كتب", "كتاب"), Arabic.similarityWaqf("كتب", "كتاب"), 1e-9)
    }

    @Test fun isAllahTakesPrefixesOnly() {
        listOf("ٱللَّهِ", "لله", "والله", "بالله", "تالله", "فالله", "ولله", "فلله").forEach { assertTrue(it, Arabic.isAllah(it)) }
        listOf("اله", "كالله", "اللهم", "رسول").forEach { assertFalse(it, Arabic.isAllah(it)) }
    }
}
