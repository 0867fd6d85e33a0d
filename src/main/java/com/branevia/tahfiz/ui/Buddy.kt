/*
 * Turns a profile's count of completed surahs into a companion that grows through stages 0 to 3.
 * The Buddy object resolves the stored buddy id to a kind, and derives the stage, the next
 * threshold, the hat and the cheer text from the count. BuddyView draws the emoji and replays a
 * bounce or a shake each time the caller changes beat. BuddyCard and BuddyCorner show it to child
 * profiles. Only BuddyPicker, opened from the card, writes the kind and name back through Store.
 */
package com.branevia.tahfiz.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Surah

/**
 * رفيق التحفيظ: يكبر مع تقدّم الحفظ، ومرحلته تُشتقّ من [surahsDone].
 */
object Buddy {
    /** نوع من أنواع الرفيق. */
    data class Kind(val id: String, val emoji: String, val name: String)

    /**
     * Order matters: the picker lays these out four per row and preselects the first entry when
     * the profile has no buddy yet.
     */
    val kinds = listOf(
        Kind("chick", "🐥", tr("كتكوت")), Kind("cat", "🐱", tr("قطة")),
        Kind("rabbit", "🐰", tr("أرنب")), Kind("turtle", "🐢", tr("سلحفاة")),
        Kind("camel", "🐪", tr("جمل")), Kind("owl", "🦉", tr("بومة")),
        Kind("sheep", "🐑", tr("خروف")), Kind("dolphin", "🐬", tr("دلفين")),
    )

    /**
     * Returns null when the stored id is empty or matches no kind, and every composable below
     * treats null as no buddy chosen.
     */
    fun kind(p: Profile): Kind? = kinds.firstOrNull { it.id == p.buddy }

    /** عدد السور المكتملة. */
    fun surahsDone(p: Profile): Int = Quran.surahs.count { surahDone(p, it) }

    /**
     * Uses the same thresholds 2, 5 and 10 as nextAt, so 7 surahs give stage 2 and nextAt(7) is
     * 10.
     */
    fun stage(n: Int): Int = when { n >= 10 -> 3; n >= 5 -> 2; n >= 2 -> 1; else -> 0 }

    /** عدد السور اللازم للمرحلة التالية، أو ٠ بعد آخر مرحلة. */
    fun nextAt(n: Int): Int = when { n < 2 -> 2; n < 5 -> 5; n < 10 -> 10; else -> 0 }

    /**
     * Stages 0 and 1 get an empty string, which BuddyView takes as no hat.
     */
    fun hat(stage: Int): String = when (stage) { 2 -> "🎓"; 3 -> "👑"; else -> "" }

    /**
     * تشجيع على لسان الرفيق يُختار عشوائيًا: تحميس عند النجاح ومواساة عند التعثّر.
     */
    fun cheer(p: Profile, happy: Boolean): String {
        // Prefers the custom name, then the kind name, and falls back to an empty prefix when no
        // kind matches.
        val n = p.buddyName.ifEmpty { kind(p)?.name.orEmpty() }
        // Each call draws a new random line of three, so BuddyCorner calls it once per beat inside
        // its effect.
        return if (happy) listOf(
            trf("{0}: 👏 أحسنت!", n),
            trf("{0}: ما شاء الله! 🌟", n),
            trf("{0}: رائع، كمّل! 💚", n),
        ).random()
        else listOf(
            trf("{0}: يلا مرة كمان! 💪", n),
            trf("{0}: ولا يهمك، جرّب ثانية 🌱", n),
            trf("{0}: أنا معك، تقدر! 🤝", n),
        ).random()
    }
}

/**
 * Draws nothing without a matching kind. Each change of beat away from 0 replays one reaction, a
 * bounce when happy and a shake otherwise. dancing switches the rotation to a continuous sway.
 */
@Composable
fun BuddyView(
    p: Profile,
    size: Dp = 56.dp,
    beat: Int = 0,
    happy: Boolean = true,
    dancing: Boolean = false,
) {
    val kind = Buddy.kind(p) ?: return
    val stage = Buddy.stage(Buddy.surahsDone(p))
    // Each stage adds 18 percent, so stage 2 at 52 dp gives a 70.72 dp box and an emoji of about
    // 50.9 sp.
    val growth = 1f + stage * 0.18f

    // القفزة عند الإنجاز، والاهتزاز عند الخطأ
    val scale = remember { Animatable(1f) }
    // These survive recomposition, so an interrupted reaction continues from its current value.
    val shake = remember { Animatable(0f) }
    // Keyed on beat only, so a new beat cancels a running reaction and reads happy as it is at
    // that moment.
    LaunchedEffect(beat) {
        // 0 is the default, so the first composition shows no reaction.
        if (beat == 0) return@LaunchedEffect
        if (happy) {
            scale.animateTo(1.35f, tween(140))
            // Low damping lets the scale overshoot and wobble back to 1 after the 140 ms pop.
            scale.animateTo(1f, spring(dampingRatio = 0.35f))
        } else {
            // Two left-right swings and the return to 0 take five 90 ms steps, 450 ms in all.
            repeat(2) {
                shake.animateTo(-12f, tween(90))
                shake.animateTo(12f, tween(90))
            }
            shake.animateTo(0f, tween(90))
        }
    }
    // رقصة مستمرة: تمايل يميناً ويساراً
    val dance = rememberInfiniteTransition(label = "dance")
    // The sway keeps running even when dancing is false, and rotate reads it only while dancing,
    // swinging ±14 degrees every 380 ms.
    val dancePhase by dance.animateFloat(
        initialValue = -14f, targetValue = 14f,
        animationSpec = infiniteRepeatable(tween(380), RepeatMode.Reverse),
        label = "d"
    )

    Box(Modifier.size(size * growth), contentAlignment = Alignment.Center) {
        // Dancing overrides the shake rotation, so an error shake is not visible while the buddy
        // dances.
        Text(
            text = kind.emoji,
            fontSize = (size.value * 0.72f * growth).sp,
            modifier = Modifier
                .scale(scale.value)
                .rotate(if (dancing) dancePhase else shake.value)
        )
        // The hat ignores growth and the bounce scale, and follows only the dance.
        Buddy.hat(stage).takeIf { it.isNotEmpty() }?.let { hat ->
            Text(
                text = hat,
                fontSize = (size.value * 0.34f).sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .rotate(if (dancing) dancePhase else 0f)
            )
        }
    }
}

/** بطاقة الرفيق في واجهة الصبي/البنت: تختار الحيوان، وتعرض مرحلته. */
@Composable
fun BuddyCard(p: Profile) {
    if (!p.isChild) return
    // Local to this card: both card variants set it, and the picker clears it through onDone.
    var showPicker by remember { mutableStateOf(false) }
    if (Buddy.kind(p) == null) {
        Card(Modifier.fillMaxWidth(),
            color = C.goldSoft,
            onClick = { showPicker = true }) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("🥚", fontSize = 40.sp)
                Column(Modifier.weight(1f)) {
                    Text(
                        p.g(tr("اختر رفيقك في الحفظ! 🐣"),
                            tr("اختاري رفيقتك في الحفظ! 🐣")),
                        fontWeight = FontWeight.Bold, fontFamily = Cairo, fontSize = 16.sp
                    )
                    Text(
                        p.g(
                            tr("يفرح معك ويشجعك، ويكبر كلما حفظت سورة"),
                            tr("يفرح معكِ ويشجعك، ويكبر كلما حفظتِ سورة")
                        ),
                        fontFamily = Cairo, color = C.muted, fontSize = 13.sp
                    )
                }
            }
        }
    } else {
        val done = Buddy.surahsDone(p)
        // nextAt returns 0 only from 10 surahs on, which the text below treats as the final stage.
        val next = Buddy.nextAt(done)
        Card(Modifier.fillMaxWidth(),
            onClick = { showPicker = true }) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BuddyView(p, 52.dp)
                Column(Modifier.weight(1f)) {
                    // The non-null assertion holds because this branch runs only when kind(p) was
                    // non-null.
                    val name = p.buddyName.ifEmpty { Buddy.kind(p)!!.name }
                    Text(name, fontWeight = FontWeight.Bold, fontFamily = Cairo, fontSize = 16.sp)
                    // Shows the surahs still needed: 3 done gives next 5, and a remaining count of
                    // 2.
                    Text(
                        if (next == 0) tr("👑 صار بطلاً مثلك!")
                        else trf("يكبر بعد حفظ {0} سورة", ar(next - done)),
                        fontFamily = Cairo, color = C.muted, fontSize = 13.sp
                    )
                }
            }
        }
    }
    if (showPicker) BuddyPicker(p, onDone = { showPicker = false })
}

/**
 * Keeps the kind and name in local state and writes them only on confirm; dismissing or cancelling
 * discards them.
 */
@Composable
private fun BuddyPicker(profile: Profile, onDone: () -> Unit) {
    // Without keys this reads the profile once per opening, because closing removes the dialog
    // from composition.
    var sel by remember { mutableStateOf(if (profile.buddy.isEmpty()) Buddy.kinds.first().id else profile.buddy) }
    var name by remember { mutableStateOf(profile.buddyName) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                Store.updateProfile(profile.id) { it.copy(buddy = sel, buddyName = name.trim()) }
                onDone()
            }) { Text(tr("حُفظ")) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(tr("إلغاء")) } },
        title = {
            Text(profile.g(tr("اختر رفيقك"), tr("اختاري رفيقتك")),
                fontFamily = Cairo, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Eight kinds chunked by four give two rows, and weight(1f) makes the tiles
                // equally wide.
                Buddy.kinds.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        row.forEach { k ->
                            val chosen = k.id == sel
                            Column(
                                Modifier.weight(1f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(if (chosen) C.goldSoft else C.cream)
                                    .border(if (chosen) 2.dp else 0.dp,
                                        if (chosen) C.gold else androidx.compose.ui.graphics.Color.Transparent,
                                        RoundedCornerShape(14.dp))
                                    .clickable { sel = k.id }
                                    .padding(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(k.emoji, fontSize = 30.sp)
                                Text(k.name, fontFamily = Cairo, fontSize = 11.sp,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                    maxLines = 1)
                            }
                        }
                    }
                }
                // take(14) caps input at 14 characters. The saved name is trimmed, and an empty
                // one shows the kind name instead.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(14) },
                    label = {
                        Text(profile.g(tr("اسم رفيقك (اختياري)"),
                            tr("اسم رفيقتك (اختياري)")))
                    },
                    singleLine = true
                )
            }
        }
    )
}

/** الرفيق مع فقاعة تشجيع صغيرة تظهر تلقائياً عند كل إنجاز/خطأ ثم تختفي. */
@Composable
fun BuddyCorner(p: Profile, beat: Int, happy: Boolean, modifier: Modifier = Modifier) {
    // Draws nothing for non-child profiles or when no kind matches.
    if (!p.isChild || Buddy.kind(p) == null) return
    var say by remember { mutableStateOf("") }
    // Each new beat restarts this effect, replacing the bubble text and restarting its 2.2 s
    // timer.
    LaunchedEffect(beat) {
        if (beat == 0) return@LaunchedEffect
        say = Buddy.cheer(p, happy)
        kotlinx.coroutines.delay(2200)
        say = ""
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Passing the same beat and happy makes the bounce or shake run together with the bubble.
        BuddyView(p, 44.dp, beat = beat, happy = happy)
        if (say.isNotEmpty()) {
            Text(
                say,
                fontFamily = Cairo, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .background(androidx.compose.ui.graphics.Color.White)
                    .border(1.dp, C.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }
}
