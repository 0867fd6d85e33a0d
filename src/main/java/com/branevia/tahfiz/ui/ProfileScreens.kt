/*
 * Builds the profile picker shown at launch, a parent PIN gate, and the form that creates or edits
 * a profile. ProfilesScreen lists the profiles in Store.state. Tapping one selects it and resets
 * navigation to Home. The family board button opens PinGate first, and only its success callback
 * navigates to Family. ProfileEditor keeps an unsaved draft in remembered state, seeded from the
 * profile matching the id. It writes to Store only when the final button is pressed. KindCard is
 * the selectable tile used for the account type and gender choices, tinted with the accent from
 * LocalAccent.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Cat
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Remote
import com.branevia.tahfiz.data.Rewards
import com.branevia.tahfiz.data.Store

// ============================================================================
// Profiles, editor and PIN
// ============================================================================

@Composable
fun ProfilesScreen() {
    // Snapshot of the store state for this composition; the profile list, the heading choice and
    // the family button all read from it.
    val s = Store.state
    // Screen-local flags for the two dialogs, which are composed after the Column so they sit on
    // top of it.
    var pinPrompt by remember { mutableStateOf(false) }
    var showRestore by remember { mutableStateOf(false) }

    WhatsNewDialog()

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(C.green, C.greenDark)))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        UpdateBanner()
        // The notice card appears only when Remote.noticeFor returns a non-empty string for the
        // current language.
        val notice = Remote.noticeFor(I18n.lang)
        if (notice.isNotEmpty()) {
            Card(Modifier.fillMaxWidth(), C.gold.copy(alpha = 0.18f)) {
                Text("📢 $notice", color = C.ink, fontSize = 14.sp, fontFamily = cairo)
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("📖⭐", fontSize = 54.sp)
        Text(tr("تحفيظ"), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black, fontFamily = cairo)
        Text(tr("احفظ القرآن وسمّع بدون إنترنت"), color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp, fontFamily = cairo)

        Spacer(Modifier.height(30.dp))
        // The heading text depends only on whether the profile list is empty, so the same screen
        // serves as first-run setup and as the daily picker.
        Text(
            tr(if (s.profiles.isEmpty()) "أضف أول فرد من العائلة" else "من سيسمّع الآن؟"),
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = cairo
        )
        Spacer(Modifier.height(16.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each card calls Store.select before Nav.reset, so the chosen profile is set before
            // Home is shown. The subtitle shows a child's total stars, and an adult's memorized
            // ayat count through the {0} placeholder of trf.
            s.profiles.forEach { p ->
                Column(
                    Modifier.width(140.dp).clip(RoundedCornerShape(24.dp)).background(Color.White)
                        .clickable { Store.select(p.id); Nav.reset(Route.Home) }
                        .padding(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AvatarBubble(p, 76.dp)
                    Spacer(Modifier.height(6.dp))
                    Text(p.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairo, maxLines = 1)
                    Text(
                        if (p.isChild) "⭐ ${ar(p.totalStars)}" else trf("📖 {0} آية", ar(p.memorizedAyat)),
                        color = C.muted, fontSize = 13.sp, fontFamily = cairo
                    )
                }
            }
            // Add button
            Column(
                Modifier.width(140.dp).clip(RoundedCornerShape(24.dp))
                    .border(2.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                    .clickable { Nav.go(Route.NewProfile) }
                    .padding(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(76.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) { Text("+", color = Color.White, fontSize = 40.sp) }
                Spacer(Modifier.height(6.dp))
                Text(tr("إضافة فرد"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
            }
        }

        // A fresh install can pull its profiles over with a transfer code.
        if (s.profiles.isEmpty()) {
            Spacer(Modifier.height(22.dp))
            Text(
                tr("📲 عندك كود نقل من موبايل قديم؟ اضغط هنا"),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = cairo,
                modifier = Modifier.clickable { showRestore = true }.padding(8.dp)
            )
        }

        // The family board button only raises pinPrompt, so PinGate decides whether Family opens
        // at all.
        if (s.profiles.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            BigButton(tr("لوحة العائلة"), Modifier.fillMaxWidth(), C.gold, "👨‍👩‍👧‍👦") { pinPrompt = true }
        }

        Spacer(Modifier.height(22.dp))
        LanguagePills(onDark = true)
        Spacer(Modifier.height(30.dp))
        Text(
            tr("مركز التكنولوجيا الدولي ITC"),
            color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontFamily = cairo
        )
    }

    // onOk clears pinPrompt before navigating, which removes PinGate from composition. When no PIN
    // is set, PinGate calls onOk from a LaunchedEffect, and without this reset the gate would stay
    // composed.
    if (pinPrompt) PinGate(onDismiss = { pinPrompt = false }) {
        pinPrompt = false; Nav.go(Route.Family)
    }
    if (showRestore) RestoreDialog(onDismiss = { showRestore = false })
}

/**
 * Guards an action behind the parent PIN stored in settings. It calls onOk when the typed digits
 * equal the PIN, or at once when no PIN is set. onDismiss runs on cancel or an outside tap.
 */
@Composable
fun PinGate(onDismiss: () -> Unit, onOk: () -> Unit) {
    val pin = Store.state.settings.pin
    // No PIN set: pass straight through.
    if (pin.isEmpty()) {
        // onOk is run from LaunchedEffect rather than called during composition, because
        // navigation is a side effect. The early return means no dialog is drawn in this case.
        LaunchedEffect(Unit) { onOk() }
        return
    }
    // v holds the typed digits and bad marks a failed attempt. Both reset each time the gate
    // enters composition.
    var v by remember { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    // Confirm compares v with the PIN exactly. A mismatch sets bad, which swaps the label and
    // turns on isError. Any later edit clears bad again. The input filter keeps only digits and at
    // most six of them, so typing "12a3456789" leaves "123456".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { if (v == pin) onOk() else bad = true }) { Text(tr("متابعة")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("إلغاء")) } },
        title = { Text("🔒") },
        text = {
            OutlinedTextField(
                v,
                { v = it.filter { c -> c.isDigit() }.take(6); bad = false },
                label = { Text(tr(if (bad) "الرمز غير صحيح" else "أدخل رمز ولي الأمر")) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true, isError = bad
            )
        }
    )
}

// ============================================================================
// Profile editor
// ============================================================================

@Composable
fun ProfileEditor(id: String?) {
    // existing is null when id is null or matches no stored profile; in both cases the form
    // creates a new profile instead of editing.
    val existing = id?.let { i -> Store.state.profiles.find { it.id == i } }

    // The draft fields start from the existing profile, or from the defaults for a new one: a boy
    // child with the lion avatar and a daily goal of 5. They are copied into the store only on
    // save.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var kind by remember { mutableStateOf(existing?.kind ?: Kind.CHILD) }
    var girl by remember { mutableStateOf(existing?.girl ?: false) }
    var avatar by remember { mutableStateOf(existing?.avatar ?: "🦁") }
    var colorIdx by remember {
        // A new profile's default colour cycles through the palette by profile count. For example,
        // with 3 existing profiles and 6 colours it gets index 3, and with 7 profiles it gets
        // index 1. Because this sits inside remember, the count is the one at first composition.
        mutableIntStateOf(existing?.color ?: (Store.state.profiles.size % C.kidColors.size))
    }
    // The default goal of 5 is one of the fixed pill options below, so a new profile starts with a
    // highlighted choice.
    var daily by remember { mutableIntStateOf(existing?.dailyGoal ?: 5) }
    // Heroes board age group and name consent.
    var ageGroup by remember { mutableStateOf(existing?.ageGroup ?: "") }
    // The name consent defaults to off for new profiles.
    var heroPublic by remember { mutableStateOf(existing?.heroPublic ?: false) }
    // colorIdx indexes C.kidColors directly, so a stored colour must be a valid palette index.
    val color = C.kidColors[colorIdx]

    Column(Modifier.fillMaxSize()) {
        // The back action only navigates back, so leaving the form this way discards the draft.
        Header(tr(if (existing == null) "فرد جديد" else "تعديل الحساب"), { Nav.back() })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The preview builds a throwaway Profile from the draft, so the bubble reflects
                // unsaved changes. The hat is carried over from the stored profile.
                AvatarBubble(
                    Profile(name = name, kind = kind, girl = girl, avatar = avatar, color = colorIdx, hat = existing?.hat),
                    100.dp, color
                )
            }

            // Input is cut to 20 characters here; trimming of spaces happens only at save time.
            OutlinedTextField(name, { name = it.take(20) }, label = { Text(tr("الاسم")) },
                singleLine = true, modifier = Modifier.fillMaxWidth())

            SectionTitle(tr("نوع الحساب"))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Switching to child swaps a free adult avatar for the girl or boy default.
                // Purchased avatars and shared ones are kept.
                KindCard(tr("طفل"), "🧒", tr("ألعاب ونجوم وهدايا"), kind == Kind.CHILD, Modifier.weight(1f)) {
                    kind = Kind.CHILD
                    if (avatar in Rewards.freeAvatarsAdults) avatar = if (girl) "🦋" else "🦁"
                }
                KindCard(tr("بالغ"), "🧔", tr("مراجعة ذكية وإحصائيات"), kind == Kind.ADULT, Modifier.weight(1f)) {
                    kind = Kind.ADULT
                    // Switching to adult swaps a free kid avatar for the adult default.
                    if (avatar in Rewards.freeAvatarsKids) avatar = "🌙"
                }
            }

            // Only children pick a gender, an age group and hero consent.
            if (kind == Kind.CHILD) {
                SectionTitle(tr("ولد أم بنت؟"))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    KindCard(tr("ولد"), "👦", tr("يا بطل 🦁"), !girl, Modifier.weight(1f)) {
                        girl = false
                        // Only an avatar that is free for girls but not for boys is replaced;
                        // avatars in both free sets stay.
                        if (avatar in Rewards.freeAvatarsGirls && avatar !in Rewards.freeAvatarsBoys) avatar = "🦁"
                    }
                    KindCard(tr("بنت"), "👧", tr("يا بطلة 🦋"), girl, Modifier.weight(1f)) {
                        girl = true
                        // Mirror of the boy case: only a boys-only free avatar is replaced.
                        if (avatar in Rewards.freeAvatarsBoys && avatar !in Rewards.freeAvatarsGirls) avatar = "🦋"
                    }
                }

                // Age group for the Heroes board.
                SectionTitle(tr("العمر"))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ageGroup starts empty for new profiles, so no pill is highlighted until one
                    // is tapped. Nothing on this form sets it back to empty.
                    Heroes.AGE_GROUPS.forEach { g ->
                        Pill(
                            ageLabel(g),
                            if (g == ageGroup) color else Color.White,
                            if (g == ageGroup) Color.White else C.ink,
                            Modifier.clickable { ageGroup = g }
                        )
                    }
                }
                Text(
                    tr("يتنافس الطفل في لوحة الأبطال مع أطفال دولته من عمره فقط."),
                    color = C.muted, fontSize = 12.sp, fontFamily = cairo
                )

                // Opt-in, never assumed.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr("👨‍👩‍👧 نوافق على إظهار الاسم الأول وأول حرف من الكنية في لوحة الأبطال، مثل «محمد ن.» (وإلا يظهر «بطل» فقط)"),
                        fontSize = 14.sp, fontFamily = cairo, modifier = Modifier.weight(1f)
                    )
                    // The switch is shown only for children, but its value stays in the draft if
                    // the kind is later changed.
                    Switch(heroPublic, { heroPublic = it })
                }
            }

            SectionTitle(tr("الصورة"))
            // Only freebies plus own purchases.
            val owned = existing?.owned ?: emptySet()
            // Owned ids that Rewards.item cannot resolve are dropped by mapNotNull, and only
            // AVATAR items add their emoji.
            val mine = owned.mapNotNull { Rewards.item(it) }
                .filter { it.cat == Cat.AVATAR }.map { it.emoji }
            // The free set is computed from a blank Profile carrying the current draft kind and
            // gender, so the picker follows unsaved toggles. The owned avatars are appended after
            // it.
            val avatarItems = Rewards.freeAvatars(Profile(name = "", kind = kind, girl = girl)) + mine
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                avatarItems.forEach { av ->
                    Text(av, fontSize = 30.sp, modifier = Modifier.clickable { avatar = av })
                }
            }

            SectionTitle(tr("اللون"))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The selected colour gets a 4dp ring and the others none; tapping sets colorIdx,
                // which also retints the preview, pills and save button.
                C.kidColors.forEachIndexed { i, c ->
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(c)
                            .border(if (i == colorIdx) 4.dp else 0.dp, C.ink.copy(alpha = 0.4f), CircleShape)
                            .clickable { colorIdx = i }
                    )
                }
            }

            SectionTitle(trf("هدف كل يوم: {0} آيات", ar(daily)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The daily goal can only be one of these five values; the selected one is filled
                // with the profile colour.
                listOf(3, 5, 10, 15, 20).forEach { d ->
                    Pill(ar(d), if (d == daily) color else Color.White, if (d == daily) Color.White else C.ink,
                        Modifier.clickable { daily = d })
                }
            }

            Spacer(Modifier.height(8.dp))
            // solid is driven by name.isNotBlank(); the click handler below saves whatever name is
            // present after trimming.
            BigButton(
                tr(if (existing == null) "ابدأ" else "حفظ"),
                Modifier.fillMaxWidth(),
                color,
                solid = name.isNotBlank()
            ) {
                // A new profile goes to Store.addProfile and then Nav.reset to Home. girl is
                // stored only for children, so an adult saved with the girl toggle on is stored
                // with false. heroAsked becomes true once an age group is chosen.
                if (existing == null) {
                    Store.addProfile(
                        Profile(
                            name = name.trim(), kind = kind,
                            girl = girl && kind == Kind.CHILD,
                            avatar = avatar, color = colorIdx, dailyGoal = daily,
                            ageGroup = ageGroup, heroPublic = heroPublic,
                            heroAsked = ageGroup.isNotEmpty()
                        )
                    )
                    Nav.reset(Route.Home)
                } else {
                    // The update transforms the stored profile with copy, so fields this form does
                    // not edit, such as owned items and the hat, keep their stored values.
                    // heroAsked is OR-ed, so once true it stays true even if ageGroup is empty.
                    Store.updateProfile(existing.id) {
                        it.copy(
                            name = name.trim(), kind = kind,
                            girl = girl && kind == Kind.CHILD,
                            avatar = avatar, color = colorIdx, dailyGoal = daily,
                            ageGroup = ageGroup, heroPublic = heroPublic,
                            heroAsked = it.heroAsked || ageGroup.isNotEmpty()
                        )
                    }
                    // Edits return to the previous screen, while creation resets to Home.
                    Nav.back()
                }
            }
        }
    }
}

/**
 * A tappable choice tile. When selected it has a 12% accent tint and a 2dp accent border;
 * otherwise it is white with a 1dp line border. The accent comes from LocalAccent, so it follows
 * whatever value the enclosing composition provides.
 */
@Composable
private fun KindCard(title: String, emoji: String, sub: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val accent = LocalAccent.current
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) accent.copy(alpha = 0.12f) else Color.White)
            .border(if (selected) 2.dp else 1.dp, if (selected) accent else C.line, RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(emoji, fontSize = 34.sp)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
        Text(sub, color = C.muted, fontSize = 12.sp, fontFamily = cairo, textAlign = TextAlign.Center)
    }
}
