package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

/** Today's review: the ayat Srs has made due, by surah; each surah's due range is recited as a review. */
@Composable
fun ReviewScreen() {
    val p = Store.state.current ?: return
    val due = p.dueAyat()
    // "surah:ayah" keys → surah id to its due ayah numbers, in mushaf order.
    val bySurah = due.keys.map { it.split(":") }
        .groupBy({ it[0].toInt() }, { it[1].toInt() })
        .toSortedMap().map { (s, ns) -> s to ns.sorted() }
    Column(Modifier.fillMaxSize()) {
        Header("🔁 " + tr("مراجعة"), { Nav.back() }) { Pill(ar(due.size), Color.White) }
        if (bySurah.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { ReviewMessage(p)() }
        } else {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(bySurah, key = { it.first }) { (id, ns) ->
                    val from = ns.first(); val to = ns.last()
                    Card(Modifier.fillMaxWidth(), onClick = { Nav.go(Route.Recite(id, from, to, review = true)) }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Column(Modifier.weight(1f)) {
                                Text(Quran.surah(id).title, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                                Text(trf("الآيات {0}–{1}", ar(from), ar(to)), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                                Text(trf("مراجعة {0} آية", ar(ns.size)), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                            }
                            Text("🎤", fontSize = 26.sp)
                        }
                    }
                }
            }
        }
        BottomBar(Route.Review)
    }
}
