package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Qcf
import com.branevia.tahfiz.data.Quran

/**
 * Draws one page with that page's own font. While the font loads it shows a spinner, and if
 * loading failed it draws the caller's content instead.
 */
@Composable
private fun QcfPage(
    page: Int, look: Look, onZoom: (Boolean) -> Unit, content: @Composable () -> Unit,
) {
    val family = Qcf.family(page)
    if (family == null) {                       // page font not ready yet
        // A failed page skips both the spinner and the load request, so it never retries from
        // here.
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
        // Keyed on page, so the load restarts whenever the page changes.
        LaunchedEffect(page) { Qcf.ensure(page) }
        return
    }

    // Pages are numbered from 1, but the list is indexed from 0.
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
                        // Starts tracking even if another handler already consumed the first
                        // touch.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Single-finger drags on an unzoomed page are left unconsumed.
                            if (event.changes.size > 1 || zoom > 1.02f) {
                                zoom *= event.calculateZoom()
                                // Dropping back to unzoomed resets the pan so the page re-centres.
                                pan = if (zoom > 1.02f) pan + event.calculatePan() else Offset.Zero
                                onZoom(zoom > 1.02f)
                                // Consumed so that other handlers don't also act on a pinch or a
                                // zoomed drag.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                }
                .pointerInput(page) {
                    // Double-tap toggles between 1× and 2.2×, always re-centring.
                    detectTapGestures(onDoubleTap = {
                        zoom = if (zoom > 1.02f) 1f else 2.2f
                        pan = Offset.Zero
                        onZoom(zoom > 1.02f)
                    })
                }
                .graphicsLayer {
                    scaleX = zoom; scaleY = zoom
                    translationX = pan.x; translationY = pan.y
                },
        ) {
            val rows = if (page <= 2) 8 else 15       // the first two pages have 8 lines
            // The extra rows add spare height. Page 1 gets maxHeight / 12 per row and page 3 gets
            // maxHeight / 15.9.
            val cellH = maxHeight / (rows + if (page <= 2) 4f else 0.9f)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Largest font size at which every line fits this page's box (per-page autofit).
            val fontSize = remember(page, maxWidth, maxHeight) {
                // Measuring at 20sp lets the size scale linearly. With 1000px free and a widest
                // line of 800px, the result is 1000 × 20 × 0.995 / 800 ≈ 24.9sp.
                val probe = TextStyle(fontSize = 20.sp, fontFamily = family)
                val maxLineW = pd.lines.values
                    .maxOf { measurer.measure(it.joinToString(""), probe).size.width }
                    .coerceAtLeast(1)
                val byWidth = with(density) { maxWidth.toPx() } * 20f * (if (page <= 2) 0.80f else 0.995f) / maxLineW
                // Pixels ÷ density gives dp and ÷ fontScale gives sp, so the glyphs take 70% of
                // the row height. A 50dp row allows 35sp.
                val byHeight = with(density) { cellH.toPx() } / density.fontScale / density.density * 0.70f
                minOf(byWidth, byHeight)
            }
            // Rows with no glyphs may have a header. When second is true the row holds the
            // basmala, otherwise a banner for surah first.
            val headers = remember(page) { headerLines(page, pd) }
            Column(Modifier.fillMaxSize(), verticalArrangement = if (page <= 2) Arrangement.Center else Arrangement.Top) {
                for (lineNo in 1..rows) {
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
                                // No wrapping, because the fit depends only on the fontSize
                                // computed above.
                                for (g in cells) Text(
                                    g, color = look.ink, fontSize = fontSize.sp,
                                    fontFamily = family, softWrap = false, maxLines = 1,
                                )
                            }
                        } else if (hdr != null && hdr.second) {
                            InkText(tr("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"),
                                look.ink, 0.55f, 0.66f, Modifier.fillMaxSize())
                        } else if (hdr != null) {
                            SurahBanner(Quran.surah(hdr.first).name, look,
                                Modifier.fillMaxWidth().height(cellH * 0.86f))
                        }
                    }
                }
            }
        }
        // Page number footer
        Box(Modifier.fillMaxSize().padding(bottom = 2.dp), contentAlignment = Alignment.BottomCenter) {
            Text(ar(page), color = look.frame, fontSize = 12.sp, fontFamily = cairo)
        }
    }
}
