package com.branevia.tahfiz.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CtcTest {
    private val vocab = listOf("<unk>", "▁بسم", "▁ال", "له", "▁", "م", "▁؟")
    private val B = vocab.size   // blank is the extra last index

    /** Log-probs whose argmax per frame is [ids]. */
    private fun lp(vararg ids: Int) = Array(ids.size) { t -> FloatArray(vocab.size + 1) { if (it == ids[t]) 0f else -9f } }

    @Test fun collapsesRepeatsSplitsWordsAtMarker() {
        // frames: 0 B, 1-2 ▁بسم, 3 B, 4 ▁ال, 5-6 له, 7 <unk>, 8 ▁, 9 م, 10 B, 11 م, 12 ▁؟
        val r = Ctc.greedy(lp(B, 1, 1, B, 2, 3, 3, 0, 4, 5, B, 5, 6), vocab)
        assertEquals("بسم الله مم", r.text)
        assertEquals(listOf(1, 4, 8), r.wordStarts)
        assertEquals(Arabic.words(r.text).size, r.wordStarts.size)
    }

    @Test fun firstPieceWithoutMarkerStillStartsAWord() {
        assertEquals(Ctc.Result("لهم", listOf(2)), Ctc.greedy(lp(B, B, 3, 5, B), vocab))
    }
}
