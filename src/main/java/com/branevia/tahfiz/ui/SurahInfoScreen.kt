package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

/** A surah's card, opened from every surah row: its facts, the profile's progress and the ways in. */
@Composable
fun SurahInfoScreen(id: Int) {
    val p = Store.state.current ?: return
    val s = Quran.surah(id)
    val f = surahFrac(p, s)
    val memorised = s.ayat.count { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
    Column(Modifier.fillMaxSize()) {
        Header(s.title, { Nav.back() }) { ReciterChip(s.id) }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (f >= 1f) Album.sticker(s.id) else "📖", fontSize = 44.sp)
                    Text(s.name, fontSize = 30.sp, fontFamily = quranFont)
                    Text(s.nameEn, color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                    Text(
                        trf("{0} آية • {1} • الجزء {2}", ar(s.count), tr(if (s.meccan) "مكية" else "مدنية"), ar(s.juz)),
                        color = C.muted, fontSize = 14.sp, fontFamily = cairo
                    )
                    Spacer(Modifier.height(10.dp))
                    ProgressBar(f, color = if (f >= 1f) C.gold else LocalAccent.current)
                    Text(trf("{0} / {1} آيات", ar(memorised), ar(s.count)), color = C.muted, fontFamily = cairo)
                }
            }
            BigButton(trf("احفظ {0} مع الشيخ", s.title), Modifier.fillMaxWidth(), emoji = "👂") { learnSurah(p, s) }
            BigButton(trf("سمّع {0} من حفظك", s.title), Modifier.fillMaxWidth(), LocalAccent.current.copy(alpha = 0.8f), emoji = "🎤") { startSurah(p, s) }
            BigButton(tr("التلاوة: استمع للسور كاملة"), Modifier.fillMaxWidth(), color = Color(0xFF3E7C8C), emoji = "🎧") { Nav.go(Route.Mushaf(s.id)) }
            BigButton(tr("القراءة الصامتة من المصحف"), Modifier.fillMaxWidth(), color = Color(0xFF6B5B3E), emoji = "📖") { Nav.go(Route.Read(s.id)) }
        }
    }
}
