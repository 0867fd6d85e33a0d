package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Quran

// Builds the annotated text of a Quran page: the surah header, the bismillah line,
// the ayah words with optional tajweed colouring and the ayah numbers.
private fun pageText(ayat: List<Ayah>, tajweed: Boolean, lk: Look): AnnotatedString {
    val sb = AnnotatedString.Builder()
    // Justified paragraphs stretch the spaces so every line is flush with
    // both margins. The paragraph is opened before an ayah's words when none
    // is open, closed before the centred surah/Bismillah headers and reopened
    // right after them, so it never nests.
    var justified = false
    fun closeParagraph() {
        if (justified) {
            sb.pop()
            justified = false
        }
    }
    for (a in ayat) {
        // A header is drawn only when the page holds an ayah numbered 1, so a surah continued from
        // an earlier page gets none.
        if (a.n == 1) {
            // surah header — frame-coloured text on a faint gold band.
            // The enclosing justified paragraph must end before these
            // centred headers and reopen after them, or its alignment
            // overrides the header's own.
            closeParagraph()
            val s = Quran.surah(a.surah)
            sb.withStyle(ParagraphStyle(textAlign = TextAlign.Center, lineHeight = 2.2.em)) {
                withStyle(SpanStyle(color = lk.frame, fontSize = 0.95.em,
                    background = lk.gold.copy(alpha = 0.16f))) {
                    append(trf("۞ سُورَةُ {0} ۞", s.name))
                }
                append("\n")
            }
            // Surah 1 and surah 9 get no separate Bismillah line; in the first it is counted as
            // ayah 1, and the ninth has none.
            if (a.surah != 1 && a.surah != 9) {
                sb.withStyle(ParagraphStyle(textAlign = TextAlign.Center)) {
                    append(tr("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"))
                }
            }
        }
        if (!justified) {
            sb.pushStyle(ParagraphStyle(textAlign = TextAlign.Justify))
            justified = true
        }
        a.words.forEachIndexed { i, w ->
            if (w.uthmani.isEmpty()) return@forEachIndexed
            if (tajweed) {
                val code = Tajweed.code(a.surah, a.n, i)
                // pass the whole word plus the previous word separately
                val prev = if (i > 0) a.words[i - 1].uthmani else null
                sb.append(Tajweed.annotate(code, w.uthmani, prev, lk.ink))
            } else {
                sb.append(w.uthmani)
            }
            sb.append(" ")
        }
        // ayah number in frame colour, wrapped in the ornate parentheses
        // U+FD3F / U+FD3E
        sb.withStyle(SpanStyle(color = lk.frame)) {
            append("﴿" + Quran.toArabicDigits(a.n) + "﴾")
        }
        sb.append(" ")
    }
    // The last ayah leaves the justified paragraph open, so it is closed here to keep every push
    // matched by a pop.
    closeParagraph()
    return sb.toAnnotatedString()
}

internal fun setZoomValue(zoomState: MutableFloatState, value: Float) {
    zoomState.floatValue = value
}
