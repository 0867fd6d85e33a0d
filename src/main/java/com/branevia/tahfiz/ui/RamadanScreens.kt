/*
 * Composable cards show a profile's Ramadan progress: a fasting card during Ramadan and on Eid, a
 * yearly report, an adult make-up (qada) card outside Ramadan, and an adult daily juz' reading
 * card. Each card reads today's Hijri date from Ramadan.today(). Each card also reads counters
 * from the profile's fasts map under separate key shapes: the day key from Ramadan.key, "both-"
 * plus that key, "qd-<year>" and "kh-<year>-<juz>". Writes go through Ramadan.set or
 * Store.updateProfile, whose lambda receives the stored profile q. The cards render only from the
 * Profile passed in, so a change shows once the caller passes the updated profile.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

// ---------------------------------------------------------------- Ramadan + Eid

/** Ramadan fasting card, shown during Ramadan and on Eid. */
@Composable
fun RamadanCard(p: Profile) {
    // remember has no key, so the date is computed once while the card stays composed; a change of
    // day is not picked up until the card leaves and re-enters composition.
    val hijri = remember { Ramadan.today() }
    // Outside both Ramadan and Eid the card draws nothing and sets up none of the state below.
    if (!Ramadan.isRamadan(hijri) && !Ramadan.isEid(hijri)) return
    var welcome by remember { mutableStateOf(false) }
    // First time this Ramadan: one-time welcome (+50 points for a child),
    // guarded by ramadanWelcome == year.
    LaunchedEffect(hijri.year) {
        // Storing ramadanWelcome = year in the profile keeps the bonus and dialog from repeating
        // when the card is shown again later in the same Ramadan; the points are added to q, the
        // stored profile, not to p.
        if (Ramadan.isRamadan(hijri) && p.ramadanWelcome != hijri.year) {
            Store.updateProfile(p.id) { q ->
                q.copy(points = q.points + if (q.isChild) Ramadan.WELCOME else 0,
                    ramadanWelcome = hijri.year)
            }
            Sound.sfx(Sfx.CELEBRATE)
            // Setting welcome shows one of the two dialogs at the end of this function.
            welcome = true
        }
    }
    // Both counts are looked up for hijri.year; the half count only adds a suffix to the text when
    // it is above zero.
    val full = Ramadan.fasted(p, hijri.year)
    val half = Ramadan.half(p, hijri.year)
    val eid = Ramadan.isEid(hijri)
    Card(modifier = Modifier.fillMaxWidth(), color = Color(0xFF1F2A55)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (eid) {
                // Eid Mubarak — celebrate, never shame
                Text(
                    trf("🎉 عيد مبارك يا {0}!", p.name),
                    color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                    fontFamily = cairo)
                Text(
                    trf("صمت في رمضان {0} يوماً", ar(full)) +
                        (if (half > 0) trf(" و{0} نصف يوم", ar(half)) else "") +
                        tr(" — تقبّل الله منك 🌙"),
                    color = Color.White, fontSize = 14.sp, fontFamily = cairo)
                // A gift goal of zero or less means no gift is set and the line is hidden;
                // otherwise full >= goal picks the earned text over the missed one.
                if (p.ramadanGiftGoal > 0) {
                    Text(
                        if (full >= p.ramadanGiftGoal)
                            trf("🎁 استحققت هدية أهلك: {0}", p.ramadanGiftName)
                        else trf("🎁 هدية أهلك ({0}) كانت تحتاج {1} يوماً",
                            p.ramadanGiftName, ar(p.ramadanGiftGoal)),
                        color = Color(0xFFFFD66B), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        fontFamily = cairo)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(trf("🌙 رمضان مبارك • اليوم {0}", ar(hijri.day)),
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = cairo, modifier = Modifier.weight(1f))
                    // Days left is monthLength - day, floored at 0; on day 12 of a 30-day month it
                    // shows 18.
                    Text(trf("صمت {0} • بقي {1}", ar(full),
                        ar(maxOf(hijri.monthLength - hijri.day, 0))),
                        color = Color(0xFFFFD66B), fontSize = 13.sp, fontFamily = cairo)
                }
                // Progress is full days over month length, so 12 fasted days of 30 gives 0.4; half
                // days are not counted here.
                ProgressBar((full.toFloat() / hijri.monthLength), color = Color(0xFFFFD66B),
                    height = 8.dp)
                val todayKey = Ramadan.key(hijri.year, hijri.day)
                // A day with no entry reads as 0, so the "none" option is the one highlighted
                // until something is chosen.
                val todayV = p.fasts[todayKey] ?: 0
                Text(p.g(tr("هل صمت اليوم؟"), tr("هل صمتِ اليوم؟")),
                    color = Color.White, fontSize = 14.sp, fontFamily = cairo)
                // Children pick a full or half day; adults log a fast or an
                // excused day that has to be made up (qada).
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Stored codes are 1 for a full fast, 2 for a half day (children only), 3 for
                    // an excused day to make up (adults only) and 0 for none; todayV is compared
                    // with the same code to highlight the chosen option.
                    val opts = if (p.isChild) listOf(
                        1 to trf("✅ صمت اليوم كاملاً +{0}", ar(Ramadan.FULL)),
                        2 to trf("🌗 نصف يوم +{0}", ar(Ramadan.HALF)),
                        0 to tr("لم أصم")
                    ) else listOf(
                        1 to tr("✅ صمت اليوم"),
                        3 to tr("🩺 أفطرت بعذر (قضاء)"),
                        0 to tr("لم أسجّل")
                    )
                    opts.forEach { (v, label) ->
                        Text(label, modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (todayV == v) Color(0xFFFFD66B)
                                else Color.White.copy(alpha = 0.15f))
                            .clickable {
                                // Tapping the option already chosen does nothing, so no sound
                                // plays and nothing is written twice; choosing 0 is recorded
                                // through Ramadan.set like any other code.
                                if (todayV != v) {
                                    Ramadan.set(p.id, hijri, v)
                                    // A full fast plays CELEBRATE, a half day plays STAR, and 0 or
                                    // 3 play GENTLE.
                                    Sound.sfx(when (v) {
                                        1 -> Sfx.CELEBRATE
                                        2 -> Sfx.STAR
                                        else -> Sfx.GENTLE
                                    })
                                }
                            }
                            .padding(8.dp),
                            color = if (todayV == v) Color(0xFF1F2A55) else Color.White,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            fontFamily = cairo, textAlign = TextAlign.Center)
                    }
                }
                // The prayer bonus line appears only for a child who logged a full fast today.
                if (p.isChild && todayV == 1) {
                    // Prayer bonus feedback: encourage, gently.
                    val bothBonus = p.fasts["both-" + todayKey] ?: 0
                    Text(
                        if (bothBonus == 1)
                            trf("🌟 صيام وصلاة كاملة اليوم: +{0} 💰", ar(Ramadan.BOTH))
                        else trf("🕌 صل\u0650\u0651 الخمس اليوم لتأخذ هدية الصيام والصلاة +{0} 💰", ar(Ramadan.BOTH)),
                        color = Color.White, fontSize = 12.sp, fontFamily = cairo)
                }
                // Iftar du'a
                Text(tr("🤲 دعاء الإفطار: ") + Ramadan.IFTAR_DUA,
                    color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp, fontFamily = cairo)
                if (p.ramadanGiftGoal > 0) {
                    // With a goal of 20 and 14 days fasted, remaining is 6; at 22 days it is -2,
                    // so the congratulation text shows instead.
                    val remaining = p.ramadanGiftGoal - full
                    Text(if (remaining <= 0) trf("🎁 مبروك! استحققت هدية أهلك بنهاية رمضان: {0}",
                            p.ramadanGiftName)
                        else trf("🎁 هدية أهلك بنهاية رمضان: {0} — بقي {1} يوم صيام",
                            p.ramadanGiftName, ar(remaining)),
                        color = Color(0xFFFFD66B), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        fontFamily = cairo)
                }
            }
        }
    }
    // One-time Ramadan welcome: one dialog for adults, one for children.
    if (welcome && !p.isChild) {
        AlertDialog(
            onDismissRequest = { welcome = false },
            confirmButton = { TextButton(onClick = { welcome = false }) {
                Text(tr("سأكتبها لها ❤️"), fontFamily = cairo)
            } },
            title = { Text(tr("🌙 رمضان مبارك"), fontWeight = FontWeight.Bold, fontFamily = cairo) },
            text = { Text(tr("كل عام وأنتم بخير، تقبّل الله صيامكم 🌙"), fontFamily = cairo) }
        )
    }
    // Only the child dialog lists the welcome, full-day and half-day amounts, matching the points
    // added in the effect above.
    if (welcome && p.isChild) {
        AlertDialog(
            onDismissRequest = { welcome = false },
            confirmButton = { TextButton(onClick = { welcome = false }) {
                Text(tr("ماشاء الله 🌟"), fontFamily = cairo)
            } },
            title = { Text(tr("🌙 رمضان مبارك"), fontWeight = FontWeight.Bold, fontFamily = cairo) },
            text = { Text(
                p.g(
                    trf("كل عام وأنت بخير يا {0}! هدية رمضان: +{1} 💰\n" +
                        "كل يوم تصومه يعطيك +{2} 💰، ونصف اليوم +{3} 💰",
                        p.name, ar(Ramadan.WELCOME), ar(Ramadan.FULL), ar(Ramadan.HALF)),
                    trf("كل عام وأنتِ بخير يا {0}! هدية رمضان: +{1} 💰\n" +
                        "كل يوم تصومينه يعطيكِ +{2} 💰، ونصف اليوم +{3} 💰",
                        p.name, ar(Ramadan.WELCOME), ar(Ramadan.FULL), ar(Ramadan.HALF))),
                fontFamily = cairo) }
        )
    }
}

@Composable
fun RamadanReport(p: Profile, onGift: () -> Unit) {
    val hijri = remember { Ramadan.today() }
    // Before month 8 the latest Ramadan belongs to the previous Hijri year: in month 3 of year Y
    // the report shows Y-1, and from month 8 on it shows Y.
    val y = if (hijri.month < 8) hijri.year - 1 else hijri.year
    val full = Ramadan.fasted(p, y)
    val half = Ramadan.half(p, y)
    Column(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(Color(0xFFEDEFF8))
        .padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(trf("🌙 رمضان {0} هـ", ar(y)), fontWeight = FontWeight.Bold,
            fontFamily = cairo)
        // During Ramadan the text adds today's position in the month and the days left; otherwise
        // it gives only the totals for year y.
        Text(if (Ramadan.isRamadan(hijri))
            trf("اليوم {0} من {1} • صام {2} يوماً", ar(hijri.day),
                ar(hijri.monthLength), ar(full)) +
                (if (half > 0) trf(" و{0} نصف يوم", ar(half)) else "") +
                trf(" • بقي {0}", ar(hijri.monthLength - hijri.day))
            else trf("صام {0} يوماً", ar(full)) +
                (if (half > 0) trf(" و{0} نصف يوم", ar(half)) else ""),
            fontSize = 13.sp, fontFamily = cairo)
        if (p.ramadanGiftGoal > 0) {
            // The count is capped at the goal, so 22 days against a goal of 20 shows 20/20.
            Text(trf("🎁 {0}: {1}/{2} يوم", p.ramadanGiftName,
                ar(minOf(full, p.ramadanGiftGoal)), ar(p.ramadanGiftGoal)),
                fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
        }
        // The gift pill is shown whether or not a goal is set, and tapping it only calls onGift.
        Pill(tr("🎁 هدية نهاية رمضان"), C.goldSoft,
            modifier = Modifier.clickable { onGift() })
    }
}

/** Qadaa (make-up) days for adults; never shown to kids. */
@Composable
fun QadaCard(p: Profile) {
    // Children never see this card.
    if (p.isChild) return
    val hijri = remember { Ramadan.today() }
    // shown only OUTSIDE ramadan (in ramadan the main card has the buttons)
    if (Ramadan.isRamadan(hijri)) return
    // The year is chosen the same way as in RamadanReport, so both cards refer to the same
    // Ramadan.
    val y = if (hijri.month < 8) hijri.year - 1 else hijri.year
    val owed = Ramadan.owed(p, y)
    // Nothing is drawn when the owed count for year y is zero or less.
    if (owed <= 0) return
    Card(modifier = Modifier.fillMaxWidth(), color = Color(0xFFEDEFF8)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(trf("🌙 قضاء رمضان {0} هـ", ar(y)), fontWeight = FontWeight.Bold,
                    fontSize = 15.sp, fontFamily = cairo)
                Text(trf("بقي عليك {0} يوم", ar(owed)), color = C.muted,
                    fontSize = 13.sp, fontFamily = cairo)
            }
            Pill(tr("✅ قضيت يوماً"), C.goldSoft,
                modifier = Modifier.clickable(onClick = remember(p, y) { {
                    Store.updateProfile(p.id) { q ->
                        q.copy(fasts = q.fasts + ("qd-$y" to ((q.fasts["qd-$y"] ?: 0) + 1)))
                    }
                    Sound.sfx(Sfx.STAR)
                } })
            )
        }
    }
}

// ----------------------------------------------------------- Ramadan Khatma
//
// One juz' a day; today's juz' follows today's Hijri day.

/** "Khatma this Ramadan" card — adult view, shown in Ramadan only. */
@Composable
fun KhatmaCard(p: Profile) {
    if (p.isChild) return
    val hijri = remember { Ramadan.today() }
    if (!Ramadan.isRamadan(hijri)) return
    // The juz' follows the Hijri day, clamped to 1..30 so that any day value still maps to a valid
    // juz'.
    val juz = hijri.day.coerceIn(1, 30)
    val ayah = remember(juz) {
        // The first ayah in surah order whose juz matches marks where the juz' starts; first
        // throws if no ayah carries that juz, so the Quran data must cover every juz from 1 to 30.
        Quran.surahs.asSequence().flatMap { it.ayat.asSequence() }.first { it.juz == juz }
    }
    // Read juz' are counted over 1..30 for this year by checking for the value 1 under each
    // "kh-<year>-<juz>" key.
    val done = (1..30).count { p.fasts["kh-${hijri.year}-$it"] == 1 }
    val todayDone = p.fasts["kh-${hijri.year}-$juz"] == 1
    Card(modifier = Modifier.fillMaxWidth(), color = Color(0xFFEDEFF8)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(trf("📖 ختمة رمضان: الجزء {0} اليوم", ar(juz)),
                fontWeight = FontWeight.Bold, fontSize = 15.sp, fontFamily = cairo)
            Text(trf("يبدأ من {0} الآية {1} • قرأت {2} من {3} جزءاً",
                Quran.surah(ayah.surah).title, ar(ayah.n), ar(done), ar(30)),
                color = C.muted, fontSize = 13.sp, fontFamily = cairo)
            ProgressBar(done / 30f, height = 8.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Pill(tr("📖 افتح جزء اليوم"), Color.White,
                    modifier = Modifier.clickable { Nav.go(Route.Read(ayah.surah)) })
                Pill(tr(if (todayDone) "✅ قرأته" else "قرأت جزء اليوم"),
                    if (todayDone) C.goldSoft else Color.White,
                    modifier = Modifier.clickable {
                        Store.updateProfile(p.id) { q ->
                            val k = "kh-${hijri.year}-$juz"
                            // The tap toggles: if today's juz' was marked read when the card
                            // composed, the key is removed; otherwise it is set to 1.
                            q.copy(fasts = if (todayDone) q.fasts - k else q.fasts + (k to 1))
                        }
                    })
            }
        }
    }
}
