package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Surah

private var farmCalled = false

/**
 * A verse counts as memorised when it has at least one star; a verse with no entry under its
 * "surahId:verse" key counts as zero.
 */
fun surahDone(p: Profile, s: Surah) = s.ayat.all { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
fun surahFrac(p: Profile, s: Surah): Float {
  val d = s.ayat.count { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
  // Example: 3 starred verses out of 7 gives about 0.43.
  return d / s.count.toFloat()
}
fun nextSurah(p: Profile): Surah =
  Quran.kidsPath.map { Quran.surah(it) }.firstOrNull { !surahDone(p, it) } ?: Quran.surah(1)

/** القطعة التالية: تبدأ من أول آية غير محفوظة، وتُحفظ على دفعات صغيرة (٧ آيات للطفل و١٠ للكبير). */
fun nextChunk(p: Profile, s: Surah): Pair<Int, Int> {
  // A child gets the whole surah if it has 20 verses or fewer, otherwise 7 at a time. An adult
  // gets the whole surah up to 15 verses, otherwise 10 at a time.
  val lim = if (p.isChild()) if (s.count > 20) 7 else s.count else if (s.count > 15) 10 else s.count
  // If every verse already has stars, this restarts at verse 1.
  val start = s.ayat.firstOrNull { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 == 0 }?.n ?: 1
  // A surah that fits in one batch always runs from verse 1. Otherwise, for an adult with 30
  // verses whose first unstarred verse is 25, the range is 25 to 30.
  return (if (s.count <= lim) 1 else start) to minOf(s.count, start + lim - 1)
}

fun startSurah(p: Profile, s: Surah) { val (f, t) = nextChunk(p, s); Nav.go(Route.Recite(s.id, f, t)) }
fun learnSurah(p: Profile, s: Surah) {
  val lim = if (p.isChild()) 3 else 5
  val start = s.ayat.firstOrNull { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 == 0 }?.n ?: 1
  Nav.go(Route.Learn(s.id, start, minOf(s.count, start + lim - 1)))
}

/* ═══════════ شريط سفلي ═══════════ */
@Composable fun BottomBar(current: Route) {
  // Nothing is drawn until there is a current state.
  val st = Store.state.current ?: return; val accent = LocalAccent.current
  val dueCount = st.dueAyat().size
  data class T(val route: Route, val icon: String, val label: String)
  val tabs = buildList {
    add(T(Route.Home, "🏠", tr("الرئيسية"))); add(T(Route.Review, "🔁", if (dueCount > 0) trf("مراجعة ({0})", ar(dueCount)) else tr("مراجعة")))
    if (st.isChild()) { add(T(Route.Garden, "🚜", tr("مزرعتي"))); add(T(Route.Shop, "🛍️", tr("المتجر"))); add(T(Route.Badges, "🏅", tr("أوسمتي"))) }
    else { add(T(Route.Read(1), "📖", tr("المصحف"))); add(T(Route.Stats, "📊", tr("إحصائيات"))) }
  }
  Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 0.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
    tabs.forEach { t ->
      val sel = t.route == current
      Column(Modifier.clip(RoundedCornerShape(14.dp)).background(if (sel) accent.copy(alpha = .12f) else Color.Transparent)
        .clickable { if (t.route == Route.Home) Nav.reset(Route.Home) else { Nav.reset(Route.Home); Nav.go(t.route) } }
        .padding(horizontal = 8.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t.icon, fontSize = 22.sp)
        Text(t.label, color = if (sel) accent else C.muted, fontSize = 11.sp,
          fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, fontFamily = cairo)
      }
    }
  }
}
