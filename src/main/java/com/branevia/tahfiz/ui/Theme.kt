/*
 * Supplies the app's Compose theme and a kit of shared widgets. TahfizTheme puts one accent color
 * into both the Material color scheme and LocalAccent, and sets layout direction from I18n.rtl.
 * BigButton, ProgressBar and Header read LocalAccent.current, so they take the accent of the
 * nearest provider and fall back to C.green outside one. Most widget text goes through FText,
 * which uses the Cairo family and replaces each flag emoji with a painted inline canvas. ar and
 * arS render numbers in Arabic-Indic digits unless I18n.latinDigits is set.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.R
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Rewards

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * FText matches this exact character sequence; text that holds only part of it is drawn as plain
 * Text.
 */
const val FLAG_SY = "🇸🇾"

// خط Cairo المتغيّر بالوزن المطلوب
@OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)
private fun cairo(w: Int) = Font(R.font.cairo_regular, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)))

/**
 * All four weights load the same font resource, and the variation setting picks each weight along
 * the variable axis.
 */
val Cairo = FontFamily(cairo(400), cairo(600), cairo(700), cairo(900))
val QuranFont = FontFamily(Font(R.font.quran_hafs))

/**
 * Static local, so changing the provided accent recomposes the whole subtree beneath the provider
 * rather than only its readers.
 */
val LocalAccent = staticCompositionLocalOf { C.green }
/**
 * A reward color of 0L counts as unset and falls back to the kid palette. The index wraps, so
 * color 7 with 6 palette entries picks entry 1. A null profile gives green.
 */
fun accentOf(p: Profile?): Color = p?.let {
    // A theme id that Rewards.item cannot resolve also yields null here, so it falls back to the
    // kid palette just as an unset color does.
    Rewards.item(it.theme)?.color?.takeIf { c -> c != 0L }?.let { c -> Color(c) }
        ?: C.kidColors[it.color % C.kidColors.size]
} ?: C.green

@Composable
fun TahfizTheme(accent: Color = C.green, content: @Composable () -> Unit) {
    // Cairo and C.ink are set once here and copied into the five styles listed below; any other
    // Typography style keeps the Material default.
    val base = TextStyle(fontFamily = Cairo, color = C.ink)
    MaterialTheme(
        colorScheme = lightColorScheme(primary = accent, secondary = C.gold,
            background = C.cream, surface = Color.White),
        typography = Typography(
            titleLarge = base.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold),
            titleMedium = base.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            bodyLarge = base.copy(fontSize = 16.sp),
            bodyMedium = base.copy(fontSize = 14.sp),
            labelLarge = base.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold)),
    ) {
        // Providers sit inside MaterialTheme, so content sees both the color scheme and the
        // direction; the direction is read from I18n.rtl at each recomposition of this function.
        CompositionLocalProvider(
            LocalLayoutDirection provides if (I18n.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            LocalAccent provides accent,
            content = content,
        )
    }
}

/** Right-to-left whatever the language, where the Arabic text's own order matters. */
@Composable fun Rtl(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)

/* تنسيقات رقمية مركزية: تحترم إعداد إظهار الأرقام اللاتينية. */
fun ar(n: Int): String = if (I18n.latinDigits) n.toString() else Quran.toArabicDigits(n)
/**
 * Each ASCII digit maps by offset from '٠' and the dot becomes the Arabic decimal separator, so
 * "3.5" becomes "٣٫٥"; any other character passes through unchanged.
 */
fun arS(s: String): String = if (I18n.latinDigits) s else s.map {
    when { it in '0'..'9' -> ('٠' + (it - '0')); it == '.' -> '٫'; else -> it }
}.joinToString("")

// عناصر مشتركة
@Composable fun Card(modifier: Modifier = Modifier, color: Color = Color.White,
                     pad: Dp = 16.dp, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Shadow comes before clip so it is drawn outside the rounded edge, while clip comes before
    // background so the fill takes the rounded corners.
    val shape = RoundedCornerShape(22.dp)
    // The click modifier is added before padding, so the padded area is tappable as well.
    Box(modifier
        .shadow(2.dp, shape).clip(shape).background(color)
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        .padding(pad)) { content() }
}

@Composable fun BigButton(text: String, modifier: Modifier = Modifier, color: Color = LocalAccent.current,
                          emoji: String? = null, solid: Boolean = true, onClick: () -> Unit) {
    // A solid button gets a slight vertical fade of its color; a non-solid one gets a flat C.line
    // fill, with no shadow and clicks disabled, so onClick never runs.
    val bg = if (solid) Brush.verticalGradient(listOf(color.copy(alpha = .92f), color))
    else Brush.verticalGradient(listOf(C.line, C.line))
    val shape = RoundedCornerShape(20.dp)
    Box(modifier.shadow(if (solid) 4.dp else 0.dp, shape).clip(shape).background(bg)
        .clickable(enabled = solid) { onClick() }
        .padding(horizontal = 20.dp, vertical = 14.dp), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (emoji != null) { Text(emoji, fontSize = 22.sp); Spacer(Modifier.width(8.dp)) }
            // The label is always white, whatever fill the solid flag selects.
            FText(text, color = Color.White, size = 18.sp, weight = FontWeight.Bold)
        }
    }
}

/**
 * RoundedCornerShape(50) is a 50 percent corner radius, which makes both ends fully round at any
 * height.
 */
@Composable fun Pill(text: String, bg: Color, fg: Color = C.ink, modifier: Modifier = Modifier) =
    Box(modifier.clip(RoundedCornerShape(50)).background(bg)
        .padding(horizontal = 12.dp, vertical = 5.dp)) {
        FText(text, color = fg, size = 14.sp, weight = FontWeight.Bold)
    }

@Composable fun AvatarBubble(p: Profile, size: Dp = 64.dp, accent: Color = accentOf(p)) {
    // A null hat id, or an id that Rewards.item does not resolve, leaves hat null, and the badge
    // below is skipped.
    val hat = p.hat?.let { Rewards.item(it) }
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Box(Modifier.size(size).clip(CircleShape).background(accent.copy(alpha = .15f))
            .border(3.dp, accent, CircleShape), contentAlignment = Alignment.Center) {
            // Glyph sizes scale with the bubble: at 64.dp the avatar is 32.sp and the hat is about
            // 20.5.sp.
            Text(p.avatar, fontSize = (size.value * .5f).sp)
        }
        // TopEnd follows the layout direction, so under RTL the hat sits at the top-left corner.
        if (hat != null) Text(hat.emoji, fontSize = (size.value * .32f).sp,
            modifier = Modifier.align(Alignment.TopEnd))
    }
}

@Composable fun ProgressBar(progress: Float, modifier: Modifier = Modifier,
                            color: Color = LocalAccent.current, height: Dp = 12.dp) {
    Box(modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(50)).background(C.line)) {
        // Progress is clamped first, so 1.4 fills the bar and -0.2 leaves only the C.line track
        // showing.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(height)
            .clip(RoundedCornerShape(50)).background(color))
    }
}

@Composable fun StatChip(emoji: String, value: String, label: String, modifier: Modifier = Modifier) =
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 22.sp)
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Black, fontFamily = Cairo)
        Text(label, color = C.muted, fontSize = 12.sp, fontFamily = Cairo,
            textAlign = TextAlign.Center)
    }

@Composable fun SectionTitle(t: String, modifier: Modifier = Modifier) =
    Text(t, modifier.padding(vertical = 6.dp), color = C.ink, fontSize = 18.sp,
        fontWeight = FontWeight.Bold, fontFamily = Cairo)

// رأس الصفحة موحّد: زر رجوع دائري + عنوان على لون الإطار
@Composable fun Header(title: String, back: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) =
    Row(Modifier.fillMaxWidth().background(LocalAccent.current).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is shown only when a callback is given; clipping to a circle before
            // clickable rounds the touch ripple.
            if (back != null) Text("→", modifier = Modifier.clip(CircleShape).clickable { back() }
                .padding(horizontal = 12.dp), color = Color.White, fontSize = 26.sp)
            FText(title, color = Color.White, size = 20.sp, weight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp))
        }
        // With SpaceBetween, trailing content is pushed to the opposite end from the back arrow
        // and title.
        trailing()
    }

// يقسم النص عند 🇸🇾 ويرسم العلم محتوىً مضمّناً بدل الإيموجي.
@Composable
fun FText(text: String, modifier: Modifier = Modifier, color: Color = C.ink,
          size: TextUnit = 14.sp, weight: FontWeight? = null) {
    if (!text.contains(FLAG_SY)) {
        Text(text, modifier, color = color, fontSize = size, fontWeight = weight, fontFamily = Cairo); return
    }
    // Splitting yields one more part than there are flags, so "a🇸🇾b🇸🇾" gives ["a","b",""], and a
    // placeholder is added after every part but the last, giving two flags.
    val parts = text.split(FLAG_SY)
    val anno = buildAnnotatedString {
        parts.forEachIndexed { i, p ->
            append(p)
            // "SY" is the alternate text the annotated string carries for each placeholder; the
            // key must match the inlineContent map entry below.
            if (i < parts.size - 1) appendInlineContent("flag_sy", "SY")
        }
    }
    // The placeholder is 0.9 of the font size high and 1.5 times that wide: at 14.sp it is 12.6.sp
    // tall and 18.9.sp wide.
    val h = size * 0.9f
    Text(anno, modifier, color = color, fontSize = size, fontWeight = weight, fontFamily = Cairo,
        inlineContent = mapOf("flag_sy" to InlineTextContent(Placeholder(h * 1.5f, h,
            PlaceholderVerticalAlign.Center)) {
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                // Each rect runs from its top-left corner to the canvas's bottom-right and
                // overdraws the one before it. With a band height of 0.34h the bands cover
                // 0–0.34h, 0.34–0.68h and 0.68h to the bottom.
                val gH = this.size.height * .34f
                drawRect(Color(0xFFCE1126))
                drawRect(Color.White, topLeft = Offset(0f, gH))
                drawRect(Color(0xFF007A3D), topLeft = Offset(0f, gH * 2))
                // نجمة خماسية في الشريط الأوسط
                val outer = gH * .72f
                val inner = outer * 0.381f
                // The star is centered a third of the way across and at the vertical middle of the
                // second band, at 1.5 band heights.
                val c = Offset(this.size.width * .33f, gH * 1.5f)
                val star = Path()
                for (i in 0 until 10) {
                    // The ten vertices step 36 degrees apart, starting straight up at -90 degrees.
                    // Even steps use the outer radius and odd steps the inner one, which gives
                    // five points.
                    val a = -PI / 2 + i * PI / 5
                    val r = if (i % 2 == 0) outer else inner
                    val x = c.x + (r * cos(a)).toFloat()
                    val y = c.y + (r * sin(a)).toFloat()
                    if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
                }
                star.close()
                drawPath(star, Color.Black)
            }
        }))
}
