package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store

/** The parents' board (behind PinGate): the week's report, then each member with edit, delete and the children's gifts. */
@Composable
fun FamilyScreen() {
    val start = FamilyChallenge.weekStart()
    val ranking = FamilyChallenge.ranking(start)
    val week: Map<Any, Int> = ranking.associate { (p, n) -> p.id to n }
    var deleting by remember { mutableStateOf<Profile?>(null) }
    Column(Modifier.fillMaxSize()) {
        Header(tr("لوحة العائلة"), back = { Nav.back() }) { SettingsIcon() }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Weekly report: Saturday to Friday, as the family challenge counts it.
            Card(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionTitle(tr("📅 تقرير الأسبوع"))
                    Store.state.profiles.sortedWith(WeekComparator(week)).forEachIndexed { i, p ->
                        val n = week[p.id] ?: 0
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(if (n > 0 && i < 3) listOf("🥇", "🥈", "🥉")[i] else "•", fontSize = 16.sp, modifier = Modifier.width(24.dp))
                            Text("${p.avatar} ${p.name}", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontFamily = cairo)
                            Text(trf("{0} آية • 🔥 {1}", ar(n), ar(if (p.lastDay >= Day.today() - 1) p.streak else 0)) +
                                (if (p.isChild) trf(" • 🕌 {0}", ar(Salah.report(p, 7).first)) else ""),
                                color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                        }
                    }
                }
            }
            for ((p, _) in ranking) key(p.id) { MemberCard(p) { deleting = p } }
        }
    }
    deleting?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(trf("حذف {0}؟", p.name), fontWeight = FontWeight.Bold, fontFamily = cairo) },
            text = { DeleteWarning() },
            confirmButton = { TextButton({ Store.deleteProfile(p.id); deleting = null }, content = ComposableSingletonsMoreScreens.deleteButtonText) },
            dismissButton = { TextButton({ deleting = null }, content = profileScreensCancelLabel) },
        )
    }
}

/** One family member: stars, edit and delete; a child also gets the stars, prayer and Ramadan gifts. */
@Composable
private fun MemberCard(p: Profile, onDelete: () -> Unit) {
    var gift by remember { mutableStateOf(0) }   // 1 stars, 2 prayer, 3 Ramadan
    Card(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AvatarBubble(p, 48.dp)
                Column(Modifier.weight(1f)) {
                    Text(p.name, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                    Text(if (p.isChild) "⭐ ${ar(p.totalStars)} • 💰 ${ar(p.points)}" else trf("📖 {0} آية", ar(p.memorizedAyat)),
                        color = C.muted, fontSize = 13.sp, fontFamily = cairo)
                }
                TextButton({ Nav.go(Route.EditProfile(p.id)) }) { moreScreensEditLabel() }
                TextButton(onDelete, content = ComposableSingletonsMoreScreens.deleteButtonText)
            }
            if (p.isChild) {
                if (p.giftGoal > 0) {
                    Text(trf("🎁 {0}: {1}/{2} ⭐", p.giftName, ar(p.giftProgress.coerceAtMost(p.giftGoal)), ar(p.giftGoal)),
                        fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
                    ProgressBar(p.giftProgress.toFloat() / p.giftGoal, color = C.gold, height = 8.dp)
                }
                Pill(tr("🎁 هدية على النجوم"), C.goldSoft, modifier = Modifier.clickable { gift = 1 })
                PrayerReport(p) { gift = 2 }
                RamadanReport(p) { gift = 3 }
            }
        }
    }
    val close = { gift = 0 }
    when (gift) {
        1 -> GiftDialog(p.giftName, p.giftGoal, ComposableSingletonsMoreScreens.giftLabel, ComposableSingletonsMoreScreens.requiredStarsLabel,
            ComposableSingletonsMoreScreens.saveButtonText, ComposableSingletonsMoreScreens.cancelGiftButtonText, close) { name, goal ->
            // Progress counts the stars earned from now on; editing a running gift keeps its start.
            Store.updateProfile(p.id) { it.copy(giftName = name, giftGoal = goal, giftBase = if (it.giftGoal > 0) it.giftBase else it.totalStars) }
        }
        2 -> GiftDialog(p.prayerGiftName, p.prayerGiftGoal, giftFieldLabel, ComposableSingletonsMoreScreens.prayersOnTimeLabel,
            saveLabel, cancelGiftLabel, close) { name, goal ->
            Store.updateProfile(p.id) { it.copy(prayerGiftName = name, prayerGiftGoal = goal,
                prayerGiftBase = if (it.prayerGiftGoal > 0) it.prayerGiftBase else it.salahTotal) }
        }
        3 -> GiftDialog(p.ramadanGiftName, p.ramadanGiftGoal, { GiftHint() }, { FastingDaysLabel() },
            saveLabel, cancelGiftLabel, close) { name, goal ->
            Store.updateProfile(p.id) { it.copy(ramadanGiftName = name, ramadanGiftGoal = goal) }
        }
    }
}

/**
 * Sets a gift (its name and goal; [save] gets goal 0 from «cancel gift», which turns it off).
 * «Cancel gift» shows only while a gift is set.
 */
@Composable
private fun GiftDialog(name0: String, goal0: Int, nameLabel: @Composable () -> Unit, goalLabel: @Composable () -> Unit,
                       saveText: @Composable RowScope.() -> Unit, cancelGiftText: @Composable RowScope.() -> Unit,
                       onClose: () -> Unit, save: (String, Int) -> Unit) {
    var name by remember { mutableStateOf(name0) }
    var goal by remember { mutableStateOf(if (goal0 > 0) goal0.toString() else "") }
    val n = goal.toIntOrNull() ?: 0
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("🎁", fontSize = 24.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it.take(30) }, label = nameLabel, singleLine = true)
                OutlinedTextField(goal, { goal = it.filter { c -> c.isDigit() }.take(4) }, label = goalLabel, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
        },
        confirmButton = { TextButton({ save(name.trim(), n); onClose() }, enabled = name.isNotBlank() && n > 0, content = saveText) },
        dismissButton = {
            if (goal0 > 0) TextButton({ save("", 0); onClose() }, content = cancelGiftText)
            else TextButton(onClose, content = prayerScreensCancelLabel)
        },
    )
}
