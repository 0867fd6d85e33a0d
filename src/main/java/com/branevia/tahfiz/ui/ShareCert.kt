/*
 * Renders a certificate image with Canvas and hands it to the system share sheet. share calls draw
 * to get a 1080×1350 ARGB bitmap, writes it as PNG to a fixed file under the cache "share" folder,
 * and turns that file into a content URI through FileProvider. It then sends the URI with a
 * caption that varies by completion and gender and ends with the site link. draw stacks text bands
 * down a rounded card, and each local line call returns the y where the next band starts.
 * firstName stands apart: it gives the first word of the name, or else the public name from
 * Heroes.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.branevia.tahfiz.R
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Profile

import java.io.File

/** مشاركة الشهادة: نرسمها على Canvas صورةً PNG ونفتح قائمة المشاركة مع رابط التطبيق. */
object ShareCert {
    /**
     * Used in both the shared caption link and the bitmap footer, so one change updates both.
     */
    const val SITE = "app-site.example"

    /** يولّد صورة الشهادة ويفتح قائمة المشاركة. `surahTitle` اسم السورة جاهزاً؛
     *  `from`/`to` رقما الآيتين (يُعرَّبان عند الرسم). */
    fun share(
        ctx: Context, p: Profile, surahTitle: String,
        completed: Boolean, from: Int, to: Int, date: String
    ) {
        // The name is trimmed here, and the same trimmed name goes into the caption.
        val bmp = draw(ctx, p.name.trim(), p.girl, surahTitle, completed, from, to, date)
        // mkdirs runs on every share and does nothing once the folder exists.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "certificate.png")
        // Every share overwrites the same certificate.png, so only the latest image stays in the
        // cache. PNG is lossless, so the quality value 100 has no effect.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers the share folder.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".share", file)
        // Chooses completion or partial wording, then the feminine or masculine verb from p.girl.
        // The verse range appears only on the image, not in this caption.
        val text = (if (completed) {
            if (p.girl) trf("الحمد لله، أتمّت {0} حفظ {1} 🌙", p.name.trim(), surahTitle)
            else trf("الحمد لله، أتمّ {0} حفظ {1} 🌙", p.name.trim(), surahTitle)
        } else {
            if (p.girl) trf("الحمد لله، سمّعت {0} من {1} 🌙", p.name.trim(), surahTitle)
            else trf("الحمد لله، سمّع {0} من {1} 🌙", p.name.trim(), surahTitle)
        }) + "\n" + tr("بتطبيق تحفيظ المجاني للأطفال: ") + "https://$SITE"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Without this grant the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
        ctx.startActivity(
            Intent.createChooser(send, tr("شارك الشهادة")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // Counted once the chooser opens, whether or not the user picks a target.
        Cloud.count("cert_share")
    }

    /** أول مقطع من الاسم، وإلا الاسم العلني من Heroes. */
    fun firstName(p: Profile): String =
        p.name.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() }
            ?: Heroes.publicName(p.copy(heroPublic = true))

    /** يرسم الشهادة: خلفية متدرّجة + إطار ذهبي + أشرطة نصّية (StaticLayout يلفّ لوحده). */
    private fun draw(
        ctx: Context, name: String, girl: Boolean, surah: String,
        completed: Boolean, from: Int, to: Int, dateAr: String
    ): Bitmap {
        val w = 1080; val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cairo = ResourcesCompat.getFont(ctx, R.font.cairo_regular)
        val quran = ResourcesCompat.getFont(ctx, R.font.quran_hafs)
        // خلفية متدرّجة عمودياً
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(),
                0xFF1F7A4D.toInt(), 0xFF0E4D2F.toInt(), Shader.TileMode.CLAMP)
        })
        // The card is inset 70px on each side, 120px at the top and 200px at the bottom, which
        // leaves the green footer band for the branding lines.
        val card = RectF(70f, 120f, w - 70f, h - 200f)
        c.drawRoundRect(card, 48f, 48f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFBF0.toInt() })
        c.drawRoundRect(
            RectF(card.left + 18, card.top + 18, card.right - 18, card.bottom - 18), 36f, 36f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = 8f; color = 0xFFE0B13A.toInt()
            }
        )
        // y is the vertical cursor, and the local line function captures and advances it.
        var y = card.top + 70f
        fun line(txt: String, size: Float, color: Int, tf: Typeface?, bold: Boolean = false, gap: Float = 24f): Float {
            val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size; this.color = color; typeface = tf; isFakeBoldText = bold
            }
            // The wrap width is the card width minus 120. For example, (1080−140)−120 = 820px,
            // which gives 60px of padding that matches the translate below.
            val lay = StaticLayout.Builder.obtain(txt, 0, txt.length, p, (card.width() - 120).toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            // save/restore keeps each translate from adding to the next band's origin.
            c.save()
            c.translate(card.left + 60, y)
            lay.draw(c)
            c.restore()
            // The next band starts below this layout's full wrapped height plus gap.
            return y + lay.height + gap
        }
        // A null typeface falls back to the default font for the emoji.
        y = line("🏅", 150f, 0xFF000000.toInt(), null)
        y = line(tr(if (completed) "شهادة إتمام حفظ" else "شهادة تسميع"), 66f, 0xFF0E4D2F.toInt(), cairo, true)
        y = line(name, 110f, 0xFF1B1B1B.toInt(), cairo, true, gap = 30f)
        val body = if (completed) {
            if (girl) trf("أتمّت حفظ {0}", surah) else trf("أتمّ حفظ {0}", surah)
        } else {
            if (girl) trf("سمّعت {0} من الآية {1} إلى {2}", surah, ar(from), ar(to))
            else trf("سمّع {0} من الآية {1} إلى {2}", surah, ar(from), ar(to))
        }
        y = line(body, 72f, 0xFF1B1B1B.toInt(), quran, gap = 40f)
        y = line(
            tr(if (girl) "بارك الله فيها وجعلها من أهل القرآن" else "بارك الله فيه وجعله من أهل القرآن"),
            46f, 0xFF6B6B6B.toInt(), cairo, gap = 16f
        )
        // The returned y is ignored, because the footer is placed from h and not from the cursor.
        line(arS(dateAr), 40f, 0xFF6B6B6B.toInt(), cairo)
        // فوتر البراند
        val foot = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 46f; color = 0xFFFFFFFF.toInt(); typeface = cairo; isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        c.drawText(tr("تطبيق تحفيظ — مجاني بلا إعلانات"), w / 2f, h - 115f, foot)
        // The same paint is reused at a smaller size and without bold for the site line.
        foot.textSize = 40f; foot.isFakeBoldText = false
        c.drawText(SITE, w / 2f, h - 60f, foot)
        return bmp
    }
}
