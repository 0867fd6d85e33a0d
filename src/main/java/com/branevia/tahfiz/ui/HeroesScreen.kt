/*
 * Builds the heroes leaderboard screen and the prompts around it. fetchBoard turns an HTTP JSON
 * reply into a Board. HeroesScreen reloads its board each time the chosen age group changes, and
 * shows a disabled, offline, loading or list state. HeroAgeCard and HeroNameConsent ask for a
 * child's age group and then for a parent's name consent. Each writes to Store so that its own
 * guard hides it afterwards, and the consent guard needs the age group that the card records.
 * WhatsNewDialog, NoticeBanner and UpdateBanner share the "cloud" preferences file to remember
 * what was already dismissed.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.branevia.tahfiz.core.I18n
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Remote
import com.branevia.tahfiz.data.Store
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Maps an age-group key to a localized range label with digits from ar. Any key outside the four
 * listed, including an empty one, falls to the 14-plus label.
 */
fun ageLabel(g: String) =
    when (g) { "3-4"->trf("{0}–{1} سنوات",ar(3),ar(4)); "5-7"->trf("{0}–{1} سنوات",ar(5),ar(7)); "8-10"->trf("{0}–{1} سنوات",ar(8),ar(10)); "11-13"->trf("{0}–{1} سنة",ar(11),ar(13)); else->trf("{0}+ سنة",ar(14)) }

/**
 * Returns null on a non-200 status and on any exception, because runCatching wraps the connecting,
 * reading and JSON parsing. The three values are URL-encoded so that characters such as & or
 * spaces cannot break the query.
 */
fun fetchBoard(cc:String,ag:String,pid:String): Board? = runCatching {
    val u = "https://backend.example/v1/heroes?cc=${URLEncoder.encode(cc,"UTF-8")}&ag=${URLEncoder.encode(ag,"UTF-8")}&pid=${URLEncoder.encode(pid,"UTF-8")}"
    val c = URL(u).openConnection() as HttpURLConnection
    // The finally block disconnects whether the body returns null, returns a Board or throws.
    try {
        // Timeouts are in milliseconds: up to 8 s to connect and 12 s for each blocking read.
        c.connectTimeout=8000; c.readTimeout=12000
        if(c.responseCode!=200) null else {
            // Reads the whole body as UTF-8; use closes the reader even if reading fails.
            val o = JSONObject(BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() })
            // Besides the rows, the Board takes the caller's rank from the "me" object and the
            // "total" and "off" fields. The rank is null when that object is absent and 0 when it
            // lacks "r"; the screen treats "off" as the board being disabled.
            val arr = o.optJSONArray("top")
            // A missing "top" array gives length 0, so the range is empty and arr!! is never
            // reached. An entry lacking a field gets 0, an empty string, false or a star avatar.
            Board((0 until (arr?.length()?:0)).map{ i -> val t=arr!!.getJSONObject(i);
                HeroRow(t.optInt("r"),t.optInt("pts"),t.optString("name"),t.optString("av","⭐"),t.optBoolean("me")) },
                o.optJSONObject("me")?.optInt("r"), o.optInt("total"), o.optBoolean("off"))
        }
    } finally { c.disconnect() }
}.getOrNull()

@Composable
fun HeroesScreen() {
    // Nothing renders until Store has a current profile.
    val p = Store.state.current ?: return
    val cc = Cloud.country(); val accent = LocalAccent.current
    // The filter starts from the profile's stored group, or "5-7" when none is set. Picking
    // another pill here never writes back to the profile.
    val age = remember { mutableStateOf(if(p.ageGroup.isEmpty()) "5-7" else p.ageGroup) }
    val board = remember { mutableStateOf<Board?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Limits the open counter, the ping and the pause to one run each time the screen enters
    // composition. Later age changes fetch at once.
    val first = remember { mutableStateOf(true) }
    var pinGate by remember { mutableStateOf(false) }
    // The first callback only closes the gate; the second also opens the profile editor. The
    // pencil pill sets pinGate.
    if (pinGate) PinGate({pinGate=false},{pinGate=false; Nav.go(Route.EditProfile(p.id))})
    // Keyed on age.value, so tapping another group cancels any running load and starts again.
    // Clearing board and failed first shows the spinner instead of the previous group's rows.
    LaunchedEffect(age.value) {
        board.value = null; failed.value = false
        // أول فتح للشاشة: عدّ الفتحة وإرسال نبضة ثم مهلة قصيرة قبل الجلب
        if (first.value) { first.value = false; Cloud.count("heroes_open"); Cloud.ping(); delay(1200) }
        // The fetch runs on the IO dispatcher. A null result shows the offline message, anything
        // else fills the list.
        withContext(Dispatchers.IO) { fetchHeroesBoard(cc,age,p) }.let { if(it==null) failed.value=true else board.value=it }
    }
    Column(Modifier.fillMaxSize()) {
        Header(trf("🏆 أبطال {0} {1}",countryName(cc),flag(cc)), { Nav.back() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth(), color = C.gold.copy(0.18f)) {
                val b = board.value
                Row(verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(10.dp)) {
                    Column(Modifier.weight(1f)) {
                        FText(Heroes.publicName(p).ifEmpty { tr("بطل") }, size=17.sp, weight=FontWeight.Bold)
                        Text(ageLabel(age.value), color=C.muted, fontSize=13.sp, fontFamily = cairo)
                        // Shown only when the board carries a rank. For example, myRank 4 with
                        // total 120 reads "4 of 120" in localized digits.
                        b?.myRank?.let { Text(trf("ترتيبك: {0} من {1}",ar(it),ar(b.total)), color=accent, fontWeight=FontWeight.Bold, fontFamily = cairo) }
                    }
                    Pill("✏️", Color.White, C.ink, Modifier.clickable { pinGate = true })
                }
            }
            // فلتر فئة عمرية (شرائح أفقية)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
                Heroes.AGE_GROUPS.forEach { g -> Pill(ageLabel(g), if(g==age.value) accent else Color.White, if(g==age.value) Color.White else C.ink, Modifier.clickable{age.value=g}) }
            }
            val b = board.value
            // The checks run in order: the remote switch or the server's "off" flag comes before a
            // failure, a failure before loading, and loading before the list.
            if (!Remote.heroes || (b?.off==true)) Text(tr("لوحة الأبطال متوقفة مؤقتاً"), Modifier.padding(20.dp), color=C.muted, fontFamily = cairo)
            else if (failed.value) Text(tr("تحتاج اتصالاً بالإنترنت لرؤية الأبطال"), Modifier.padding(20.dp), color=C.muted, fontFamily = cairo)
            else if (b==null) CircularProgressIndicator(Modifier.padding(30.dp).align(Alignment.CenterHorizontally))
            else {
                // An empty list shows the encouragement text, and the forEach below then simply
                // draws no rows.
                if (b.top.isEmpty()) Text(tr("لا يوجد أبطال بعد هذا الأسبوع — كن أنت الأول! 🌟"), Modifier.padding(20.dp), color=C.muted, fontFamily = cairo)
                b.top.forEach { row ->
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if(row.me) accent.copy(0.14f) else Color.White).padding(12.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=Arrangement.spacedBy(10.dp)) {
                        // Ranks 1 to 3 index the medal list at r-1, so r=2 picks the silver medal.
                        // Any other value, including 0 from a missing "r", shows as localized
                        // digits.
                        val rt = if(row.r in 1..3) listOf("🥇","🥈","🥉")[row.r-1] else ar(row.r)
                        Text(rt, Modifier.width(36.dp), fontSize=18.sp, fontWeight=FontWeight.Bold, fontFamily = cairo)
                        Text(row.av, fontSize=28.sp)
                        // The player's own row reads as "you" and is tinted with the accent. An
                        // empty name falls back to the generic hero word.
                        Text(if(row.me) tr("أنت 🌟") else row.name.ifEmpty{ tr("بطل") }, Modifier.weight(1f), fontSize=16.sp, fontWeight=FontWeight.Bold, fontFamily = cairo)
                        Text(trf("{0} ⭐",ar(row.pts)), color=accent, fontWeight=FontWeight.Bold, fontFamily = cairo)
                    }
                }
            }
        }
    }
}

/* ───── شرائح اختيار الفئة العمرية للطفل ───── */

@Composable
fun HeroAgeCard(p: Profile) {
    // Appears only for a child with no age group while heroes are enabled. Once a pill stores a
    // group, the second check hides it.
    if (!p.isChild || p.ageGroup.isNotEmpty() || !Remote.heroes) return
    val cc = Cloud.country()
    Card(Modifier.fillMaxWidth(), color = C.gold.copy(0.18f)) {
        Column(verticalArrangement=Arrangement.spacedBy(8.dp)) {
            FText(trf("🏆 ادخل مسابقة أبطال {0} {1}!",countryName(cc),flag(cc)),size=17.sp, weight=FontWeight.Bold)
            Text(p.g(tr("كم عمرك؟ اضغط على عمرك لتبدأ تجمع النقاط مع أطفال بلدك."),tr("كم عمركِ؟ اضغطي على عمركِ لتبدئي تجمعين النقاط مع أطفال بلدكِ.")), color=C.muted, fontSize=13.sp, fontFamily = cairo)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
                Heroes.AGE_GROUPS.forEach { g -> Pill(ageLabel(g), Color.White, C.ink, Modifier.clickable {
                    // Saves the group on the stored profile and counts the choice. The card
                    // disappears when the caller recomposes with the updated profile.
                    Store.updateProfile(p.id){ it.copy(ageGroup=g) }; Cloud.count("age_set") }) }
            }
        }
    }
}

/* ───── «ظهور الاسم» — سؤال ولي الأمر مرة واحدة عن إظهار الاسم الأول
       في لوحة الأبطال ───── */

@Composable
fun HeroNameConsent(p: Profile) {
    // Asks at most once, and only after an age group exists, because the answer sets heroAsked.
    if (!p.isChild || p.ageGroup.isEmpty() || p.heroAsked || !Remote.heroes) return
    val cc = Cloud.country()
    // The preview is computed as if consent were already given. If publicName still yields an
    // empty string, it falls back to the profile's full name.
    val shown = Heroes.publicName(p.copy(heroPublic = true)).ifEmpty { p.name }
    // onDismissRequest does nothing, and back and outside dismissal are turned off, so only the
    // two answers close the dialog.
    AlertDialog(onDismissRequest = { }, confirmButton = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Pill(trf("نعم، أظهِروا «{0}»", shown), C.cream, C.ink,
                Modifier.weight(1f).clickable { answerHeroNameConsent(p, true) })
            Pill(tr("لا، يبقى «بطل»"), C.cream, C.ink,
                Modifier.weight(1f).clickable { answerHeroNameConsent(p, false) })
        }
    }, title = {
        FText(tr("🏆 ظهور الاسم"), size = 17.sp, weight = FontWeight.Bold)
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FText(trf("هل تسمحون بظهور الاسم الأول لـ{0} في لوحة أبطال {1} {2}؟",
                p.name, countryName(cc), flag(cc)), size = 15.sp)
            Text(trf("سيظهر هكذا: «{0}». لا يظهر الاسم الكامل أبداً.", shown),
                color = C.muted, fontSize = 13.sp, fontFamily = cairo)
            Text(tr("إذا لم توافقوا يظهر «بطل» بدل الاسم، ويمكنكم تغيير ذلك لاحقاً من ملف الطفل في لوحة العائلة."),
                color = C.muted, fontSize = 13.sp, fontFamily = cairo)
        }
    }, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false))
}

private fun answerHeroNameConsent(p: Profile, yes: Boolean) {
    // Saving heroAsked together with the choice makes the guard in HeroNameConsent skip the dialog
    // from then on.
    Store.updateProfile(p.id) { it.copy(heroPublic = yes, heroAsked = true) }
    Cloud.count(if (yes) "name_yes" else "name_no")
}

/* حوار «ما الجديد» — يظهر مرة واحدة لمن لديه ملفات، ثم يُحفظ إغلاقه في التفضيلات. */
@Composable
fun WhatsNewDialog() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE) }
    // The flag is stored per key, so a different key would show the dialog again to everyone.
    val key = "whatsnew_31"
    // Computed once per composition: shown only when profiles exist and the flag is unset.
    val show = remember { mutableStateOf(!prefs.getBoolean(key, false) && Store.state.profiles.isNotEmpty()) }
    if (!show.value) return
    // Each of the three exits writes the flag before hiding; the dismiss button also navigates to
    // Settings.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { prefs.edit().putBoolean(key, true).apply(); show.value = false },
        confirmButton = { androidx.compose.material3.TextButton({ prefs.edit().putBoolean(key, true).apply(); show.value = false }) { HeroesScreenStartLabel() } },
        dismissButton = { androidx.compose.material3.TextButton({ prefs.edit().putBoolean(key, true).apply(); show.value = false; Nav.go(Route.Settings) }) { Text(tr("الإعدادات"), fontFamily = cairo) } },
        title = { HeroesScreenNewBanner() },
        text = { HeroesScreenRulesColumn() },
    )
}

/* شريط إشعار السحابة وتنبيه التحديث. */
@Composable
fun NoticeBanner() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE) }
    // An empty notice string shows no card.
    val n = Remote.noticeFor(I18n.lang)
    // Keyed on n, so a new notice text is compared afresh with the stored dismissed text and
    // appears even after an earlier notice was closed.
    val closed = remember(n) { mutableStateOf(prefs.getString("notice_closed","")==n) }
    if (n.isNotEmpty() && !closed.value) Card(Modifier.fillMaxWidth(), color = C.goldSoft) {
        Row(verticalAlignment=Alignment.CenterVertically) {
            Text("📢 $n", Modifier.weight(1f), fontSize=14.sp, fontFamily = cairo)
            // Stores the exact notice text, which hides only that same text.
            Text("✕", Modifier.clickable{ prefs.edit().putString("notice_closed",n).apply(); closed.value=true }.padding(8.dp), color=C.muted, fontSize=18.sp)
        }
    }
    // The update banner is drawn whether or not the notice shows.
    UpdateBanner()
}

/* Update notice, also shown on its own (ProfilesScreen). */
@Composable
fun UpdateBanner() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE) }
    // تنبيه تحديث (يعمل حتى لو لم يُكتب إشعار) — يظهر إن كان إصدار السحابة أحدث من 31
    // ولم يُغلق لهذا الإصدار.
    val showUpdate = Remote.latestAndroid > 31
    // Closed while the stored dismissed version is at least the latest one. For example, stored 32
    // with latest 33 shows the card; ✕ then stores 33 and hides it until the latest reaches 34.
    // The default is 0.
    val updClosed = remember { mutableStateOf(prefs.getInt("update_closed",0) >= Remote.latestAndroid) }
    if (showUpdate && !updClosed.value) Card(Modifier.fillMaxWidth(), color = C.cream) {
        Row(verticalAlignment=Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr("✨ تحديث جديد متاح"), fontWeight=FontWeight.Bold, fontSize=15.sp, fontFamily = cairo)
                Text(tr("حدّثوا التطبيق من المتجر لتحصلوا على الميزات والإصلاحات الجديدة."), color=C.muted, fontSize=12.sp, fontFamily = cairo)
            }
            Pill(tr("حدّث"), LocalAccent.current, androidx.compose.ui.graphics.Color.White, Modifier.clickable {
                // Tries the market: URI first; if starting it fails, opens the web store page
                // instead. That second attempt is also wrapped, so a further failure is dropped.
                // NEW_TASK allows starting from a non-activity context.
                runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id="+ctx.packageName)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id="+ctx.packageName)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } }
            })
            Text("✕", Modifier.clickable{ prefs.edit().putInt("update_closed",Remote.latestAndroid).apply(); updClosed.value=true }.padding(8.dp), color=C.muted, fontSize=18.sp)
        }
    }
}
