/*
 * Draws a farm screen as one fixed 400-dp-wide scene that is measured at full size and then shrunk
 * by a scale factor. The layers are a Canvas background, emoji sprites, tappable plot tiles and
 * animals, garden decor and optional rain. FarmScene takes every input through its constructor.
 * Animation values arrive as State objects that are read during composition, so the scene
 * recomposes whenever they change. Taps either set shared MutableState flags (orders, barn, animal
 * shop) or pass a plot index or animal to onPlot and onAnimal together with the clock, toast and
 * seed state.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Cat
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.FarmState
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Rewards

/**
 * All positions are fixed dp offsets: the sky and road sit above 236 dp, plots start at 250 dp,
 * the pen starts at penY with height penH, and the decor sits below the pen.
 */
internal class FarmScene(
    private val baseDensity: Density,   // كثافة قبل التكبير
    private val mapH: Int, private val scale: Float, private val night: Boolean,
    private val dusk: Boolean, private val penY: Int, private val rows: Int,
    private val penH: Int, private val level: Int, private val farm: FarmState,
    private val shown: Int, private val profile: Profile, private val drop: State<Float>,
    private val sway: State<Float>, private val cloud: State<Float>, private val bob: State<Float>,
    private val showOrders: MutableState<Boolean>,
    private val showBarn: MutableState<Boolean>,
    private val pulse: State<Float>, private val now: MutableLongState,
    private val toast: MutableState<String?>, private val toastId: MutableIntState,
    private val seedFor: MutableState<Int?>,
    private val showAnimals: MutableState<Boolean>,
    private val raining: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets a FarmScene instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // نقيس المشهد بحجمه الكامل ثم نصغّره من الزاوية العليا اليسرى
        Box(
            Modifier.layout { measurable, _ ->
                val fullW = (400 * baseDensity.density).toInt()
                // The full height is converted with baseDensity rather than the zoomed density.
                // For example, mapH 1200 at density 2.5 gives 3000 px.
                val fullH = (mapH * baseDensity.density).toInt()
                // Fixed constraints ignore what the parent offers, so the content is always laid
                // out at its full unscaled size.
                val p = measurable.measure(Constraints.fixed(fullW, fullH))
                // The reported size is the scaled size. With fullW 1000 and scale 0.9, the parent
                // reserves 900 px.
                layout((fullW * scale).toInt(), (fullH * scale).toInt()) {
                    p.placeWithLayer(0, 0) {
                        scaleX = scale; scaleY = scale
                        // A top-left origin keeps the shrunk drawing inside the reported box.
                        // Scaling around the default centre would shift it outside that box.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                }
            }
        ) {
            // Inside the draw scope, density converts the dp-based constants below into pixels.
            Canvas(Modifier.size(400.dp, mapH.dp)) {
                // السماء: ليل أو غروب أو نهار
                val sky = if (night) listOf(Color(0xFF14204A), Color(0xFF2D3E7A))
                          else if (dusk) listOf(Color(0xFFFFB77A), Color(0xFFFFE0B5))
                               else listOf(Color(0xFF8FD3FF), Color(0xFFDDF3FF))
                // The sky gradient covers only the top 200 dp.
                drawRect(Brush.verticalGradient(sky, 0f, 200f * density), Offset.Zero, Size(size.width, 200f * density))
                // أرض الحقل بتدرّج أخضر
                val fieldCols = listOf(Color(0xFF9ED67A), Color(0xFF7CC35C), Color(0xFF6DB650))
                // The field starts where the sky ends and fills the rest of the canvas.
                drawRect(Brush.verticalGradient(fieldCols, 200f * density, size.height), Offset(0f, 200f * density), Size(size.width, size.height - 200f * density))
                if (night) {
                    // نجوم في السماء الليلية
                    repeat(24) { i ->
                        val sx = (i * 97 % 400) * density; val sy = (i * 53 % 160) * density
                        // The multiply-and-modulo positions scatter the stars in the same pattern
                        // on every frame. For example, i=5 gives (85, 105) dp.
                        drawCircle(Color.White.copy(alpha = 0.7f), 1.5f * density, Offset(sx, sy))
                    }
                }
                // طريق صغير: أفقي ثم نازل إلى الحظيرة
                drawRoundRect(Color(0xFFD9B77E), Offset(0f, 210f * density), Size(size.width, 26f * density), CornerRadius(13f * density))
                // The vertical road starts at 187 dp and is 26 dp wide, so it is centred on the
                // 400 dp width and ends exactly at penY.
                drawRoundRect(Color(0xFFD9B77E), Offset(187f * density, (penY - 60) * density), Size(26f * density, 60f * density), CornerRadius(13f * density))
                // إطار بنّي حول شبكة الأحواض
                drawRoundRect(Color(0xFF8A5A2B), Offset(7f * density, 236f * density), Size(386f * density, (rows * 92 + 18) * density), CornerRadius(18f * density), style = Stroke(5f * density))
                // حظيرة الحيوانات
                drawRoundRect(Color(0xFFB8E39A), Offset(20f * density, penY * density), Size(360f * density, penH * density), CornerRadius(30f * density))
                // The outline is drawn over the same rounded rect as the fill, so the border sits
                // on top of the pen colour.
                drawRoundRect(Color(0xFF8A5A2B), Offset(20f * density, penY * density), Size(360f * density, penH * density), CornerRadius(30f * density), style = Stroke(6f * density))
                // مشرب ماء
                drawOval(Brush.radialGradient(listOf(Color(0xFF7FD0FF), Color(0xFF3FA7E0)), Offset(290f * density, (penY + penH - 60) * density), 90f * density), Offset(210f * density, (penY + penH - 100) * density), Size(160f * density, 80f * density))
            }
            // الشمس أو القمر والغيوم
            Text(if (night) "🌙" else "☀️", fontSize = 48.sp, modifier = Modifier.offset(330.dp, 10.dp).rotate(sway.value * 2))
            Text("☁️", fontSize = 40.sp, modifier = Modifier.offset(cloud.value.dp, 20.dp))
            // Offsetting the phase by 220 and wrapping at 520 keeps this cloud apart from the
            // first one. For example, cloud 400 gives 620 % 520 − 120 = −20 dp.
            Text("☁️", fontSize = 34.sp, modifier = Modifier.offset(((cloud.value + 220) % 520 - 120).dp, 60.dp))
            // طائر يتحرّك مع الغيوم نهاراً
            if (!night) {
                // The bird moves 1.6 times as fast as the clouds and wraps every 400 dp.
                Text("🐦", fontSize = 22.sp, modifier = Modifier.offset((cloud.value * 1.6f % 400f).dp, (50 + bob.value).dp))
            }
            // قلعة أو بيت حسب المستوى
            Text(if (level >= 25) "🏰" else "🏡", fontSize = 70.sp, modifier = Modifier.offset(10.dp, 92.dp))
            // صورة اللاعب
            Box(Modifier.offset(76.dp, (160 + bob.value / 2).dp)) { AvatarBubble(profile, 40.dp, Color.White) }
            // The dog bobs by the full bob value, while the avatar above uses only half of it.
            if (farm.dog) Text("🐕", fontSize = 30.sp, modifier = Modifier.offset(118.dp, (168 + bob.value).dp))
            // المعالم
            Landmark("📋", tr("الطلبات"), 150, 96) { showOrders.value = true }
            Landmark("📦", tr("المخزن"), 232, 96) { showBarn.value = true }
            // The market landmark sets the same showBarn flag as the store landmark, so both open
            // the barn view.
            Landmark("🏪", tr("السوق"), 314, 96) { showBarn.value = true }
            if (farm.sprinkler) Text("⛲", fontSize = 34.sp, modifier = Modifier.offset(350.dp, 194.dp))
            // كأس الأبطال
            if (level >= 30) Text("🏆", fontSize = 40.sp, modifier = Modifier.offset(90.dp, 70.dp).scale(pulse.value))

            // الأحواض
            repeat(shown) { i ->
                val col = i % 4; val row = i / 4
                // Plots form four columns on a 92 dp pitch. For example, i=5 gives col 1, row 1
                // and position (113, 342). The frame drawn from 236 dp with height rows*92+18
                // encloses these rows.
                val px = 21 + col * 92; val py = 250 + row * 92
                // Plots are indexed directly by i for the first shown entries.
                val plot = farm.plots[i]
                // The look is recomputed from now on each recomposition, so plot state follows the
                // clock ticks.
                val look = Farm.look(i, plot, level, now.longValue)
                PlotTile(plot, look, i, now.longValue, sway.value, bob.value, pulse.value, Modifier.offset(px.dp, py.dp)) {
                    onPlot(farm, level, profile, now, toast, toastId, seedFor, i)
                }
            }

            // رأس الحظيرة + دكّانها (شراء الحيوانات)
            Text(trf("🐾 الحظيرة • {0}/{1}", ar(farm.animals.size), ar(Farm.animalSlots(level))), color = C.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp, fontFamily = cairo, modifier = Modifier.offset(36.dp, (penY + 14).dp))
            // Tapping the pill only raises the animal-shop flag.
            Pill(tr("🛒 اشترِ حيوانات"), C.gold, modifier = Modifier.offset(240.dp, (penY + 10).dp).clickable { showAnimals.value = true })
            farm.animals.forEachIndexed { i, a ->
                val col = i % 4; val row = i / 4
                // Odd rows shift 20 dp right to stagger the animals. For example, i=5 lands at x
                // 136 and y penY+146.
                val px = 30 + col * 86 + if (row % 2 == 1) 20 else 0
                val py = penY + 56 + row * 90
                val look = Farm.look(a, now.longValue)
                // Even-indexed animals bob with bob, and odd-indexed ones bob opposite at 0.6 of
                // the amplitude, so neighbours move out of step.
                AnimalSprite(a, look, now.longValue, bob.value * if (i % 2 == 0) 1f else -0.6f, pulse.value, Modifier.offset(px.dp, py.dp)) {
                    onAnimal(now, toast, toastId, profile, a)
                }
            }
            // The hint appears only while the pen holds no animals. Both phrasings are passed to
            // profile.g.
            if (farm.animals.isEmpty()) {
                Text(profile.g(tr("حظيرتك فارغة… اضغط 🛒 لتشتري أول دجاجة أو قطة!"), tr("حظيرتك فارغة… اضغطي 🛒 لتشتري أول دجاجة أو قطة!")), fontSize = 15.sp, fontFamily = cairo, textAlign = TextAlign.Center, modifier = Modifier.offset(40.dp, (penY + 120).dp).width(320.dp))
            }

            // زينة المزرعة (بعد الحظيرة): مقتنيات الحديقة ووردة لكل سورة حتى ٤٠
            run {
                // Owned ids that Rewards.item cannot resolve are dropped by mapNotNull, and only
                // items in the GARDEN category contribute emoji.
                val decor = profile.owned.mapNotNull { Rewards.item(it) }.filter { it.cat == Cat.GARDEN }.map { it.emoji }
                // Each memorised surah adds one flower, capped at 40, cycling through five emoji.
                // Twelve surahs give twelve flowers.
                val flowers = List(minOf(profile.surahs.size, 40)) { listOf("🌼", "🌸", "🌺", "🌷", "🌻")[it % 5] }
                val all = decor + flowers
                Text(tr("🌿 زينة المزرعة • كل سورة تحفظها تُنبت وردة"), color = C.ink, fontSize = 13.sp, fontFamily = cairo, modifier = Modifier.offset(30.dp, (penY + penH + 16).dp))
                // Decor wraps seven per row on a 50 by 46 dp grid, with alternate items swaying in
                // opposite directions. For example, idx 8 sits at x 74 in the second row.
                all.forEachIndexed { idx, e -> Text(e, fontSize = 34.sp, modifier = Modifier.offset((24 + (idx % 7) * 50).dp, (penY + penH + 42 + (idx / 7) * 46).dp).rotate(if (idx % 2 == 0) sway.value else -sway.value)) }
            }
            // المطر
            if (raining.value) {
                // The rain canvas is composed last, so the drops draw over every other layer.
                Canvas(Modifier.size(400.dp, mapH.dp)) {
                    repeat(160) { i ->
                        val x = (i * 61 % 400) * density
                        val ph = (i * 37 % 900).toFloat()
                        // The modulo runs in dp before the conversion to pixels, so drops wrap
                        // within the scene height. For example, i=3 has phase 111, and with drop
                        // 0.5 its y is 561 dp when mapH exceeds that.
                        val y = (ph + drop.value * 900f) % mapH * density
                        // Each drop is an 18 dp streak slanted 4 dp to the left.
                        drawLine(Color(0x993FA7E0), Offset(x, y), Offset(x - 4 * density, y + 18 * density), strokeWidth = 3f * density)
                    }
                }
            }
        }
    }
}
