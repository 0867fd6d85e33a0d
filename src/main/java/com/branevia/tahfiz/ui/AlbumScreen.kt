/*
 * Full sticker album for the current profile: a grid with one cell per surah in Quran.surahs. A
 * cell shows the sticker on a gold background when surahDone holds for it, else a lock on the line
 * colour. The header pill repeats the Album.count total out of the number of surahs.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

/** The surah sticker album: a sticker for each surah done, locked otherwise. */
@Composable
fun AlbumScreen() {
    // With no current profile nothing is drawn, not even the header.
    val p = Store.state.current ?: return
    Column(Modifier.fillMaxSize()) {
        Header(tr("📒 ألبوم ملصقات السور"), { Nav.back() }) { Pill(ar(Album.count(p)) + "/" + ar(Quran.surahs.size), Color.White) }
        // Adaptive columns fit as many cells as they can, each at least 84 dp wide; weight(1f)
        // gives the grid all the height below the header.
        LazyVerticalGrid(GridCells.Adaptive(84.dp), Modifier.weight(1f), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by surah id keeps each cell's identity stable when the list is composed
            // again.
            items(Quran.surahs, key = { it.id }) { s ->
                val done = surahDone(p, s)
                Column(Modifier.clip(RoundedCornerShape(16.dp)).background(if (done) C.goldSoft else C.line).padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (done) Album.sticker(s.id) else "🔒", fontSize = 34.sp)
                    // Names stay on one line, so a long surah name is cut rather than wrapped.
                    Text(s.name, color = if (done) C.ink else C.muted, fontSize = 11.sp, fontFamily = cairo, maxLines = 1)
                }
            }
        }
    }
}
