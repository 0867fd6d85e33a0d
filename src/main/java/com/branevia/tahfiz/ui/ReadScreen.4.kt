package com.branevia.tahfiz.ui

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.ResourcesCompat
import com.branevia.tahfiz.R
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Qcf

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
                moveTo(0f, midY)
                lineTo(h * 0.45f, h * 0.12f)
                lineTo(w - h * 0.45f, h * 0.12f)
                lineTo(w, midY)
                lineTo(w - h * 0.45f, h * 0.88f)
                lineTo(h * 0.45f, h * 0.88f)
                close()
            }
            drawPath(plate, darkGold)
            // The stroke width is scaled by density so the outline looks the same on every screen.
            drawPath(plate, Color(0xFFE9D3A6), style = Stroke(1.5f * density))

            // Ring ornaments near both ends, each with a dot on either side
            listOf(h * 1.2f, w - h * 1.2f).forEach { x ->
                drawCircle(Color(0xFFF3E6C8), h * 0.32f, Offset(x, midY))
                // The smaller disc in plate colour turns the light disc into a ring.
                drawCircle(darkGold, h * 0.22f, Offset(x, midY))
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
    val context = LocalContext.current
    // The font is loaded once per composition. If loading fails, the typeface stays null and the
    // default font is used.
    val hafs = remember {
        try {
            ResourcesCompat.getFont(context, R.font.quran_hafs)
        } catch (t: Throwable) {
            null
        }
    }
    Canvas(modifier) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = hafs
            this.color = color.toArgb()
            textSize = 100f
            textAlign = Paint.Align.LEFT
        }
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // Empty or all-blank text has empty bounds, so stop here rather than divide by zero in the
        // scale below.
        if (bounds.width() <= 0 || bounds.height() <= 0) return@Canvas
        // Take the tighter of the two limits so the text fits both ways. For example, a 300 px
        // wide Canvas at 0.42 allows 126 px; text 252 px wide at size 100 gives 0.5, so size 50.
        val scale = minOf(
            size.width * maxWidthFraction / bounds.width(),
            size.height * maxHeightFraction / bounds.height(),
        )
        paint.textSize = 100f * scale
        // Measure again at the final size, because the bounds need not shrink exactly in
        // proportion.
        paint.getTextBounds(text, 0, text.length, bounds)
        val x = size.width / 2f - bounds.exactCenterX()
        // The bounds are relative to the baseline, so subtracting their exact centre puts the ink,
        // not the baseline, at the middle.
        val y = size.height / 2f - bounds.exactCenterY()
        drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
    }
}

/**
 * Maps the free lines at the top of a page to the surahs starting there: the
 * first free line gets the surah title (false), and the next free line, if it
 * directly follows, gets its basmala (true), except for surahs 1 and 9.
 */
private fun headerLines(page: Int, data: Qcf.Page): Map<Int, Pair<Int, Boolean>> {
    val firstSurahLine = if (page <= 2) 8 else 15
    val freeLines = (1..firstSurahLine).filter { it !in data.lines }
    val result = HashMap<Int, Pair<Int, Boolean>>()
    var li = 0
    for (surah in data.starts) {
        // Surahs beyond the free lines get no header.
        if (li >= freeLines.size) break
        result[freeLines[li]] = surah to false
        li++
        val needsBasmala = surah != 1 && surah != 9 && li < freeLines.size &&
            freeLines[li] == freeLines[li - 1] + 1
        // A basmala is only placed on a free line directly after the title line. Otherwise that
        // line is left for the next surah's title.
        if (needsBasmala) {
            result[freeLines[li]] = surah to true
            li++
        }
    }
    return result
}
