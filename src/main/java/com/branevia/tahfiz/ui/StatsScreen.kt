package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Store

/** The adult's numbers: memorised, streak, surahs, and the ayat recited on each of the last days. */
@Composable
fun StatsScreen() {
    val p = Store.state.current ?: return
    val today = Day.today()
    // Oldest first, today last; a day without an entry counts 0.
    val days = (today - 13..today).map { p.history[it] ?: 0 }
    val top = days.max().coerceAtLeast(1)
    val accent = LocalAccent.current
    Column(Modifier.fillMaxSize()) {
        Header("📊 " + tr("إحصائيات"), { Nav.back() })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth()) { AdultHomeStats(p, 6236)() }
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    // As on the home header: a streak counts only if the last active day was today or yesterday.
                    StatChip("🔥", ar(if (p.lastDay >= today - 1) p.streak else 0), tr("أيام متتالية"))
                    StatChip("🏆", ar(p.bestStreak), tr("أطول سلسلة"))
                    StatChip("💎", ar(p.perfectSurahs), tr("سورة متقنة"))
                    StatChip("⭐", ar(p.totalStars), tr("نجمة"))
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column {
                    SectionTitle(trf("آخر {0} يوماً: {1} آية", ar(days.size), ar(days.sum())))
                    Row(Modifier.fillMaxWidth().height(130.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Bottom) {
                        days.forEachIndexed { i, n ->
                            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom,
                                horizontalAlignment = Alignment.CenterHorizontally) {
                                if (n > 0) Text(ar(n), color = C.muted, fontSize = 10.sp, fontFamily = cairo, maxLines = 1)
                                Box(Modifier.fillMaxWidth().fillMaxHeight(0.8f * n / top + 0.02f)
                                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                    .background(if (i == days.lastIndex) accent else accent.copy(alpha = 0.45f)))
                            }
                        }
                    }
                }
            }
        }
        BottomBar(Route.Stats)
    }
}
