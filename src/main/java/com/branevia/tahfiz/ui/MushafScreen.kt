/*
 * Shows one surah as a scrolling ayah list, with its position and playback driven by the shared
 * Tilawa player object. MushafScreen wraps the body in Rtl. The body keeps the shown surah in a
 * local int state and hands that state to the header, ayah and footer items so they can read or
 * change it. One effect installs the surah-end callback that moves the screen and playback to the
 * next surah. Another scrolls the list whenever Tilawa's surah or ayah changes. The dock works out
 * its label and click action from Tilawa's loading, playing, surah and ayah fields, and the save
 * pill reads download progress from Tilawa.saved under a "reciter|surah" key.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Tilawa
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran

/**
 * Reader for one surah with continuous recitation: reciter and speed controls,
 * an ayah list that follows the playing ayah, a surah picker dialog and a player
 * dock with a save-for-offline toggle. When a surah ends, playback chains into the next one.
 */
@Composable
fun MushafScreen(start: Int) {
    Rtl {
        MushafScreenBody(start)
    }
}

@Composable
private fun MushafScreenBody(start: Int) {
    // The state object itself is kept, not only the delegate, so that BismillahHeader, AyahItem
    // and SurahNavItem share it and writes from any of them recompose this screen; remember has no
    // key, so a later change to start is ignored.
    val surahState = remember { mutableIntStateOf(start) }
    var surah by surahState
    val accent = LocalAccent.current
    val s = Quran.surah(surah)
    val list = rememberLazyListState()
    // True only when the player is on this screen's surah; playing surah 2 while surah 3 is shown
    // gives false, so the dock treats it as idle here.
    val playing = Tilawa.surah == surah && (Tilawa.playing || Tilawa.loading)
    // Surah picker dialog state and its search query.
    var pick by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Continuous reading: when a surah reaches its end, chain into the next one.
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is installed once per entry into composition; at surah 114 nothing
        // happens, while cur = 36 shows surah 37 and plays it from ayah 1.
        Tilawa.onSurahEnd = { cur ->
            if (cur < 114) {
                surah = cur + 1
                Tilawa.play(cur + 1, 1)
            }
        }
        // Its result is the cleanup that DisposableEffect runs when the screen leaves composition.
        TilawaStopper()
    }

    // Scroll to the playing ayah; item 0 is the surah header.
    LaunchedEffect(Tilawa.ayah, Tilawa.surah) {
        // The header takes index 0, so ayah n sits at list index n; ayah 5 scrolls to the fifth
        // AyahItem (i = 4); position 0 and other surahs are skipped.
        if (Tilawa.surah == surah && Tilawa.ayah > 0) list.animateScrollToItem(Tilawa.ayah)
    }

    Column(Modifier.fillMaxSize()) {
        // Playback is stopped before leaving, so audio does not continue after navigating back.
        Header("🎧 ${s.title}", { Tilawa.stop(); Nav.back() }) {
            Pill(tr("📑 اختر السورة"), Color.White.copy(alpha = 0.92f), modifier = Modifier.clickable { pick = true })
        }

        // Reciter + speed controls
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (r in Tilawa.reciters) {
                    Pill(
                        r.name,
                        if (r.id == Tilawa.reciter) accent else C.cream,
                        if (r.id == Tilawa.reciter) Color.White else C.ink,
                        Modifier.clickable {
                            // Read this before switching reciter. Only a recitation that was
                            // already playing restarts with the new voice, in its own surah at the
                            // current ayah or at ayah 1 when there is no position.
                            val wasPlaying = Tilawa.playing
                            Tilawa.reciter = r.id
                            // coerceAtLeast turns an ayah of 0 into 1, so a restart never asks for
                            // a position before the first ayah.
                            if (wasPlaying) Tilawa.play(Tilawa.surah, Tilawa.ayah.coerceAtLeast(1))
                        }
                    )
                }
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tr("السرعة:"), fontSize = 13.sp, fontFamily = cairo, color = C.muted)
                val speeds = listOf(0.75f to tr("٠٫٧٥"), 1.0f to tr("عادية"), 1.25f to tr("١٫٢٥"), 1.5f to tr("١٫٥"), 2.0f to tr("٢"))
                // The highlight uses an exact float comparison, so a speed not in this list leaves
                // every pill unhighlighted.
                for ((v, l) in speeds) Pill(l, if (Tilawa.speed == v) accent else C.cream, if (Tilawa.speed == v) Color.White else C.ink,
                    Modifier.clickable { Tilawa.setRate(v) })
            }
        }

        // Ayah list of the current surah, framed by a header and a footer item
        LazyColumn(
            Modifier.weight(1f),
            state = list,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { BismillahHeader(surahState) }
            // List indices 1..count hold the ayahs and index count + 1 holds the footer, which
            // matches the offset used by the scroll effect.
            items(s.count) { i ->
                AyahItem(i, accent, surahState)
            }
            item { SurahNavItem(surahState) }
        }

        // ── Jump to any surah ──
        if (pick) {
            AlertDialog(
                onDismissRequest = { pick = false },
                confirmButton = { TextButton(onClick = { pick = false }) { Text(tr("إغلاق")) } },
                title = { Text(tr("📑 اختر السورة")) },
                text = {
                    Column {
                        OutlinedTextField(
                            value = query, onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("ابحث")) },
                            singleLine = true
                        )
                        val trimmed = query.trim()
                        LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                            // Re-filtered on every recomposition of the dialog using the trimmed
                            // query, so leading or trailing spaces do not change the result.
                            val filtered = Quran.surahs.filter { it.matches(trimmed) }
                            items(filtered) { item ->
                                SurahPickItem(item, surah) { n ->
                                    surah = n
                                    pick = false
                                    query = ""
                                }
                            }
                        }
                    }
                }
            )
        }

        // Status / error strip
        Tilawa.error?.let {
            // Shown only while Tilawa.error is non-null.
            Text(
                it, fontSize = 13.sp, fontFamily = cairo,
                modifier = Modifier.fillMaxWidth().background(C.goldSoft).padding(10.dp),
                textAlign = TextAlign.Center
            )
        }

        // ── Player dock ──
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Branch order matters: loading this surah wins over everything else; then actual
                // playback here gives pause; a stored position here gives resume; otherwise the
                // label offers playback from the start.
                val main = when {
                    Tilawa.loading && Tilawa.surah == surah -> tr("جارٍ التحميل…")
                    playing && Tilawa.playing -> tr("إيقاف مؤقت")
                    Tilawa.surah == surah && Tilawa.ayah > 0 -> tr("متابعة")
                    else -> tr("استمع للسورة كاملة")
                }
                // The click mirrors the label's branches, except while loading: then it resumes if
                // an ayah is set and otherwise plays from ayah 1.
                BigButton(main, Modifier.weight(1f), emoji = if (playing && Tilawa.playing) "⏸" else "▶️") {
                    when {
                        playing && Tilawa.playing -> Tilawa.pause()
                        Tilawa.surah == surah && Tilawa.ayah > 0 -> Tilawa.resume()
                        else -> Tilawa.play(surah, 1)
                    }
                }
                // Save-for-offline toggle
                val key = "${Tilawa.reciter}|$surah"
                // Values of sv, as read below: 100 means done, 0..99 is a percentage, -1 shows the
                // retry label, and null falls through to isSaved or the plain save label.
                val sv = Tilawa.saved[key]
                val saveLabel = when {
                    sv == 100 || Tilawa.isSaved(Tilawa.reciter, surah) -> tr("✓ محفوظة")
                    // ar formats the percentage before trf places it into the label, so 42 shows
                    // as the Arabic form of 42 followed by the percent sign.
                    sv != null && sv in 0..99 -> trf("⬇ {0}٪", ar(sv))
                    sv == -1 -> tr("⚠ أعد")
                    else -> tr("⬇ احفظ")
                }
                Pill(saveLabel, C.goldSoft, modifier = Modifier.clickable {
                    // Removing the entry first drops any earlier progress or -1 value, so the
                    // label falls back until the new save call writes progress under this key.
                    Tilawa.saved.remove(key)
                    Tilawa.save(Tilawa.reciter, surah)
                })
            }
            // Static hint line; tr is applied to it like every other visible string on this
            // screen.
            Text(
                tr("تلاوة متصلة كما سُجّلت • اضغط أي آية للانتقال إليها • احفظ السورة لتسمعها بدون إنترنت"),
                fontSize = 11.sp, fontFamily = cairo, color = C.muted, textAlign = TextAlign.Center
            )
        }
    }
}
