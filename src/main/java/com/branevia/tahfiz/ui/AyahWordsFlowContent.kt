/*
 * Renders one ayah inside a FlowRow: each word becomes a tinted, clickable text tile, and a number
 * mark in the accent colour follows the last word. Each tile's look comes from the recitation
 * state in the session: the word's entry in session.status, whether it sits at session.cursor, and
 * the hidden flag. Those three values set the text colour, the tile colour, the scale and whether
 * tajweed colouring is applied. Tapping a tajweed-coloured word calls explainWordRules, which
 * replaces session.msg with an INFO message.
 */
package com.branevia.tahfiz.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Word

// Content of an ayah's FlowRow: every word as a status-coloured chip, followed by the ayah number.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AyahWordsFlowContent(
    ayah: Ayah,
    acc: Color,
    start: Int,
    session: ReciteSession,
    breatheAnim: State<Float>,
    hidden: Boolean,
    child: Boolean,
) {
        // Words whose uthmani text is empty draw nothing, but they still advance i, so start + i
        // stays aligned with the ayah's word positions.
        ayah.words.forEachIndexed { i, word ->

            if (word.uthmani.isNotEmpty()) {
                // start is the global index of the ayah's first word; for example, start 10 and i
                // 2 give wi 12.
                val wi = start + i
                val ws = session.status[wi]
                val isCursor = wi == session.cursor
                // Only the cursor word reads breatheAnim; every other word uses alpha 0.
                val breathe = if (isCursor) breatheAnim.value else 0f
                val fg = when (ws) {
                    WS.CORRECT -> C.ink
                    WS.LIVE -> C.ok
                    WS.SELF -> C.self
                    WS.REVEALED -> C.help
                    WS.ERROR -> C.err
                    // Pending words are invisible while the text is hidden.
                    WS.PENDING -> if (hidden) Color.Transparent else C.muted
                }
                // A hidden pending word keeps a neutral placeholder tile; the cursor word breathes in the accent colour.
                val bg = when {
                    // ERROR is tested first, so an error word at the cursor gets errSoft rather
                    // than the breathing accent.
                    ws == WS.ERROR -> C.errSoft
                    ws == WS.PENDING && hidden ->
                        if (isCursor) acc.copy(alpha = breathe) else Color(0xFFE9E5DC)
                    isCursor -> acc.copy(alpha = breathe)
                    else -> Color.Transparent
                }
                // This holds the previous word's text, or null for the first word. It is passed to
                // the Tajweed calls alongside the current word.
                val prev = if (i > 0) ayah.words[i - 1].uthmani else null
                // The lookup uses the in-ayah index i, not the global index wi.
                val code = Tajweed.code(ayah.surah, ayah.n, i)
                // Tajweed colouring applies only to CORRECT and LIVE words, and to PENDING words
                // while the text is visible. This flag also enables the tap handler.
                val showTajweed = Store.state.settings.tajweed &&
                        (ws == WS.CORRECT || ws == WS.LIVE ||
                                (ws == WS.PENDING && !hidden))
                // CORRECT, SELF and LIVE words sit at full size, and all other words shrink to
                // 0.98. The spring animates the change whenever the status changes.
                val scale by animateFloatAsState(
                    if (ws == WS.CORRECT || ws == WS.SELF || ws == WS.LIVE) 1f else 0.98f,
                    spring(0.4f), label = "w"
                )
                val text = when {
                    ws == WS.ERROR && hidden -> AnnotatedString(tr("؟ ؟ ؟"))
                    showTajweed -> Tajweed.annotate(code, word.uthmani, prev, fg)
                    else -> AnnotatedString(word.uthmani)
                }
                // A hidden error shows placeholder marks in Cairo instead of the Quran font.
                val badgeFont = if (ws == WS.ERROR && hidden) cairo else quranFont
                val badgeFontSp = if (child) 27.sp else 25.sp
                val badgeColor = if (ws == WS.ERROR && hidden) C.err else fg
                // Keying on code, word, prev and session keeps the same click lambda across
                // recompositions until one of these changes.
                val onWordClick = remember(code, word, prev, session) {
                    { explainWordRules(session, code, word, prev) }
                }
                Text(
                    text, Modifier.scale(scale).clip(RoundedCornerShape(10.dp)).background(bg)
                        .clickable(enabled = showTajweed, onClick = onWordClick)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = badgeColor, fontSize = badgeFontSp, fontFamily = badgeFont
                )

            }
        }
        val label = "﴿" + Quran.toArabicDigits(ayah.n) + "﴾"
        Text(
            label,
            Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            color = acc, fontSize = 22.sp, fontFamily = quranFont
        )
}

// Tapping a word explains the tajweed rules it contains.
private fun explainWordRules(session: ReciteSession, code: String?, word: Word, prev: String?) {
        // The three listed rule keys are dropped, and mapNotNull also drops any key with no entry
        // in Tajweed.rules.
        val rules = Tajweed.rulesIn(code, word.uthmani, prev).filter { it !in setOf('h', 'l', 'x') }
            .mapNotNull { Tajweed.rules[it] }
        // Each tap overwrites any earlier message. When no rules remain, the message names the
        // word; otherwise it shows one line per rule with its name and description.
        session.msg = Msg(
            if (rules.isEmpty()) trf("«{0}»: لا أحكام خاصة في هذه الكلمة", word.uthmani)
            else rules.joinToString("\n") { "🎨 ${it.name}: ${it.desc}" },
            MsgKind.INFO,
        )
    }
