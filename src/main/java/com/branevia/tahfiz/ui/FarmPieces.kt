package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Animal
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.FarmState
import com.branevia.tahfiz.data.Plot
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store

/** Duration from minutes: «٤٥ د», «٢ س», «١ س ٣٠ د». */
fun mins(m: Int): String = when {
    m < 60 -> trf("{0} د", ar(m))
    m % 60 == 0 -> trf("{0} س", ar(m / 60))
    else -> trf("{0} س {1} د", ar(m / 60), ar(m % 60))
}

/** Pays [cost] coins (the profile's 💰 points) if it has them. */
internal fun spendCoins(cost: Int): Boolean {
    val p = Store.state.current ?: return false
    if (p.points < cost) return false
    Store.updateCurrent { it.copy(points = it.points - cost) }
    return true
}

internal fun farmToast(toast: MutableState<String?>, toastId: MutableIntState, msg: String) {
    toast.value = msg; toastId.intValue++
}

internal fun noCoins(p: Profile) = p.g(tr("💰 عملاتك لا تكفي… سمّع آيات لتجمع المزيد"), tr("💰 عملاتك لا تكفي… سمّعي آيات لتجمعي المزيد"))

/** A tappable sign in the 400-dp farm scene. */
@Composable
fun Landmark(emoji: String, label: String, x: Int, y: Int, onClick: () -> Unit) =
    Column(Modifier.offset(x.dp, y.dp).clip(RoundedCornerShape(14.dp)).clickable { onClick() }.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 34.sp)
        Text(label, Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.9f)).padding(horizontal = 8.dp),
            color = C.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
    }

/** One ≈88-dp soil tile on the 92-dp grid, drawn by its look. */
@Composable
fun PlotTile(plot: Plot, look: Farm.PlotLook, index: Int, now: Long, sway: Float, bob: Float, pulse: Float,
             modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val soil = when (look) {
        Farm.PlotLook.LOCKED -> Color(0xFFB9B2A4)
        Farm.PlotLook.THIRSTY, Farm.PlotLook.DROOPING, Farm.PlotLook.DEAD -> Color(0xFFC9A06A)
        else -> Color(0xFF8A5A2B)
    }
    val crop = Farm.crop(plot.crop)
    Box(modifier.size(88.dp).clip(shape).background(soil).border(2.dp, Color(0xFF6B431F), shape)
        .clickable { onClick() }, contentAlignment = Alignment.Center) {
        when (look) {
            Farm.PlotLook.LOCKED -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🔒", fontSize = 26.sp)
                Text(trf("مستوى {0}", ar(Farm.plotLevel(index))), color = Color.White, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, fontFamily = cairo)
            }
            Farm.PlotLook.EMPTY -> Text("➕", Modifier.alpha(.5f), fontSize = 22.sp)
            Farm.PlotLook.RIPE -> Text(crop?.emoji ?: "🌾", Modifier.scale(pulse), fontSize = 40.sp)
            Farm.PlotLook.DEAD -> Text("🍂", fontSize = 34.sp)
            else -> {
                val sprout = if (look == Farm.PlotLook.DROOPING) "🥀" else listOf("🌱", "🌿", "🪴")[plot.stage.coerceIn(0, 2)]
                Text(sprout, Modifier.rotate(sway), fontSize = 34.sp)
                if (look == Farm.PlotLook.GROWING) {
                    Column(Modifier.align(Alignment.BottomCenter).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(mins(Farm.minutesLeft(plot, now)), color = Color.White, fontSize = 10.sp, fontFamily = cairo)
                        ProgressBar(Farm.stageProgress(plot, now), Modifier.width(60.dp), C.ok, 5.dp)
                    }
                } else Text("💧", Modifier.align(Alignment.TopEnd).offset(y = bob.dp).padding(4.dp), fontSize = 18.sp)
            }
        }
    }
}

/** An animal of the pen bobbing, with a badge for what it needs. */
@Composable
fun AnimalSprite(a: Animal, look: Farm.AnimalLook, now: Long, bob: Float, pulse: Float, modifier: Modifier, onClick: () -> Unit) {
    val t = Farm.animalType(a.type)
    Box(modifier.size(72.dp).clip(RoundedCornerShape(20.dp)).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(if (look == Farm.AnimalLook.DEAD) "🪦" else t.emoji,
            Modifier.offset(y = bob.dp).alpha(if (look == Farm.AnimalLook.SICK) .6f else 1f), fontSize = 44.sp)
        val badge = when (look) {
            Farm.AnimalLook.READY -> t.productEmoji
            Farm.AnimalLook.HUNGRY -> "🌾"
            Farm.AnimalLook.SICK -> "🤒"
            else -> null
        }
        if (badge != null) Text(badge, Modifier.align(Alignment.TopEnd).scale(if (look == Farm.AnimalLook.READY) pulse else 1f),
            fontSize = 20.sp)
    }
}

/** Tap on plot [i]: plant, water, harvest or clear it, or tell why not. */
fun onPlot(farm: FarmState, level: Int, profile: Profile, now: MutableLongState, toast: MutableState<String?>,
           toastId: MutableIntState, seedFor: MutableState<Int?>, i: Int) {
    now.longValue = System.currentTimeMillis()
    Farm.tick(now.longValue)
    // [farm] is the state this frame drew; after the tick Farm.state is the newer one.
    val plot = Farm.state.plots[i]
    when (Farm.look(i, plot, level, now.longValue)) {
        Farm.PlotLook.LOCKED -> farmToast(toast, toastId, trf("🔒 تُفتح هذه الأرض في المستوى {0}", ar(Farm.plotLevel(i))))
        Farm.PlotLook.EMPTY -> seedFor.value = i
        Farm.PlotLook.THIRSTY, Farm.PlotLook.DROOPING ->
            if (spendCoins(Farm.WATER_COST)) { Farm.water(i, now.longValue); Sound.sfx(Sfx.WATER) }
            else farmToast(toast, toastId, noCoins(profile))
        Farm.PlotLook.GROWING -> farmToast(toast, toastId, trf("⏳ تنضج بعد {0}", mins(Farm.minutesLeft(plot, now.longValue))))
        Farm.PlotLook.RIPE -> Farm.harvest(i, now.longValue)?.let {
            Sound.sfx(Sfx.POP); farmToast(toast, toastId, trf("🧺 {0} {1} إلى المخزن", it.emoji, Farm.name(it.id)))
        }
        Farm.PlotLook.DEAD -> { Farm.clear(i); farmToast(toast, toastId, tr("🧹 نظّفت الأرض، ازرع من جديد")) }
    }
}

/** Tap on an animal: collect its product, feed it, or bury it. */
fun onAnimal(now: MutableLongState, toast: MutableState<String?>, toastId: MutableIntState, profile: Profile, a: Animal) {
    now.longValue = System.currentTimeMillis()
    Farm.tick(now.longValue)
    val cur = Farm.state.animals.firstOrNull { it.id == a.id } ?: return
    val t = Farm.animalType(cur.type)
    when (Farm.look(cur, now.longValue)) {
        Farm.AnimalLook.READY -> Farm.collect(cur.id, now.longValue)?.let {
            Sound.sfx(runCatching { Sfx.valueOf(it.id.uppercase()) }.getOrDefault(Sfx.POP))
            farmToast(toast, toastId, trf("🧺 {0} {1} إلى المخزن", it.productEmoji, it.productName))
        }
        Farm.AnimalLook.HUNGRY, Farm.AnimalLook.SICK ->
            if (spendCoins(t.feed)) { Farm.feed(cur.id, now.longValue); farmToast(toast, toastId, trf("😋 {0} شبع", t.name)) }
            else farmToast(toast, toastId, noCoins(profile))
        Farm.AnimalLook.DEAD -> { Farm.remove(cur.id); farmToast(toast, toastId, tr("💔 مات من الجوع… لا تنسَ إطعام حيواناتك")) }
        Farm.AnimalLook.HAPPY -> farmToast(toast, toastId,
            trf("{0} جاهز بعد {1}", t.productEmoji, mins(((cur.readyAt - now.longValue + 59_999L) / 60_000L).toInt().coerceAtLeast(0))))
    }
}
