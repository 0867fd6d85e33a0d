/*
 * Kid home card that sums up the sticker album for one profile. Album.count gives the earned
 * total, surahDone picks which stickers to preview, and a tap goes to the album route.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran

/** Kid home card of the sticker album: how many surah stickers are earned, the latest few; opens the album. */
@Composable
fun AlbumCard(p: Profile) {
    val n = Album.count(p)
    // Quran.surahs is in id order, so these are the five highest-numbered done surahs, not the
    // most recently finished ones: with 1 and 108..114 done it shows 110..114.
    val latest = Quran.surahs.filter { surahDone(p, it) }.takeLast(5).map { Album.sticker(it.id) }
    Card(Modifier.fillMaxWidth(), onClick = { Nav.go(Route.Album) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("📒", fontSize = 32.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(tr("ألبوم ملصقات السور"), fontWeight = FontWeight.Bold, fontFamily = cairo, fontSize = 15.sp)
                // The total is Quran.surahs.size, so before Quran.load succeeds the list is empty
                // and the card reads a count out of zero.
                Text(trf("{0} من {1} ملصق", ar(n), ar(Quran.surahs.size)), color = C.muted, fontFamily = cairo, fontSize = 12.sp)
            }
            // No sticker yet: a lock until the first surah is complete.
            Text(if (latest.isEmpty()) "🔒" else latest.joinToString(" "), fontSize = 20.sp)
        }
    }
}
