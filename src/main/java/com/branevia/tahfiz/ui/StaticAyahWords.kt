/*
 * Emits one Text per non-empty word of an ayah, then the ayah's number between ornate brackets.
 * When the stored tajweed setting is on, each word is coloured from the tajweed spans for its
 * surah, ayah and word index. Otherwise it stays plain. The dim flag switches the word colour from
 * ink to muted.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

// Renders the words of an ayah, optionally tajweed-coloured, followed by its number.
@OptIn(ExperimentalLayoutApi::class)
private class StaticAyahWords(
        private val ayah: Ayah,
        private val ayahNumber: Int,
        private val surah: Int,
        private val dim: Boolean
) {

    @Composable
    operator fun invoke(scope: FlowRowScope) {
        ayah.words.forEachIndexed { index, word ->
            if (word.uthmani.isNotEmpty()) {
                val text = if (Store.state.settings.tajweed) {
                    val spans = Tajweed.code(surah, ayahNumber, index)
                    // The preceding word, or null for the first, is passed to annotate with the
                    // current word.
                    val prev = if (index > 0) ayah.words[index - 1].uthmani
                           else null
                    val base = if (dim) C.muted else C.ink
                    Tajweed.annotate(spans, word.uthmani, prev, base)
                } else {
                    AnnotatedString(word.uthmani)
                }
                Text(
                        text = text,
                        modifier = Modifier.padding(
                                horizontal = 4.dp
                        ),
                        color = if (dim) C.muted else C.ink,
                        fontSize = 24.sp,
                        fontFamily = quranFont
                )
            }
        }
        // The number marker uses the accent colour and ignores dim. For example, ayah 12 is
        // written in Arabic digits between the brackets.
        Text(
                text = "﴿" + Quran.toArabicDigits(ayahNumber) + "﴾",
                color = LocalAccent.current,
                fontSize = 20.sp,
                fontFamily = quranFont
        )
    }
}
