/*
 * Shows an adult's daily memorization goal as a card and lets them edit it in a dialog.
 * AdultGoalCard reads the Profile. With no goal surah it offers only a button to set one;
 * otherwise it counts today's progress and the surah's memorized ayat, and starts a Learn route at
 * the first unmemorized ayah. A local edit flag opens GoalDialog, which keeps its own copies of
 * the goal and reminder fields and writes them to Store in one update, only on confirm. GoalDialog
 * can stack a surah picker dialog, and GoalStepper supplies the bounded plus/minus controls.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

/**
 * بطاقة الوِرد اليومي: سورة، عدد آيات يومي، وتذكير هادئ. تُظهر شريط
 * التقدّم اليومي وزرّ حفظ الوِرد — وعند إتمام السورة تدعو لاختيار سورة جديدة.
 */
@Composable
fun AdultGoalCard(p: Profile) {
    // Local flag that survives recomposition but not leaving the screen; both the empty and the
    // filled branch set it to open the dialog.
    var edit by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A goalSurah of 0 means no goal has been chosen yet, so the surah lookup below is
            // skipped entirely.
            if (p.goalSurah == 0) {
                Text(
                    tr("🎯 حدّد وِردك اليومي"),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo
                )
                Text(
                    tr("اختر سورة وعدد الآيات التي تريد حفظها كل يوم، " +
                        "وسنذكّرك بلطف في الأوقات التي تختارها."),
                    color = C.muted, fontSize = 13.sp, fontFamily = Cairo
                )
                // عند عدم تحديد هدف: زرّ واحد يفتح الحوار مباشرة.
                BigButton(tr("اختر الهدف"), Modifier.fillMaxWidth(), emoji = "🎯") {
                    edit = true
                }
            } else {
                val s = Quran.surah(p.goalSurah)
                // today drives the progress ratio, the bar colour, the message and the button
                // label. The ratio divides by dailyGoal floored at 1, so a zero goal cannot divide
                // by zero: 2 of 5 gives 0.4, and 4 of 3 gives about 1.33, since nothing caps it.
                val today = p.goalToday()
                // Progress entries are keyed "surahId:ayahNumber". An ayah with no entry counts as
                // zero stars, and any positive star count marks it memorized.
                val memorized = s.ayat.count { (p.ayat["${s.id}:${it.n}"]?.stars ?: 0) > 0 }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        trf("🎯 وِرد اليوم: {0} — {1} آيات", s.title, ar(p.dailyGoal)),
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Cairo
                    )
                    Text(
                        tr("تعديل"),
                        modifier = Modifier.clickable { edit = true }.padding(4.dp),
                        color = C.help,
                        fontSize = 13.sp,
                        fontFamily = Cairo
                    )
                }

                // شريط التقدّم اليومي — يتغيّر لونه عند الإتمام.
                ProgressBar(
                    progress = today.toFloat() /
                        p.dailyGoal.coerceAtLeast(1),
                    color = if (today >= p.dailyGoal) C.ok else LocalAccent.current
                )

                // Once today reaches dailyGoal, the counts are replaced by a completion message;
                // before that, both today's count and the whole surah's count are shown.
                Text(
                    if (today >= p.dailyGoal)
                        tr("✅ أتممت وِرد اليوم، بارك الله فيك")
                    else trf("حفظت اليوم {0} من {1} • في السورة {2} من {3} آية",
                        ar(today), ar(p.dailyGoal), ar(memorized), ar(s.count)),
                    color = C.muted, fontSize = 13.sp, fontFamily = Cairo
                )

                // When every ayah of the surah is memorized there is nothing left to start, so the
                // button gives way to a prompt to pick another surah.
                if (memorized < s.count) {
                    // The label switches to the extra-ayat wording once the goal is met, but both
                    // labels start the session the same way.
                    BigButton(
                        tr(if (today >= p.dailyGoal)
                            "زيادة: احفظ آيات أخرى"
                        else "احفظ وِرد اليوم"),
                        Modifier.fillMaxWidth(), emoji = "👂"
                    ) {
                        // يبدأ الجلسة من أوّل آية غير محفوظة في هذه السورة.
                        val next = s.ayat
                            .firstOrNull { (p.ayat["${s.id}:${it.n}"]?.stars ?: 0) == 0 }
                            ?.n ?: 1
                        // The range covers what remains of today's goal, at least one ayah,
                        // clipped to the surah's end. For example, next 5, dailyGoal 3 and today 1
                        // give 5 + 2 − 1 = 6. After the goal is met the remainder floors at 1, so
                        // to equals next. In a 7-ayah surah with next 6 and 5 remaining, 10 is cut
                        // to 7. The fallback of next = 1 applies only when no ayah has zero stars.
                        val to = (next + (p.dailyGoal - today)
                            .coerceAtLeast(1) - 1).coerceAtMost(s.count)
                        Nav.go(Route.Learn(s.id, next, to))
                    }
                } else {
                    Text(
                        trf("🌟 أتممت حفظ {0} — اختر سورة جديدة",
                            s.title),
                        color = C.ok, fontWeight = FontWeight.Bold, fontFamily = Cairo
                    )
                }
                Text(
                    trf("🔔 تذكير هادئ كل {0} ساعات بين {1} و{2}، فقط إن لم يكتمل الوِرد",
                        ar(p.remindEvery), ar(p.remindFrom), ar(p.remindTo)),
                    color = C.muted, fontSize = 11.sp, fontFamily = Cairo
                )
            }
        }
    }

    // The dialog sits outside the Card and is composed only while edit is true, so closing it
    // drops its remembered state and reopening re-reads p.
    if (edit) GoalDialog(p, onDone = { edit = false })
}

/** حوار تعديل الوِرد: سورة، عدد الآيات اليومي، وفترة التذكير. */
@Composable
private fun GoalDialog(p: Profile, onDone: () -> Unit) {
    // These values are remembered without keys, so they are copied from p once when the dialog
    // opens; Profile changes made while it is open do not reset them. Without a goal, the surah
    // defaults to 36.
    var surah by remember { mutableIntStateOf(if (p.goalSurah > 0) p.goalSurah else 36) }
    // Clamped to the same 1..20 range that the stepper enforces, so an out-of-range stored goal is
    // pulled into range before editing.
    var per by remember { mutableIntStateOf(p.dailyGoal.coerceIn(1, 20)) }
    var every by remember { mutableIntStateOf(p.remindEvery) }
    var from by remember { mutableIntStateOf(p.remindFrom) }
    var to by remember { mutableIntStateOf(p.remindTo) }
    var pick by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(onClick = {
                Store.updateProfile(p.id) {
                    // Nothing is written until this point: dismissing or cancelling leaves the
                    // profile untouched, and all five fields go out in a single copy.
                    it.copy(goalSurah = surah, dailyGoal = per,
                        remindEvery = every, remindFrom = from, remindTo = to)
                }
                onDone()
            }) { Text(tr("✅ حفظ الوِرد"), fontFamily = Cairo) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text(tr("إلغاء"), fontFamily = Cairo) } },
        title = { Text(tr("الوِرد اليومي"), fontWeight = FontWeight.Bold, fontFamily = Cairo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping the surah name opens the picker instead of editing the name in place.
                Text(
                    trf("السورة: {0} ▾", Quran.surah(surah).title),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(C.cream)
                        .clickable { pick = true }.padding(10.dp),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo
                )
                GoalStepper(tr("عدد الآيات كل يوم"), per, 1, 20) { per = it }

                Text(tr("التذكير الهادئ كل:"), fontSize = 14.sp, fontFamily = Cairo)
                Row(Modifier.horizontalScroll(rememberScrollState()),
                    Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // Each interval pill is highlighted when it equals every, so a stored value
                    // that is not in this list and not 0 leaves no pill highlighted.
                    listOf(1, 2, 3, 4, 6).forEach { h ->
                        Pill(trf("{0} س", ar(h)),
                            if (every == h) LocalAccent.current else C.cream,
                            if (every == h) Color.White
                            else C.ink,
                            Modifier.clickable { every = h })
                    }
                    // 0 = بدون تذكير
                    Pill(tr("بدون تذكير"),
                        if (every == 0) LocalAccent.current else C.cream,
                        if (every == 0) Color.White
                        else C.ink,
                        Modifier.clickable { every = 0 })
                }
                // The start hour is limited to 5..22, so an end hour of up to 23 always remains
                // after it.
                GoalStepper(tr("من الساعة"), from, 5, 22) {
                    // Pushing to forward keeps the window non-empty. For example, raising from to
                    // 21 while to is 21 moves to to 22.
                    from = it; if (to <= it) to = it + 1
                }
                // The end stepper's minimum follows from, so the minus button stops one hour after
                // the start.
                GoalStepper(tr("إلى الساعة"), to, from + 1, 23) { to = it }
            }
        }
    )
    // The picker is a second dialog shown over the goal dialog. Choosing a surah only updates the
    // local surah and closes the picker, so the choice is still saved only by the goal dialog's
    // confirm button; the picker's own button just closes it.
    if (pick) {
        AlertDialog(
            onDismissRequest = { pick = false },
            confirmButton = {
                TextButton(onClick = { pick = false }) { Text(tr("إلغاء"), fontFamily = Cairo) }
            },
            title = { Text(tr("اختر السورة"), fontWeight = FontWeight.Bold, fontFamily = Cairo) },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 420.dp)
                ) {
                    items(Quran.surahs) { s ->
                        Text(
                            s.title,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { surah = s.id; pick = false }.padding(10.dp),
                            fontFamily = Cairo
                        )
                    }
                }
            }
        )
    }
}

/**
 * Each tap moves the value by one step, and a step that would go below min or above max is
 * ignored, so the caller's onChange decides what the new value does.
 */
@Composable
private fun GoalStepper(label: String, value: Int, min: Int, max: Int,
                        onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp, fontFamily = Cairo)
        Pill("−", C.cream, modifier = Modifier.clickable { if (value > min) onChange(value - 1) })
        Text("  ${ar(value)}  ", fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo)
        Pill("+", C.cream, modifier = Modifier.clickable { if (value < max) onChange(value + 1) })
    }
}
