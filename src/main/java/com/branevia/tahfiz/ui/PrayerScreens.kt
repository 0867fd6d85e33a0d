/*
 * Draws a child's daily prayer tracker and a parent-facing prayer report, both built from per-day
 * status lists that Salah provides. PrayerCard shows five tappable tiles whose states come from
 * Salah.day. Tapping a tile opens a picker dialog that writes the new status through Salah.set and
 * plays a sound chosen from the result. The card also shows the day's gift message, the family
 * gift progress, a seven-day dot strip and a PIN-guarded link to the family route. PrayerReport
 * summarises today, the last seven days and the last thirty days from Salah.report, and hands the
 * gift button to the caller through onGift.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Profile

/** بطاقة صلواتي اليوم: كبسة لكل صلاة. */
@Composable
fun PrayerCard(p: Profile) {
    // Entries 0 to 4 hold each prayer's status: 0 means not prayed, 1 on time and 2 made up. Entry
    // 5 is read below as the gift flag, so the list must have at least six items.
    val list = Salah.day(p)
    // For statuses 1,2,1,0,1 this gives onTime 3 and done 4; take(5) keeps the gift flag out of
    // both counts.
    val onTime = list.take(5).count { it == 1 }
    val done = list.take(5).count { it > 0 }
    // Index of the prayer whose picker is open, or null when no dialog shows.
    var pick by remember { mutableStateOf<Int?>(null) }
    var askPin by remember { mutableStateOf(false) }
    // Both callbacks clear askPin, so the gate closes either way; only the second also navigates
    // to the family route.
    if (askPin) PinGate({ askPin = false }, { askPin = false; Nav.go(Route.Family) })
    Card(Modifier.fillMaxWidth(), color = Color(0xFFEEF7F1)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("🕌 صلواتي اليوم"), modifier = Modifier.weight(1f), fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, fontFamily = cairo
                )
                // Made-up prayers count too, so 3 on time plus 2 made up reads 5/5.
                Text(trf("{0}/٥", ar(done)), color = C.ok, fontWeight = FontWeight.Bold, fontFamily = cairo)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (i in 0 until 5) {
                    val v = list[i]
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                when (v) {
                                    // The tile tint follows the same status codes as the icon
                                    // below; any value other than 1 or 2 falls back to white.
                                    1 -> C.okSoft; 2 -> C.selfSoft; else -> Color.White
                                }
                            )
                            .clickable { pick = i }
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(when (list[i]) { 1 -> "✅"; 2 -> "🕐"; else -> "⚪" }, fontSize = 26.sp)
                        Text(Salah.names[i], fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = cairo, maxLines = 1)
                    }
                }
            }
            // جمل التحفيز وأوضاع الهدية (تظهر داخل البطاقة)
            val giftDone = list[5] == 1
            // With the gift flag set, the wording depends on whether all five prayers were on
            // time; otherwise p.g picks between the two gendered invitations.
            val msg = if (giftDone) {
                if (onTime == 5) tr("🎁 أخذت هدية الصلوات الكبيرة اليوم! ما شاء الله")
                else tr("🎁 أخذت هدية إتمام الصلوات اليوم")
            } else {
                p.g(
                    trf("صلِّ الخمس بوقتها لتأخذ هدية كبيرة +{0} 💰", ar(Salah.ALL_ON_TIME)),
                    trf("صلّي الخمس بوقتها لتأخذي هدية كبيرة +{0} 💰", ar(Salah.ALL_ON_TIME))
                )
            }
            Text(msg, color = C.muted, fontSize = 12.sp, fontFamily = cairo)
            // شريط هدية الأهل
            if (p.prayerGiftGoal > 0) {
                // With goal 10 and progress 7, left is 3; progress at or past the goal makes left
                // zero or negative, which selects the congratulation text.
                val left = p.prayerGiftGoal - p.prayerGiftProgress
                val text = if (left <= 0)
                    trf("🎁 مبروك! استحققت هدية أهلك: {0}", p.prayerGiftName)
                else
                    trf("🎁 هدية من أهلك: {0} — بقي {1} صلاة بوقتها", p.prayerGiftName, ar(left))
                Text(text, color = C.self, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                // Fraction of the goal reached, so 7 of 10 gives 0.7; the goal is above zero
                // inside this branch, so there is no division by zero.
                ProgressBar((p.prayerGiftProgress.toFloat() / p.prayerGiftGoal), color = C.gold, height = 8.dp)
            }
            // آخر ٧ أيام
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(tr("آخر ٧ أيام:"), color = C.muted, fontSize = 11.sp, fontFamily = cairo)
                // Runs from six days back to today, giving seven dots with today last.
                for (back in 6 downTo 0) {
                    // Day.today() minus back picks an earlier day; only the first five statuses
                    // matter for the dot.
                    val d = Salah.day(p, Day.today() - back).take(5)
                    val ot = d.count { it == 1 }
                    val dn = d.count { it > 0 }
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    // Checks go from strongest to weakest: all 5 on time, then all
                                    // 5 prayed with some made up, then at least one prayed, else
                                    // none. A day with 3 on time and 2 made up gets C.self.
                                    ot == 5 -> C.ok
                                    dn == 5 -> C.self
                                    dn > 0 -> C.gold.copy(alpha = .6f)
                                    else -> C.line
                                }
                            )
                    )
                }
            }
            Text(
                tr("👨‍👩‍👧 للأهل: تقرير الصلاة وتحديد الهدية ←"),
                fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = cairo, color = C.help,
                modifier = Modifier.clickable { askPin = true }
            )
        }
    }
    // منتقي حالة الصلاة
    pick?.let { idx ->
        AlertDialog(
            onDismissRequest = { pick = null },
            confirmButton = { TextButton(onClick = { pick = null }) { Text(tr("إلغاء")) } },
            title = { Text(trf("صلاة {0}", Salah.names[idx]), fontWeight = FontWeight.Bold, fontFamily = cairo) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair links a status code to its label; the code is the value Salah.set
                    // stores.
                    listOf(
                        1 to trf("✅ صلّيتها بوقتها (حاضر) +{0} 💰", ar(Salah.ON_TIME)),
                        2 to trf("🕐 صلّيتها قضاء +{0} 💰", ar(Salah.QADA)),
                        0 to tr("↩️ لم أصلِّها بعد")
                    ).forEach { (v, s) ->
                        Text(
                            s,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = cairo,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    when (v) {
                                        1 -> C.okSoft; 2 -> C.selfSoft; else -> C.cream
                                    }
                                )
                                .clickable {
                                    // Writes the chosen status for this profile and prayer slot.
                                    // Clearing pick closes the dialog, and because pick is read in
                                    // this function, it also recomposes it, so Salah.day is called
                                    // again and the tiles show the new status.
                                    val nowAll = Salah.set(p.id, idx, v)
                                    pick = null
                                    // A positive result from Salah.set plays the celebration sound
                                    // whatever status was chosen; otherwise the sound follows the
                                    // status.
                                    Sound.sfx(if (nowAll > 0) Sfx.CELEBRATE else when (v) { 1 -> Sfx.STAR; 2 -> Sfx.CORRECT; else -> Sfx.GENTLE })
                                }
                                .padding(12.dp)
                        )
                    }
                }
            }
        )
    }
}

/** تقرير الصلاة: اليوم وآخر ٧ و٣٠ يوماً وهدية الأهل. */
@Composable
fun PrayerReport(p: Profile, onGift: () -> Unit) {
    // Each report is a triple read as on-time, made-up and not-prayed counts over that many days.
    val seven = Salah.report(p, 7)
    val thirty = Salah.report(p, 30)
    val today = Salah.day(p)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFEEF7F1))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(tr("🕌 تقرير الصلاة"), fontWeight = FontWeight.Bold, fontFamily = cairo)
        // Iterates over the Salah.names indices, so today must hold at least as many entries as
        // there are names.
        Text(
            tr("اليوم: ") + Salah.names.indices.joinToString("  ") { i ->
                "${Salah.names[i]} ${when (today[i]) { 1 -> "✅"; 2 -> "🕐"; else -> "⚪" }}"
            },
            fontSize = 12.sp, fontFamily = cairo
        )
        Text(
            trf(
                "آخر ٧ أيام: ✅ {0} بوقتها • 🕐 {1} قضاء • ⚪ {2} لم تُصلَّ",
                ar(seven.first), ar(seven.second), ar(seven.third)
            ),
            fontSize = 13.sp, fontFamily = cairo
        )
        // The fixed 150 equals 30 days times five prayers; unlike the seven-day line, this line
        // leaves out the not-prayed count.
        Text(
            trf(
                "آخر ٣٠ يوماً: ✅ {0} بوقتها • 🕐 {1} قضاء (من {2})",
                ar(thirty.first), ar(thirty.second), ar(150)
            ),
            fontSize = 13.sp, fontFamily = cairo
        )
        if (p.prayerGiftGoal > 0) {
            // Progress is capped at the goal for the text only, so 12 of 10 displays as 10/10.
            Text(
                trf(
                    "🎁 {0}: {1}/{2} صلاة بوقتها", p.prayerGiftName,
                    ar(p.prayerGiftProgress.coerceAtMost(p.prayerGiftGoal)), ar(p.prayerGiftGoal)
                ),
                fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = cairo
            )
            ProgressBar((p.prayerGiftProgress.toFloat() / p.prayerGiftGoal), color = C.gold, height = 8.dp)
        }
        Spacer(Modifier.width(2.dp))
        // The gift action is delegated to onGift; this composable keeps no state of its own.
        Pill(
            tr("🎁 هدية على الصلاة"), C.goldSoft,
            modifier = Modifier.clickable { onGift() }
        )
    }
}
