package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import kotlinx.coroutines.launch

/**
 * Renders the reader for a starting page. The pager works on 0-based indices 0..603, while
 * everything shown to the user is 1-based.
 */
@Composable
private fun ReadScreenBody(page: Int) {
    // load the page layout once
    remember { Qcf.loadLayout(); 0 }
    val settings = Store.state.settings
    val cfg = androidx.compose.ui.platform.LocalConfiguration.current
    val wide = cfg.screenWidthDp >= 600

    // Simpler rule: wide (tablet) honours the toggle; narrow (phone) honours the toggle
    val useLarge = if (wide) settings.readLarge else settings.readLarge

    val lk = look(settings.readPaper, settings.readNight)
    // Pages.pageOf gives a 1-based page, so it is shifted by one for the pager; a result of 1
    // opens index 0.
    val startIndex = Pages.pageOf(page) - 1
    // The page count is fixed at 604 regardless of the content loaded.
    val pager = rememberPagerState(initialPage = startIndex, pageCount = { 604 })
    val scope = rememberCoroutineScope()
    var showIndex by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var zoomed by remember { mutableStateOf(false) } // pinch-zoom state

    val curPage = pager.currentPage + 1
    // Pages.pages is indexed by the 0-based pager index. A page with no entries yields null, and
    // then the header falls back to a generic title and the juz to 1.
    val first = Pages.pages[pager.currentPage].firstOrNull()

    // prepare the pages around the current one as you turn
    LaunchedEffect(curPage) {
        // Prepares a window of one page behind and two ahead; on page 10 that is 9, 10, 11 and 12.
        // Keying on curPage restarts the loop on every turn.
        for (p in (curPage - 1)..(curPage + 2)) Qcf.ensure(p)
    }

    Column(Modifier.fillMaxSize().background(lk.edge)) {
        // ── slim header ─────────────────────────────────────
        Header(
            first?.let { Quran.surah(it.surah).title } ?: tr("المصحف"),
            onBack = { Nav.back() },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Pill(if (useLarge) tr("📄 الصفحة") else tr("🔍 خط كبير"),
                    Color.White.copy(.92f), modifier = Modifier.clickable {
                        // Stores the inverse of the value the screen currently uses, so the pill
                        // label and the result of the tap always match.
                        Store.settings { it.copy(readLarge = !useLarge) }
                    })
                Pill("⋯", Color.White.copy(.92f), modifier = Modifier.clickable { showMenu = true })
            }
        }

        // ── mini-bar: juz + font − + size + page count ──────
        Row(
            Modifier.fillMaxWidth().background(lk.paper)
                .padding(horizontal = 14.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(trf("الجزء {0}", ar(first?.juz ?: 1)), fontSize = 12.sp, fontFamily = cairo,
                color = lk.frame, modifier = Modifier.weight(1f))
            if (useLarge) {
                Pill(tr("أ−"), lk.edge, lk.ink, Modifier.clickable {
                    // Shrinks in steps of 3 and never goes below 18; 20 becomes 18, not 17.
                    Store.settings { it.copy(readSize = (it.readSize - 3f).coerceAtLeast(18f)) }
                })
                Text("  ", fontSize = 12.sp)
                Pill(tr("أ+"), lk.edge, lk.ink, Modifier.clickable {
                    // Grows in steps of 3 and never goes above 60; 58 becomes 60.
                    Store.settings { it.copy(readSize = (it.readSize + 3f).coerceAtMost(60f)) }
                })
                Text("  ", fontSize = 12.sp)
            }
            Text(trf("صفحة {0} من {1}", ar(pager.currentPage + 1), ar(604)),
                fontSize = 12.sp, fontFamily = cairo, color = lk.frame)
        }

        // ── book body ────────────────────────────────────────
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            beyondViewportPageCount = 1,
        ) { index ->
            val pageNum = index + 1
            if (useLarge) {
                LargePage(pageNum, lk, settings.readSize, settings.tajweed)
            } else {
                // QcfPage reports its pinch-zoom state back through this callback.
                QcfPage(pageNum, lk, { zoomed = it }) {
                    qcfPageContent(index, lk, settings)
                }
            }
        }
    }

    // ── surah index sheet ──
    if (showIndex) {
        AlertDialog(
            onDismissRequest = { showIndex = false },
            confirmButton = { TextButton({ showIndex = false }) { Text(tr("إغلاق")) } },
            title = { Text(tr("فهرس السور"), fontFamily = cairo) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 460.dp)) {
                    items(Quran.surahs) { s ->
                        Row(Modifier.fillMaxWidth().clickable {
                            showIndex = false
                            // s.page is 1-based. The dialog is hidden first, then the pager jumps
                            // without animation.
                            scope.launch { pager.scrollToPage(s.page - 1) }
                        }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Pads single-digit numbers to two characters with '٠' so the column
                            // lines up; 10 and above are left unchanged.
                            Text(s.number.toString().padStart(2, '٠'), fontFamily = uthmanic,
                                color = C.gold, fontSize = 13.sp, modifier = Modifier.width(32.dp))
                            Text(s.title, fontFamily = uthmanic, fontSize = 16.sp,
                                modifier = Modifier.weight(1f))
                            Text(trf("{0} آية", ar(s.ayahs)), fontSize = 11.sp,
                                fontFamily = cairo, color = C.muted)
                        }
                    }
                }
            },
        )
    }

    // ── •••  menu sheet ───────────────────────────────────────
    if (showMenu) {
        AlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = { TextButton({ showMenu = false }) { Text(tr("إغلاق")) } },
            title = { Text(tr("الإعدادات"), fontFamily = cairo) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BigButton(tr("فهرس السور"), Modifier.fillMaxWidth(), glyph = "📑") {
                        // Closes the menu before opening the index, so only one dialog is ever
                        // shown.
                        showMenu = false; showIndex = true
                    }
                    Text(tr("لون الورق"), fontFamily = cairo, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        // Values 0..2 are stored as readPaper. Picking a paper also turns night
                        // mode off, and a paper is highlighted only while night mode is off.
                        listOf(0 to tr("كريمي"), 1 to tr("أبيض"), 2 to tr("أخضر فاتح")).forEach { (v, l) ->
                            Pill(l, if (!settings.readNight && settings.readPaper == v) C.ok else C.cream,
                                if (!settings.readNight && settings.readPaper == v) Color.White else C.ink,
                                Modifier.clickable { Store.settings { it.copy(readNight = false, readPaper = v) } })
                        }
                        Pill(tr("🌙 ليلي"), if (settings.readNight) C.ok else C.cream,
                            if (settings.readNight) Color.White else C.ink,
                            Modifier.clickable { Store.settings { it.copy(readNight = !it.readNight) } })
                    }
                    Text(trf("حمّل المصحف كاملاً ليعمل كل الصفحات بدون إنترنت (حوالي ١٨٠ ميغا). المحفوظ الآن: {0} من {1} صفحة",
                        ar(Qcf.savedCount), ar(604)),
                        fontSize = 13.sp, fontFamily = cairo, color = C.muted)
                    BigButton(
                        label = if (Qcf.bulkRunning) trf("جارٍ التحميل {0}٪", ar(Qcf.bulk)) else tr("حمّل المصحف كاملاً"),
                        modifier = Modifier.fillMaxWidth(),
                        color = C.gold, glyph = "⬇", enabled = !Qcf.bulkRunning && Qcf.savedCount < 604,
                    ) { Qcf.downloadAll() }
                    Text(tr("👆 للتكبير: باعد بين إصبعين على الصفحة أو اضغط مرتين • التقليب بالسحب دائماً"),
                        fontSize = 12.sp, fontFamily = cairo, color = C.muted)
                }
            },
        )
    }
}
