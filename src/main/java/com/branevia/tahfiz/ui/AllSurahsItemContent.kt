/*
 * Builds the header of the surah list as a lambda that runs inside a lazy list item, with a search
 * field, an optional voice button, quick-pick pills, a juz filter row and a hint. It holds no
 * state of its own: the caller owns query and juz, and every control reads or writes those two
 * values. The voice result, the juz-30 pill and the filter row each set juz, and the first two
 * also set query. Quick picks only navigate and leave both values as they are.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Remote

// Header item of the surah list: search field, quick picks, juz filter and hint.
internal fun allSurahsItemContent(
    query: MutableState<String>,
    juz: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Search bar
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each keystroke goes straight into query, and juz is left alone, so a text search and
            // a juz choice can be active together.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text(tr("ابحث عن سورة: اسم أو رقم")) },
                modifier = Modifier.weight(1f),
                singleLine = true,
            )
            // The button appears only while Remote.voiceSearch is true, and it is checked on each
            // recomposition. A result replaces query and resets juz to 0, the "all" entry of the
            // filter row.
            if (Remote.voiceSearch) {
                // Voice: speak the surah name or number → prefill the search.
                VoiceSearchButton(onResult = {
                    query.value = it; juz.intValue = 0
                })
            }
        }

        // Most memorized quick picks
        Text(
            tr("الأكثر حفظاً"), color = C.muted, fontSize = 13.sp, fontFamily = Cairo
        )
        // These numbers go both to Quran.surah and to Route.SurahInfo, and the pills are shown in
        // this order.
        val quick = listOf(36, 67, 18, 1, 55, 56, 112, 2)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            quick.forEach { n ->
                val s = Quran.surah(n)
                // When I18n.surahName gives a name, the label is "that name · s.name"; when it
                // gives null, the label is s.name alone.
                val nm = I18n.surahName(n)?.let {"$it · ${s.name}"} ?: s.name
                // A tap here opens that surah's info route and does not change query or juz.
                Pill(
                    "⭐ $nm",
                    C.gold.copy(alpha = 0.18f),
                    C.ink,
                    modifier = Modifier.clickable { Nav.go(Route.SurahInfo(n)) }
                )
            }
            // A tap sets juz to 30 and clears query, so the leftover text is dropped.
            Pill(
                tr("📗 جزء عمّ"),
                C.gold.copy(alpha = 0.18f),
                C.ink,
                modifier = Modifier.clickable { juz.intValue = 30; query.value = "" })
        }

        // Juz filter
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            (0..30).forEach { j ->
                val lbl =
                    if (j == 0) tr("الكل") else trf("جزء {0}", ar(j))
                // The values 0 to 30 are distinct, so at most one pill is highlighted, and a juz
                // outside that range highlights none.
                val active = j == juz.intValue
                // The active pill uses the accent colour with white text, and the others swap
                // these two.
                Pill(
                    lbl,
                    if (active) LocalAccent.current else Color.White,
                    if (active) Color.White else C.ink,
                    modifier = Modifier.clickable { juz.intValue = j },
                )
            }
        }
        // Hint
        Text(
            tr("اضغط على السورة لتختار: حفظ مع الشيخ أو تسميع"),
            color = C.muted,
            fontSize = 13.sp,
            fontFamily = Cairo
        )
    }
}
