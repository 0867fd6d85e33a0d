/*
 * Builds the adult home screen as a single lazy-list item: a column of profile cards, a review
 * button, actions on one chosen surah, then a search field and a juz selector. The query text and
 * selected juz live in states passed in by the caller, so every edit and pill tap here is written
 * straight back to the caller.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran

/** Adult home item: daily cards, revision, memorisation and reading shortcuts, search field and juz filter. */
@Composable
internal fun LazyItemScope.AdultHomeItem(
    profile: Profile,
    totalAyat: Int,
    query: MutableState<String>,
    juz: MutableIntState
) {
    // Cards render in fixed order; each receives the same profile.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NoticeBanner()
        RamadanCard(profile)
        KhatmaCard(profile)
        QadaCard(profile)
        FamilyChallengeCard(profile)
        // AdultHomeStats returns a composable function, which is invoked immediately inside the
        // card.
        Card(Modifier.fillMaxWidth()) { AdultHomeStats(profile, totalAyat)() }
        AdultGoalCard(profile)
        val due = profile.dueAyat()
        // The review button appears only when at least one ayah is due, and its label shows that
        // count, for example 7 due ayat give a count of 7.
        if (due.isNotEmpty()) {
            BigButton(trf("مراجعة اليوم: {0} آية", ar(due.size)), Modifier.fillMaxWidth(), C.gold, "🔁") { Nav.go(Route.Review) }
        }
        // The surah in progress, or the next one to start
        val learning = Quran.surahs.firstOrNull { val f = surahFrac(profile, it); f > 0f && f < 1f } ?: nextSurah(profile)
        // Both buttons, the caption and both navigation buttons below use the same surah picked
        // above, so they always refer to one surah.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            BigButton(tr("حفظ جديد"), Modifier.weight(1f), emoji = "👂") {
                learnSurah(profile, learning)
            }
            BigButton(tr("تسميع"), Modifier.weight(1f), emoji = "🎤") {
                startSurah(profile, learning)
            }
        }
        Text(trf("الحالية: {0}", learning.title), color = C.muted, fontSize = 13.sp, fontFamily = Cairo)
        BigButton(tr("التلاوة: استمع للسور كاملة"), Modifier.fillMaxWidth(), color = Color(0xFF3E7C8C), emoji = "🎧") {
            Nav.go(Route.Mushaf(learning.id))
        }
        BigButton(tr("القراءة الصامتة من المصحف"), Modifier.fillMaxWidth(), color = Color(0xFF6B5B3E), emoji = "📖") {
            Nav.go(Route.Read(learning.id))
        }
        // The field writes each keystroke into the caller's query state.
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("بحث")) }, singleLine = true)
        // Scrolls horizontally because 31 pills do not fit on screen.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            (0..30).forEach { j ->
                val label = if (j == 0) tr("الكل") else trf("جزء {0}", ar(j))
                // Value 0 gets its own label and 1 to 30 a numbered one. The selected pill is
                // drawn in the accent colour with white text, and the others in white with ink
                // text. Tapping stores j as the new juz.
                Pill(label, if (j == juz.intValue) LocalAccent.current else Color.White, if (j == juz.intValue) Color.White else C.ink,
                    Modifier.clickable { juz.intValue = j })
            }
        }
    }
}
