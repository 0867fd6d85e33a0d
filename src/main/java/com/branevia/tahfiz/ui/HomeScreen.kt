/*
 * Home screen for the active profile, plus helper functions that measure memorization progress and
 * choose what to recite or learn next. Progress is read from the profile's per-ayah map under keys
 * shaped "surahId:ayahNumber", and an ayah counts as memorized once its stars are above zero.
 * HomeScreen reads the current profile from Store, shows KidHome or AdultHome depending on
 * isChild, and pins BottomBar underneath. Each screen moves on through Nav, either by pushing a
 * Route or by resetting the stack to one. FarmCallCard shares a file-level flag that lets its
 * sound play at most once per process.
 */
package com.branevia.tahfiz.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Farm
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Surah
import kotlinx.coroutines.delay

/**
 * A missing entry counts as zero stars. A surah whose ayat list is empty counts as done, because
 * all() is true on an empty list.
 */
fun surahDone(p: Profile, s: Surah) = s.ayat.all { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
fun surahFrac(p: Profile, s: Surah): Float {
  // Counts the starred ayat. The toFloat on the next line avoids integer division, so 3 starred of
  // 7 gives about 0.43 rather than 0.
  val d = s.ayat.count { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
  return d / s.count.toFloat()
}
/**
 * Walks the kids path in order and returns the first surah that is not done. When every one is
 * done, it falls back to surah 1.
 */
fun nextSurah(p: Profile): Surah =
  Quran.kidsPath.map { Quran.surah(it) }.firstOrNull { !surahDone(p, it) } ?: Quran.surah(1)

/** القطعة التالية: تبدأ من أول آية غير محفوظة، وتُحفظ على دفعات صغيرة (٧ آيات للطفل و١٠ للكبير). */
fun nextChunk(p: Profile, s: Surah): Pair<Int, Int> {
  // Batch size: a child gets 7 ayat only when the surah has more than 20, and otherwise the whole
  // surah. An adult gets 10 only when it has more than 15, and otherwise the whole surah.
  val lim = if (p.isChild) if (s.count > 20) 7 else s.count else if (s.count > 15) 10 else s.count
  // If every ayah already has stars, start falls back to ayah 1.
  val start = s.ayat.firstOrNull { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 == 0 }?.n ?: 1
  // Short surahs always start at 1 and end at count. Example: a child facing a 30-ayah surah whose
  // first unstarred ayah is 12 gets 12 to 18. With a 25-ayah surah and start 22, the end is
  // clamped to 25.
  return (if (s.count <= lim) 1 else start) to minOf(s.count, start + lim - 1)
}

/**
 * Opens recitation on exactly the chunk chosen by nextChunk.
 */
fun startSurah(p: Profile, s: Surah) { val (f, t) = nextChunk(p, s); Nav.go(Route.Recite(s.id, f, t)) }
/**
 * Learning batches are smaller than recitation chunks: 3 ayat for a child, 5 for an adult. They
 * start at the same first unstarred ayah and are clamped to the surah's last ayah.
 */
fun learnSurah(p: Profile, s: Surah) {
  val lim = if (p.isChild) 3 else 5
  val start = s.ayat.firstOrNull { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 == 0 }?.n ?: 1
  Nav.go(Route.Learn(s.id, start, minOf(s.count, start + lim - 1)))
}

/* ═══════════ شريط سفلي ═══════════ */
@Composable fun BottomBar(current: Route) {
  // Draws nothing when no profile is selected.
  val st = Store.state.current ?: return; val accent = LocalAccent.current
  val dueCount = st.dueAyat().size
  data class T(val route: Route, val icon: String, val label: String)
  val tabs = buildList {
    /**
     * The review label carries the number of due ayat only when that number is above zero.
     */
    add(T(Route.Home, "🏠", tr("الرئيسية"))); add(T(Route.Review, "🔁", if (dueCount > 0) trf("مراجعة ({0})", ar(dueCount)) else tr("مراجعة")))
    /**
     * A child gets five tabs: home, review, garden, shop, badges. An adult gets four: home,
     * review, the reader at page 1, and stats.
     */
    if (st.isChild) { add(T(Route.Garden, "🚜", tr("مزرعتي"))); add(T(Route.Shop, "🛍️", tr("المتجر"))); add(T(Route.Badges, "🏅", tr("أوسمتي"))) }
    else { add(T(Route.Read(1), "📖", tr("المصحف"))); add(T(Route.Stats, "📊", tr("إحصائيات"))) }
  }
  Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 0.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
    tabs.forEach { t ->
      val sel = t.route == current
      // Each tap first resets the stack to Home, then pushes the tab's route. This keeps the back
      // stack at most Home plus one tab, and tapping Home just resets.
      Column(Modifier.clip(RoundedCornerShape(14.dp)).background(if (sel) accent.copy(alpha = .12f) else Color.Transparent)
        .clickable { if (t.route == Route.Home) Nav.reset(Route.Home) else { Nav.reset(Route.Home); Nav.go(t.route) } }
        .padding(horizontal = 8.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(t.icon, fontSize = 22.sp)
        Text(t.label, color = if (sel) accent else C.muted, fontSize = 11.sp,
          fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, fontFamily = cairo)
      }
    }
  }
}

// ---------------------------------------------------------------------------
//  HOME — two flavors
// ---------------------------------------------------------------------------
@Composable
fun HomeScreen() {
    // Everything below depends on a selected profile.
    val profile = Store.state.current
    if (profile == null) {
        // The navigation runs in an effect keyed on Unit, so it happens once after composition
        // rather than during it. The early return leaves the screen empty until the route changes.
        LaunchedEffect(Unit) { Nav.reset(Route.Profiles) }
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The weight lets the home content take all remaining height, which keeps BottomBar at the
        // bottom.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (profile.isChild) KidHome(profile) else AdultHome(profile)
        }
        BottomBar(Route.Home)
    }
}

// Header of the home screen: the greeting, the avatar, the account switch,
// the settings button and the stat pills.
@Composable
fun ProfileHeader(p: Profile) {
    val accent = LocalAccent.current
    Column(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.85f))))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the avatar opens the profile editor for this profile's id.
            Box(Modifier.clickable { Nav.go(Route.EditProfile(p.id)) }) {
                AvatarBubble(p, 58.dp, Color.White)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (p.isChild) trf("\u0623\u0647\u0644\u0627\u064b {0} {1}", p.name, p.g("\uD83D\uDC66", "\uD83D\uDC67"))
                    else trf("\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064A\u0643\u0645\u060C {0}", p.name),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Cairo
                )
                // Switching accounts clears the selection in Store before resetting to the profile
                // list, so HomeScreen cannot come back with the old profile.
                Text(tr("\u062A\u0628\u062F\u064A\u0644 \u0627\u0644\u062D\u0633\u0627\u0628"),
                    color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontFamily = Cairo,
                    modifier = Modifier.clickable { Store.select(null); Nav.reset(Route.Profiles) })
            }
            Text("\u2699\uFE0F", fontSize = 24.sp,
                modifier = Modifier.clip(CircleShape).clickable { Nav.go(Route.Settings) }.padding(6.dp))
        }
        Spacer(Modifier.height(10.dp))
        // A child sees points and total stars. An adult sees the memorized-ayah count. Both see
        // the streak pill.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (p.isChild) {
                Pill("\uD83D\uDCB0 " + ar(p.points), Color.White.copy(alpha = 0.95f))
                Pill("\u2B50 " + ar(p.totalStars), Color.White.copy(alpha = 0.95f))
            } else {
                Pill(trf("\uD83D\uDCD6 {0} \u0622\u064A\u0629 \u0645\u062D\u0641\u0648\u0638\u0629", ar(p.memorizedAyat)), Color.White.copy(alpha = 0.95f))
            }
            // The streak only counts if the last active day was today or yesterday
            Pill("\uD83D\uDD25 " + ar(if (p.lastDay >= Day.today() - 1) p.streak else 0), Color.White.copy(alpha = 0.95f))
        }
    }
}

@Composable
fun DailyGoalCard(profile: Profile) {
    // Progress is today's count from the profile against dailyGoal. When done reaches the goal,
    // the title and the bar color both switch.
    val done = profile.today()
    Card(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(if (done >= profile.dailyGoal) "🎯 أتممت هدف اليوم!" else "🎯 هدف اليوم"),
                    Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    fontFamily = cairo
                )
                Text(trf("{0} / {1} آيات", ar(done), ar(profile.dailyGoal)),
                    color = C.muted, fontFamily = cairo)
            }
            Spacer(Modifier.height(8.dp))
            ProgressBar(done.toFloat() / profile.dailyGoal,
                color = if (done >= profile.dailyGoal) C.ok else LocalAccent.current)
        }
    }
}

@Composable
fun GiftCard(profile: Profile) {
    // This guard hides the card when there is no gift, and it also keeps the division on the
    // progress bar from dividing by a goal of zero.
    if (profile.giftGoal <= 0 || profile.giftName.isBlank()) return
    // Example: goal 20 with progress 14 leaves 6 stars and fills the bar to 0.7. Once progress
    // reaches 20 or more, left is 0 or less and the congratulation text shows.
    val left = profile.giftGoal - profile.giftProgress
    Card(Modifier.fillMaxWidth(), color = C.goldSoft) {
        Column {
            Text(
                if (left <= 0) trf("🎁 مبروك! استحققت هديتك: {0}", profile.giftName)
                else trf("🎁 بقي لك {0} نجمة لتحصل على: {1}", ar(left), profile.giftName),
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo
            )
            Spacer(Modifier.height(8.dp))
            ProgressBar(profile.giftProgress.toFloat() / profile.giftGoal, color = C.gold)
        }
    }
}

// Children's home: the kids' path of surahs, listed up to 12 entries past
// the first surah that is not yet done.
@Composable
private fun KidHome(profile: Profile) {
    // The path is mapped to surahs once and kept across recompositions.
    val list = remember { Quran.kidsPath.map { Quran.surah(it) } }
    // indexOfFirst returns -1 when every surah is done, and the coercion turns that into 0, so the
    // list then starts from the first entry.
    val startIdx = list.indexOfFirst { !surahDone(profile, it) }.coerceAtLeast(0)

    val state = rememberLazyListState()

    LazyColumn(Modifier.fillMaxSize(), state = state) {
        item { ProfileHeader(profile) }
        item { KidHomeItemContent(profile, list, startIdx)(this) }
        // Shows every node before the current one plus up to 12 from it. Example: startIdx 3
        // yields 15 nodes, provided the list is at least that long.
        items(minOf(list.size, startIdx + 12)) { i ->
            KidHomeJourneyContent(profile, list, startIdx)(this, i)
        }
        // Ends the list with one fixed trailing item.
        item(content = ComposableSingletonsHomeScreen.journeyHint)
    }
}

// ─── Journey Node ───
@Composable
fun JourneyNode(profile: Profile, surah: Surah, index: Int, current: Boolean) {
    val accent = LocalAccent.current
    // stars comes from the profile's per-surah map, while done and frac are recomputed from the
    // per-ayah map.
    val done = surahDone(profile, surah)
    val stars = profile.surahs[surah.id] ?: 0
    val frac = surahFrac(profile, surah)

    // The scale swings between 1 and 1.08 every 700 ms and back. It is only applied to the current
    // node.
    val pulse by rememberInfiniteTransition(label = "p")
        .animateFloat(1f, 1.08f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "s")
    // Horizontal positions that make the nodes zig-zag along the path
    val offsets = listOf(0.15f, 0.5f, 0.85f, 0.5f)
    // Index 0 takes 0.15, 1 takes 0.5, 2 takes 0.85, 3 takes 0.5, and 4 starts the cycle again.
    val align = offsets[index % 4]

    Row(Modifier.fillMaxWidth().height(110.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
        // The leading spacer takes align times 0.6 of the row width. For example, 0.85 gives 0.51,
        // which pushes the node past the middle.
        Spacer(Modifier.fillMaxWidth(align * 0.6f))
        Column(
            Modifier.clickable { startSurah(profile, surah) },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(if (current) 78.dp else 64.dp)
                    .scale(if (current) pulse else 1f)
                    .clip(CircleShape)
                    .background(when {
                        // Order matters: done wins over current, and current wins over partly
                        // memorized, so a finished surah is always gold.
                        done -> Brush.verticalGradient(listOf(C.gold, Color(0xFFE09A12)))
                        current -> Brush.verticalGradient(listOf(accent.copy(.85f), accent))
                        frac > 0 -> Brush.verticalGradient(listOf(accent.copy(.4f), accent.copy(.55f)))
                        else -> Brush.verticalGradient(listOf(Color(0xFFDAD5CA), Color(0xFFC9C3B6)))
                    })
                    .border(4.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    when {
                        done -> "⭐"
                        current -> "▶"
                        else -> ar(surah.id)
                    },
                    color = Color.White, fontWeight = FontWeight.Bold,
                    fontSize = if (done || current) 28.sp else 18.sp
                )
            }
            Text(surah.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = cairo, maxLines = 1)
            // Clamping to 1..3 means a done surah with no entry in the surah map still shows one
            // star. Otherwise the percentage is truncated, so 0.4 shows 40.
            if (done) Text("⭐".repeat(stars.coerceIn(1, 3)), fontSize = 12.sp)
            else if (frac > 0) Text(trf("{0}٪", ar((frac * 100).toInt())),
                color = C.muted, fontSize = 12.sp, fontFamily = cairo)
        }
    }
}

// Adult home list: filters the surahs by the search text and juz number (0 means any juz),
// then lays out the header, the search row, the surah items and the footer in a LazyColumn.
@Composable
private fun AdultHome(profile: Profile) {

    // The whole state objects are handed to AdultHomeItem, so edits made there recompose this
    // function and refilter the list.
    val queryState = remember { mutableStateOf("") }; val query by queryState
    val juzState = remember { mutableIntStateOf(0) }; val juz by juzState

    // Total number of ayat in the Quran
    val totalAyat = 6236

    // The list is refiltered on every recomposition.
    val displayed = Quran.surahs.filter {

        // With juz 0 every surah that matches the query passes. Otherwise a surah passes if any of
        // its ayat lies in that juz, so a surah spanning two juz appears under both.
        it.matches(query) &&
                (juz == 0 ||
                        it.ayat.any { a ->
                            a.juz == juz
                        })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize()
    ) {

        item { ProfileHeader(profile) }

        item {
            AdultHomeItem(profile, totalAyat, queryState, juzState)
        }

        // Keying by surah id keeps each row's identity stable as filtering adds or removes
        // entries.
        items(displayed, key = { it.id }) {

            SurahRow(profile, it)
        }

        item {
            // Bottom padding so the last surah row can scroll clear of the navigation bar.
            Spacer(
                modifier = Modifier
                    .height(80.dp)
                    .navigationBarsPadding()
            )
        }
    }
}

// Draws a single surah entry: its number badge, its names, its counts and its progress.
@Composable
fun SurahRow(p: Profile, s: Surah) {
    // A fraction of 1 or more switches the badge to gold, the number to white, and the trailing
    // text to a check mark.
    val f = surahFrac(p, s)
    val accent = LocalAccent.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { Nav.go(Route.SurahInfo(s.id)) }
            .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (f >= 1f) C.gold else accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(ar(s.id), color = if (f >= 1f) Color.White else accent, fontWeight = FontWeight.Bold, fontFamily = cairo)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(s.dual, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = cairo)
            Text(
                trf(
                    "{0} آية • {1} • الجزء {2}",
                    ar(s.count), tr(if (s.meccan) "مكية" else "مدنية"), ar(s.juz)
                ),
                color = C.muted, fontSize = 12.sp, fontFamily = cairo
            )
            // The bar is only drawn once some ayah of the surah has stars.
            if (f > 0) {
                Spacer(Modifier.height(4.dp)); ProgressBar(f, color = if (f >= 1f) C.gold else accent, height = 6.dp)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            if (f >= 1f) "✅" else trf("{0}٪", ar((f * 100).toInt())),
            color = C.muted, fontFamily = cairo
        )
    }
}

// One farm ping per process.
private var farmCalled = false

@Composable
fun FarmCallCard(profile: Profile) {
    // The message is recomputed only when the profile id or its points change. A null message
    // means the card is hidden.
    val msg = remember(profile.id, profile.points) { Farm.attention(profile) }
    // The farm sings for attention once per process.
    LaunchedEffect(msg) {
        // The effect restarts whenever msg changes, but the flag limits the sound to the first
        // non-null message of the process.
        if (msg != null && !farmCalled) {
            // The flag is set before the delay, so if the effect is cancelled during the 700 ms
            // wait, no sound plays then or later in this process.
            farmCalled = true
            delay(700)
            // A message starting with the sheep emoji plays the hungry-sheep sound. Any other
            // message plays the water sound.
            Sound.sfx(if (msg.startsWith("🐑")) Sfx.SHEEP_HUNGRY else Sfx.WATER)
        }
    }
    // The return comes after the effect is declared, so the effect stays in the composition even
    // when nothing is drawn.
    if (msg == null) return
    // Tapping the card opens the garden.
    Card(
        Modifier.fillMaxWidth(),
        color = C.goldSoft,
        onClick = { Nav.go(Route.Garden) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🚜", fontSize = 32.sp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(msg, fontWeight = FontWeight.Bold, fontFamily = cairo, fontSize = 15.sp)
                Text(
                    profile.g(tr("سمّع آيات لتجمع 💰 وتعتني بمزرعتك"), tr("سمّعي آيات لتجمعي 💰 وتعتني بمزرعتك")),
                    color = C.muted, fontFamily = cairo, fontSize = 12.sp,
                )
            }
        }
    }
}
