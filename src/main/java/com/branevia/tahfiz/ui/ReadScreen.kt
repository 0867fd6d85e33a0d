/*
 * Compose reader for a 604-page mushaf: ReadScreen wraps ReadScreenBody, which holds the pager,
 * header, mini-bar and two dialogs, and reads all options from Store.state.settings. It writes
 * changes back only through Store.settings with a copy of the current value. Each pager slot
 * renders either LargePage, whose scrollable styled text comes from pageText, or QcfPage. QcfPage
 * lays out per-page font glyph lines and fills empty top lines with SurahBanner or a basmala drawn
 * by InkText, as mapped by headerLines. Qcf.loadLayout runs once per screen before any page is
 * drawn, and Qcf.ensure is asked for pages near the current one on every turn.
 */
package com.branevia.tahfiz.ui

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.branevia.tahfiz.R
import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import kotlinx.coroutines.launch

// Picks the page colours for the chosen paper style; night mode overrides the paper choice.
private fun look(paper: Int, night: Boolean): Look = if (night) Look(
    Color(0xFF1E1B16), Color(0xFF141210), Color(0xFF6FB39F), Color(0xFF9C8248), Color(0xFFEDE3C8)
) else when (paper) {
    // Only 1 and 2 get their own palettes; 0 and any other stored value, including out-of-range
    // ones, fall through to the else palette, which the menu offers as its first paper option.
    1 -> Look(Color(0xFFFFFFFF), Color(0xFFEDEDED), Color(0xFF0E5C4E), Color(0xFFC9A24B), Color(0xFF111111))
    2 -> Look(Color(0xFFEFF6EA), Color(0xFFDCEBD3), Color(0xFF0E5C4E), Color(0xFFB08A3E), Color(0xFF15201A))
    else -> Look(Color(0xFFFBF5E6), Color(0xFFF1E6C8), Color(0xFF0E5C4E), Color(0xFFC9A24B), Color(0xFF1B1B1B))
}

/**
 * Public entry point; all state lives in ReadScreenBody, and this only places it inside Rtl.
 */
@Composable
fun ReadScreen(startSurah: Int) {
    Rtl { ReadScreenBody(startSurah) }
}

/**
 * Renders the reader from the page where [startSurah] begins. The pager works on 0-based indices 0..603, while
 * everything shown to the user is 1-based.
 */
@Composable
private fun ReadScreenBody(startSurah: Int) {
    // load the page layout once
    remember { Qcf.loadLayout(); 0 }
    // This is a snapshot; the controls below never change it in place but pass Store.settings a
    // lambda returning a copy with one field changed.
    val settings = Store.state.settings
    val useLarge = settings.readLarge

    val lk = look(settings.readPaper, settings.readNight)
    // pageOf gives a 1-based page, so subtracting 1 yields the pager index; a surah starting on
    // page 2 opens the pager at index 1.
    val startIndex = Pages.pageOf(startSurah) - 1
    // The page count is fixed at 604, so valid indices are 0..603 and Pages.pages must hold at
    // least 604 entries for the lookups below.
    val pager = rememberPagerState(initialPage = startIndex, pageCount = { 604 })
    val scope = rememberCoroutineScope()
    var showIndex by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var zoomed by remember { mutableStateOf(false) } // pinch-zoom state

    // first is the first ayah on the current page, or null when that page has none; the header
    // title and the juz label fall back to fixed values in that case.
    val curPage = pager.currentPage + 1
    val first = Pages.pages[pager.currentPage].firstOrNull()

    // prepare the pages around the current one as you turn
    LaunchedEffect(curPage) {
        // For curPage 10 this requests pages 9 to 12; because the effect is keyed on curPage, a
        // page turn cancels an unfinished loop and starts a new one.
        for (p in (curPage - 1)..(curPage + 2)) Qcf.ensure(p)
    }

    // The column background uses the edge colour, so the strips around the page body show it.
    Column(Modifier.fillMaxSize().background(lk.edge)) {
        // ── slim header ─────────────────────────────────────
        Header(
            first?.let { Quran.surah(it.surah).title } ?: tr("المصحف"),
            back = { Nav.back() },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The pill names the mode a tap switches to, and the click negates useLarge as
                // captured in this composition.
                Pill(if (useLarge) tr("📄 الصفحة") else tr("🔍 خط كبير"),
                    Color.White.copy(.92f), modifier = Modifier.clickable {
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
            // The juz shown is that of the page's first ayah, and 1 when the page has no ayahs.
            Text(trf("الجزء {0}", ar(first?.juz ?: 1)), fontSize = 12.sp, fontFamily = cairo,
                color = lk.frame, modifier = Modifier.weight(1f))
            // Size buttons appear only in the large-text mode, since QcfPage picks its own font
            // size.
            if (useLarge) {
                Pill(tr("أ−"), lk.edge, lk.ink, Modifier.clickable {
                    // Steps are 3 with bounds 18..60, so 20 goes to 18 rather than 17 and 59 goes
                    // to 60.
                    Store.settings { it.copy(readSize = (it.readSize - 3f).coerceAtLeast(18f)) }
                })
                Text("  ", fontSize = 12.sp)
                Pill(tr("أ+"), lk.edge, lk.ink, Modifier.clickable {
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
            // Both modes live in the same pager, so switching modes keeps the current page.
            if (useLarge) {
                LargePage(pageNum, lk, settings.readSize, settings.tajweed)
            } else {
                // QcfPage composes this trailing content only when the page font has failed;
                // otherwise it draws the page from Qcf data itself.
                QcfPage(pageNum, lk, { zoomed = it }) {
                    ReadScreenPageContent(index, lk, settings)
                }
            }
        }
    }

    // ── surah index sheet ──
    if (showIndex) {
        // Opened only from the menu, which closes itself first, so the two dialogs never show at
        // once.
        AlertDialog(
            onDismissRequest = { showIndex = false },
            confirmButton = { TextButton({ showIndex = false }) { Text(tr("إغلاق")) } },
            title = { Text(tr("فهرس السور"), fontFamily = cairo) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 460.dp)) {
                    items(Quran.surahs) { s ->
                        Row(Modifier.fillMaxWidth().clickable {
                            showIndex = false
                            // Surah pages are 1-based, hence the -1; scrollToPage jumps without
                            // animation, and the dialog closes before the jump.
                            scope.launch { pager.scrollToPage(s.page - 1) }
                        }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The number comes from toString and is left-padded to two characters
                            // with the given zero character, so single-digit surahs get one
                            // leading pad.
                            Text(s.number.toString().padStart(2, '٠'), fontFamily = QuranFont,
                                color = C.gold, fontSize = 13.sp, modifier = Modifier.width(32.dp))
                            Text(s.title, fontFamily = QuranFont, fontSize = 16.sp,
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
                    BigButton(tr("فهرس السور"), Modifier.fillMaxWidth(), emoji = "📑") {
                        // Closes this dialog and opens the index in the same click, so only one
                        // AlertDialog is on screen.
                        showMenu = false; showIndex = true
                    }
                    Text(tr("لون الورق"), fontFamily = cairo, fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        // A paper chip is highlighted only when night mode is off and its value
                        // matches; picking one also clears night mode, because look ignores the
                        // paper while night is on.
                        listOf(0 to tr("كريمي"), 1 to tr("أبيض"), 2 to tr("أخضر فاتح")).forEach { (v, l) ->
                            Pill(l, if (!settings.readNight && settings.readPaper == v) C.ok else C.cream,
                                if (!settings.readNight && settings.readPaper == v) Color.White else C.ink,
                                Modifier.clickable { Store.settings { it.copy(readNight = false, readPaper = v) } })
                        }
                        // Toggling night leaves readPaper untouched, so turning night off restores
                        // the earlier paper.
                        Pill(tr("🌙 ليلي"), if (settings.readNight) C.ok else C.cream,
                            if (settings.readNight) Color.White else C.ink,
                            Modifier.clickable { Store.settings { it.copy(readNight = !it.readNight) } })
                    }
                    // savedCount is reported against the fixed total of 604 pages.
                    Text(trf("حمّل المصحف كاملاً ليعمل كل الصفحات بدون إنترنت (حوالي ١٨٠ ميغا). المحفوظ الآن: {0} من {1} صفحة",
                        ar(Qcf.savedCount), ar(604)),
                        fontSize = 13.sp, fontFamily = cairo, color = C.muted)
                    // While a bulk download runs the label shows Qcf.bulk as a percentage; the
                    // button is drawn solid only when idle with pages still missing, but its click
                    // calls Qcf.downloadAll in every state.
                    BigButton(
                        text = if (Qcf.bulkRunning) trf("جارٍ التحميل {0}٪", ar(Qcf.bulk)) else tr("حمّل المصحف كاملاً"),
                        modifier = Modifier.fillMaxWidth(),
                        color = C.gold, emoji = "⬇", solid = !Qcf.bulkRunning && Qcf.savedCount < 604,
                    ) { Qcf.downloadAll() }
                    Text(tr("👆 للتكبير: باعد بين إصبعين على الصفحة أو اضغط مرتين • التقليب بالسحب دائماً"),
                        fontSize = 12.sp, fontFamily = cairo, color = C.muted)
                }
            },
        )
    }
}

/**
 * Renders one 1-based page in one of three states: font unavailable and not failed shows a spinner
 * and requests the page, failed shows the caller's content, and ready draws the glyph lines with
 * autofit sizing and zoom.
 */
@Composable
private fun QcfPage(
    page: Int, look: Look, onZoom: (Boolean) -> Unit, content: @Composable () -> Unit,
) {
    // family is null while this page's font is unavailable; the data in Qcf.pages is read only
    // after it is non-null.
    val family = Qcf.family(page)
    if (family == null) {                       // page font not ready yet
        if (Qcf.failed[page] == true) { content(); return }   // fall back to the caller's content
        PageFrame(look) {
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = look.frame)
                Text(
                    tr("جارٍ تجهيز صفحة المصحف…"), color = look.frame, fontSize = 14.sp,
                    fontFamily = cairo, modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
        // Keyed on page, so ensure runs once per page while this branch is composed; once the font
        // is ready the early return no longer happens and the effect leaves composition.
        LaunchedEffect(page) { Qcf.ensure(page) }
        return
    }

    // Qcf.pages is 0-based while Qcf.failed and Qcf.family take the 1-based page.
    val pd = Qcf.pages[page - 1]
    // Pinch to zoom, drag to move within the zoomed page, double-tap to toggle.
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    Box(Modifier.fillMaxSize().background(look.paper)) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .pointerInput(page) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the gesture start even when another
                        // handler already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Single-finger drags on an unzoomed page are left unconsumed.
                            if (event.changes.size > 1 || zoom > 1.02f) {
                                // Zoom accumulates multiplicatively: two events with factor 1.2
                                // take 1.0 to 1.44, with no clamp applied.
                                zoom *= event.calculateZoom()
                                // At or below 1.02 the page counts as unzoomed, so pan is reset to
                                // zero instead of accumulating.
                                pan = if (zoom > 1.02f) pan + event.calculatePan() else Offset.Zero
                                // The zoomed flag is reported on every handled event, not only
                                // when it changes.
                                onZoom(zoom > 1.02f)
                                // Consuming all changes keeps the pager from also reacting to the
                                // pinch or zoomed drag.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .pointerInput(page) {
                    // Double tap toggles between 1 and 2.2, centring the page again by clearing
                    // pan.
                    detectTapGestures(onDoubleTap = {
                        zoom = if (zoom > 1.02f) 1f else 2.2f
                        pan = Offset.Zero
                        onZoom(zoom > 1.02f)
                    })
                }
                .graphicsLayer {
                    // graphicsLayer scales about the layer centre by default and then shifts by
                    // pan in pixels, so layout and measuring below are unaffected by zoom.
                    scaleX = zoom; scaleY = zoom
                    translationX = pan.x; translationY = pan.y
                },
        ) {
            // Pages 1 and 2 use 8 line slots, all others 15.
            val rows = if (page <= 2) 8 else 15       // the first two pages have 8 lines
            // The divisor adds spare slots: 8 + 4 = 12 on the first two pages and 15.9 elsewhere,
            // so a 636dp box on page 3 gives 40dp per line.
            val cellH = maxHeight / (rows + if (page <= 2) 4f else 0.9f)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Largest font size at which every line fits this page's box (per-page autofit).
            val fontSize = remember(page, maxWidth, maxHeight) {
                val probe = TextStyle(fontSize = 20.sp, fontFamily = family)
                val maxLineW = pd.lines.values
                    .maxOf { measurer.measure(it.joinToString(""), probe).size.width }
                    .coerceAtLeast(1)
                val byWidth = with(density) { maxWidth.toPx() } * 20f * (if (page <= 2) 0.80f else 0.995f) / maxLineW
                // Dividing pixels by density gives dp and dividing by fontScale gives sp, so the
                // height limit is 70% of the cell in the same unit as byWidth.
                val byHeight = with(density) { cellH.toPx() } / density.fontScale / density.density * 0.70f
                minOf(byWidth, byHeight)
            }
            // Header placement depends only on the page data, so it is computed once per page.
            val headers = remember(page) { headerLines(page, pd) }
            // The short first two pages are centred vertically; the others start at the top.
            Column(Modifier.fillMaxSize(), verticalArrangement = if (page <= 2) Arrangement.Center else Arrangement.Top) {
                for (lineNo in 1..rows) {
                    // A line without glyph cells is free and may hold a surah title, a basmala or
                    // nothing.
                    val cells = pd.lines[lineNo]
                    val hdr = headers[lineNo]
                    Box(
                        Modifier.fillMaxWidth().height(cellH),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (cells != null) {
                            // Justify lines with several words; centre single-word lines and the first two pages.
                            val justify = page > 2 && cells.size != 1
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = if (justify) Arrangement.SpaceBetween else Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each cell string is its own Text on one line without wrapping,
                                // so the Row arrangement alone spaces the words.
                                for (g in cells) Text(
                                    g, color = look.ink, fontSize = fontSize.sp,
                                    fontFamily = family, softWrap = false, maxLines = 1,
                                )
                            }
                        } else if (hdr != null && hdr.second) {
                            // The basmala is scaled to fit 55% of the cell width and 66% of its
                            // height.
                            InkText(tr("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"),
                                look.ink, 0.55f, 0.66f, Modifier.fillMaxSize())
                        } else if (hdr != null) {
                            // The banner is 86% of the cell height and centred by the Box, leaving
                            // a small gap above and below.
                            SurahBanner(Quran.surah(hdr.first).name, look,
                                Modifier.fillMaxWidth().height(cellH * 0.86f))
                        }
                    }
                }
            }
        }
        // Page number footer
        Box(Modifier.fillMaxSize().padding(bottom = 2.dp), contentAlignment = Alignment.BottomCenter) {
            // This footer Box fills the page and overlays it, so the number sits at the bottom
            // over the paper.
            Text(ar(page), color = look.frame, fontSize = 12.sp, fontFamily = cairo)
        }
    }
}

/**
 * Decorative surah title plate: a lozenge plate with round ornaments near its
 * ends and a light rounded panel in the middle that carries the surah name.
 */
@Composable
private fun SurahBanner(
    surah: String,
    look: Look,
    modifier: Modifier,
) {
    // Plate colour follows the paper: lighter on dark paper, darker on light paper
    val darkGold = if (look.paper.red < 0.3f) Color(0xFF8A6A3E)
    else Color(0xFF6B4A2B)
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val h = size.height
            val w = size.width
            val midY = h / 2f

            // Lozenge plate with pointed ends, filled and outlined
            val plate = Path().apply {
                // The plate's points sit at mid height on both edges, and its shoulders are inset
                // 0.45h horizontally at 12% and 88% of the height; for h = 40 they fall at x = 18
                // from each end with y at 4.8 and 35.2.
                moveTo(0f, midY)
                lineTo(h * 0.45f, h * 0.12f)
                lineTo(w - h * 0.45f, h * 0.12f)
                lineTo(w, midY)
                lineTo(w - h * 0.45f, h * 0.88f)
                lineTo(h * 0.45f, h * 0.88f)
                close()
            }
            drawPath(plate, darkGold)
            // The stroke width is 1.5 times density in pixels, which is 1.5dp.
            drawPath(plate, Color(0xFFE9D3A6), style = Stroke(1.5f * density))

            // Ring ornaments near both ends, each with a dot on either side
            listOf(h * 1.2f, w - h * 1.2f).forEach { x ->
                drawCircle(Color(0xFFF3E6C8), h * 0.32f, Offset(x, midY))
                // Painting the dark disk over the light one leaves a light ring 0.1h wide, centred
                // 1.2h in from each end; for h = 40 the radii are 12.8 and 8.8.
                drawCircle(darkGold, h * 0.22f, Offset(x, midY))
                // Two light dots of radius 0.08h sit 0.1h either side of the ring centre, inside
                // the dark disk.
                drawCircle(Color(0xFFF3E6C8), h * 0.08f, Offset(x - h * 0.1f, midY))
                drawCircle(Color(0xFFF3E6C8), h * 0.08f, Offset(x + h * 0.1f, midY))
            }

            // Light rounded panel in the middle of the plate
            drawRoundRect(
                Color(0xFFF7EEDB),
                topLeft = Offset(w * 0.27f, h * 0.18f),
                size = Size(w * 0.46f, h * 0.64f),
                cornerRadius = CornerRadius(h * 0.32f),
            )
        }
        // The name may take at most 42% of the width and 62% of the height, so it stays inside the
        // panel, which spans 27% to 73% of the width and 64% of the height.
        InkText(
            trf("سُورَةُ {0}", surah),
            Color(0xFF4A3218),
            maxWidthFraction = 0.42f,
            maxHeightFraction = 0.62f,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Draws [text] centred in this Canvas in the Hafs font, scaled so that it fits
 * within the given fractions of the Canvas's width and height.
 */
@Composable
private fun InkText(
    text: String,
    color: Color,
    maxWidthFraction: Float,
    maxHeightFraction: Float,
    modifier: Modifier,
) {
    // The font is loaded once for this composition; remember has no keys, so a later context
    // change does not reload it.
    val context = LocalContext.current
    val hafs = remember {
        try {
            // Any throwable, such as a missing font resource, yields null, and Paint then draws
            // with its default typeface.
            ResourcesCompat.getFont(context, R.font.quran_hafs)
        } catch (t: Throwable) {
            null
        }
    }
    Canvas(modifier) {
        // Paint is rebuilt on every draw, so a changed text or colour takes effect at once.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = hafs
            this.color = color.toArgb()
            // Text is first measured at a 100px reference size and then scaled linearly to fit.
            textSize = 100f
            textAlign = Paint.Align.LEFT
        }
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // Empty or invisible text gives empty bounds; drawing is skipped, which also avoids
        // dividing by zero.
        if (bounds.width() <= 0 || bounds.height() <= 0) return@Canvas
        // For a 400x60 canvas with fractions 0.42 and 0.62 and 500x120 bounds, the limits are
        // 168/500 = 0.336 and 37.2/120 = 0.31, so the text is drawn at 31px.
        val scale = minOf(
            size.width * maxWidthFraction / bounds.width(),
            size.height * maxHeightFraction / bounds.height(),
        )
        paint.textSize = 100f * scale
        // Bounds are measured again at the final size so centring uses what is actually drawn.
        paint.getTextBounds(text, 0, text.length, bounds)
        // Bounds are relative to the drawing origin, with y at the baseline, so subtracting their
        // exact centre puts the glyphs' centre at the canvas centre.
        val x = size.width / 2f - bounds.exactCenterX()
        val y = size.height / 2f - bounds.exactCenterY()
        // The android.graphics Paint needs the native canvas behind this DrawScope.
        drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
    }
}

/**
 * Maps the free lines at the top of a page to the surahs starting there: the
 * first free line gets the surah title (false), and the next free line, if it
 * directly follows, gets its basmala (true), except for surahs 1 and 9.
 */
private fun headerLines(page: Int, data: Qcf.Page): Map<Int, Pair<Int, Boolean>> {
    // This is the last line slot of the page and the upper bound when searching for free lines.
    val firstSurahLine = if (page <= 2) 8 else 15
    // A free line is any slot number absent from the page's line map, in ascending order.
    val freeLines = (1..firstSurahLine).filter { it !in data.lines }
    val result = HashMap<Int, Pair<Int, Boolean>>()
    var li = 0
    for (surah in data.starts) {
        // Surahs beyond the available free lines get no header.
        if (li >= freeLines.size) break
        result[freeLines[li]] = surah to false
        li++
        val needsBasmala = surah != 1 && surah != 9 && li < freeLines.size &&
            freeLines[li] == freeLines[li - 1] + 1
        if (needsBasmala) {
            result[freeLines[li]] = surah to true
            li++
        }
    }
    return result
}

/** 🔍 عرض مكبّر: صفحة كاملة قابلة للتمرير: تبدأ من الأعلى وتُتابع للأسفل بالتمرير. */
@Composable
fun LargePage(
    pageNumber: Int,
    look: Look,
    fontSize: Float,
    tajweed: Boolean,
    showNote: Boolean = false,
) {
    // Pages.pages is 0-based, so pageNumber must be in 1..604.
    val ayat: List<Ayah> = Pages.pages[pageNumber - 1]
    // The styled text depends on page, palette and tajweed; font size is left out because it is
    // applied on the Text.
    val text = remember(pageNumber, look, tajweed) { pageText(ayat, tajweed, look) }
    // Scroll position belongs to this pager slot and starts at the top when the slot is composed
    // anew.
    val scroll = rememberScrollState()

    PageFrame(look) {
        // Column بسيطة تملأ الإطار، يبدأ المحتوى من الأعلى ويُتبع بالتمرير.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 24.dp)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The reader in this screen calls LargePage without this argument, so the note stays
            // hidden there.
            if (showNote) {
                Text(
                    tr("هذه الصفحة تحتاج إنترنت مرة واحدة لتظهر بخط مصحف المدينة — تُعرض الآن بالخط الكبير"),
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = look.frame, fontSize = 12.sp, fontFamily = cairo,
                    textAlign = TextAlign.Center,
                )
            }
            // A line height of 1.9em leaves room for the marks above and below the letters.
            Text(
                text, color = look.ink, fontSize = fontSize.sp,
                fontFamily = quranFont, textAlign = TextAlign.Justify,
                lineHeight = (1.90).em,
            )
            Text(trf("— نهاية الصفحة {0} • اسحب إلى اليسار للصفحة التالية —", ar(pageNumber)), Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                color = look.frame, fontSize = 12.sp, fontFamily = cairo, textAlign = TextAlign.Center)
        }
        // تلميح بسيط يختفي عند بلوغ نهاية الصفحة (scroll.canScrollForward = false).
        if (scroll.canScrollForward) {
            // This hint overlays the bottom of the frame only while the column can still scroll
            // further down.
            Box(Modifier.fillMaxSize().padding(bottom = 18.dp), contentAlignment = Alignment.BottomCenter) {
                Text(
                    tr("⬇ تابع القراءة للأسفل"),
                    Modifier
                        .background(look.frame.copy(alpha = 0.9f), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 14.sp, fontFamily = cairo,
                )
            }
        }
    }
}

// Builds the annotated text of a Quran page: the surah header, the bismillah line,
// the ayah words with optional tajweed colouring and the ayah numbers.
private fun pageText(ayat: List<Ayah>, tajweed: Boolean, lk: Look): AnnotatedString {
    // Ayahs are processed in list order, so a surah start in the middle of a page places its
    // header between the preceding and following ayahs.
    val sb = AnnotatedString.Builder()
    // Justified paragraphs stretch the spaces so every line is flush with
    // both margins. The paragraph is opened before an ayah's words when none
    // is open, closed before the centred surah/Bismillah headers and reopened
    // right after them, so it never nests.
    var justified = false
    // Pops only when a justified paragraph is open, so calling it twice in a row is harmless.
    fun closeParagraph() {
        if (justified) {
            sb.pop()
            justified = false
        }
    }
    for (a in ayat) {
        // An ayah numbered 1 marks the start of a surah on this page.
        if (a.n == 1) {
            // surah header — frame-coloured text on a faint gold band.
            // The enclosing justified paragraph must end before these
            // centred headers and reopen after them, or its alignment
            // overrides the header's own.
            closeParagraph()
            val s = Quran.surah(a.surah)
            // The header paragraph ends with a newline inside its centred style, so the basmala or
            // first ayah starts on a new line.
            sb.withStyle(ParagraphStyle(textAlign = TextAlign.Center, lineHeight = 2.2.em)) {
                withStyle(SpanStyle(color = lk.frame, fontSize = 0.95.em,
                    background = lk.gold.copy(alpha = 0.16f))) {
                    append(trf("۞ سُورَةُ {0} ۞", s.name))
                }
                append("\n")
            }
            // Surahs 1 and 9 get the title but no separate basmala line.
            if (a.surah != 1 && a.surah != 9) {
                sb.withStyle(ParagraphStyle(textAlign = TextAlign.Center)) {
                    append(tr("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"))
                }
            }
        }
        // Reopens justification after a header, or opens it for the page's first ayah.
        if (!justified) {
            sb.pushStyle(ParagraphStyle(textAlign = TextAlign.Justify))
            justified = true
        }
        a.words.forEachIndexed { i, w ->
            if (w.uthmani.isEmpty()) return@forEachIndexed
            // Empty words have already been skipped above and get no trailing space.
            if (tajweed) {
                // The tajweed code is looked up by surah, ayah number and word index within the
                // ayah.
                val code = Tajweed.code(a.surah, a.n, i)
                // pass the whole word plus the previous word separately
                val prev = if (i > 0) a.words[i - 1].uthmani else null
                sb.append(Tajweed.annotate(code, w.uthmani, prev, lk.ink))
            } else {
                sb.append(w.uthmani)
            }
            // Each word is followed by one space, so justification has gaps to stretch.
            sb.append(" ")
        }
        // ayah number in frame colour, wrapped in the ornate parentheses
        // U+FD3F / U+FD3E
        sb.withStyle(SpanStyle(color = lk.frame)) {
            // The digits come from Quran.toArabicDigits and are wrapped in the ornate brackets.
            append("﴿" + Quran.toArabicDigits(a.n) + "﴾")
        }
        sb.append(" ")
    }
    // Closing at the end balances the last push, so the builder ends with no open paragraph.
    closeParagraph()
    return sb.toAnnotatedString()
}

/**
 * Writes the value straight into the given state with no clamping or threshold check.
 */
internal fun setZoomValue(zoomState: MutableFloatState, value: Float) {
    zoomState.floatValue = value
}
