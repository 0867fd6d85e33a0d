/*
 * Runs a guided memorisation session over a range of ayat and draws its screen. One LaunchedEffect
 * drives the steps for each ayah in order: listen to the reciter, repeat while looking, recite
 * from memory, and optionally link back to the first ayah. Each step replaces the shared
 * `session`, `step`, `title`, `hidden` and `skip` state, and the composable below redraws from
 * that state. The Skip button completes the current `skip` deferred, and each step races that
 * deferred against its own natural end. Recitation is routed from `Listener` into the current
 * `ReciteSession`. `ayahRules` and `StaticAyah` read ayat by their 1-based number.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.asr.EngineState
import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.Tajweed
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Day
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * Ayah-by-ayah memorisation: for each ayah the learner listens to the reciter,
 * repeats it while looking, recites it from memory and, when enabled, links it
 * back to the first ayah of the range; the run ends on the celebration screen.
 */
@Composable
fun LearnScreen(r: Route.Learn, granted: Boolean, requestMic: () -> Unit) {
    // With no current profile, nothing is composed and no session starts.
    val p = Store.state.current ?: return
    val st = Store.state.settings
    val surah = Quran.surah(r.surah)
    val child = p.isChild
    val accent = LocalAccent.current
    // Latest permission state, read by the running coroutine.
    val grantedState = rememberUpdatedState(granted)
    // Placeholder for the first ayah until the first listen step replaces it.
    var session by remember { mutableStateOf(ReciteSession(r.surah, r.from, r.from, false, p.id, false)) }
    var hidden by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var step by remember { mutableIntStateOf(0) }        // 0 none, 1 listen, 2 repeat, 3 from memory, 4 link
    var audioOn by remember { mutableStateOf(false) }
    // A fresh deferred is created for every step, so a Skip tap ends only the step in progress;
    // later taps on a completed deferred do nothing.
    var skip by remember { mutableStateOf(CompletableDeferred<Unit>()) }
    var points by remember { mutableIntStateOf(0) }
    // Listening and any reciter or word audio stop when the screen leaves composition.
    DisposableEffect(Unit) { StopAudioOnDispose() }
    val micProblem = Sound.problem
    // Writes the warning into whichever session is current at that moment; the next step's new
    // session carries its own message instead.
    LaunchedEffect(micProblem) { Sound.problem?.let { session.msg = Msg(it, MsgKind.WARN) } }

    // Starts the recogniser for [sess]; a tapped word is played and listening resumes afterwards.
    fun startMic(sess: ReciteSession) {
        if (!grantedState.value) {
            requestMic()
            return
        }
        // Tapping a word stops listening while it plays. Listening resumes afterwards unless the
        // session is finished or replaced by a later step, or the reciter's audio is playing.
        sess.onPlayWord = { w ->
            Listener.stop()
            Sound.playWord(w.audioKey) { if (!sess.finished && !audioOn && sess === session) startMic(sess) }
        }
        // Heard results are bound to `sess`, not to whatever `session` later becomes.
        Listener.start { h -> sess.onHeard(h) }
    }

    LaunchedEffect(r) {
        // The first step waits until the engine has left LOADING; snapshotFlow emits the current
        // value first, so there is no wait if it is already ready.
        snapshotFlow { Listener.engine }.first { it != EngineState.LOADING }

        // ── LISTEN — repeat the reciter so the ayah is learnt by ear ────────
        suspend fun listen(n: Int, times: Int) {
            step = 1
            audioOn = true
            Listener.stop()
            // The listen step shows only ayah n, unscored, with the text visible.
            session = ReciteSession(r.surah, n, n, false, p.id, false)
            hidden = false
            val tips = ayahRules(r.surah, n)
            session.msg = Msg(
                p.g(tr("ركّز واستمع جيداً 🎧"), tr("ركّزي واستمعي جيداً 🎧")) +
                    if (tips.isNotEmpty()) trf("\nانتبه في هذه الآية: {0}", tips) else "", MsgKind.INFO)
            skip = CompletableDeferred()
            // Runs as a child of the effect's scope, so leaving the screen cancels playback
            // together with the step sequence.
            val play = launch {
                Sound.repeatAyah(r.surah, n, times, st.gapMs) { i ->
                    title = trf("👂 استمع للآية {0} — التكرار {1} من {2}", ar(n), ar(i), ar(times))
                }
            }
            select<Unit> { play.onJoin { }; skip.onAwait { play.cancel(); Sound.stop() } }
            // Reached either when playback ends or when Skip cancels it.
            audioOn = false
            // `isCancelled` is true only on the Skip path, so a skipped listen earns no count and
            // no reward.
            if (!play.isCancelled) {
                Cloud.count("learn_ayat")
                // Only profiles in age group "3-4" get a streak touch and Heroes points: 5 + 2 = 7
                // when `lastDay` is not today (checked before `touchStreak`), otherwise 2. Other
                // profiles are returned unchanged.
                Store.updateProfile(p.id) { pr ->
                    if (pr.ageGroup == "3-4") Heroes.add(Store.touchStreak(pr), (if (pr.lastDay != Day.today()) 5 else 0) + 2) else pr
                }
            }
        }

        /** One recitation of ayat [from]..[to]; a weak attempt goes back to listening and tries again. */
        suspend fun recite(from: Int, to: Int, hide: Boolean, scored: Boolean, heading: String, stepNo: Int): ReciteSession {
            while (true) {
                step = stepNo
                hidden = hide
                title = heading
                val s = ReciteSession(r.surah, from, to, false, p.id, scored)
                session = s
                s.msg = Msg(
                    when (stepNo) {
                        2 -> p.g(tr("ردّد الآية بصوتك وأنت تنظر 🎤"), tr("ردّدي الآية بصوتكِ وأنتِ تنظرين 🎤"))
                        3 -> p.g(tr("الآن من حفظك! 💪"), tr("الآن من حفظكِ! 💪"))
                        else -> tr("سمّع الآيات كلها متصلة 🔗")
                    }, MsgKind.INFO)
                skip = CompletableDeferred()
                // The predicate asks for the microphone each time the value is false, and the step
                // waits until permission is granted.
                snapshotFlow { grantedState.value }.first { if (!it) requestMic(); it }
                startMic(s)
                // Completes as soon as the session reports itself finished.
                val heard = launch { snapshotFlow { s.finished }.first { it } }
                select<Unit> { heard.onJoin { }; skip.onAwait { heard.cancel() } }
                // Listening is stopped whether the attempt finished or was skipped.
                Listener.stop()
                // A retry happens only when the attempt was not skipped and its worst grade is
                // below 2. A skipped attempt falls through as if passed.
                if (!skip.isCompleted && s.getWorstGrade() < 2) {
                    // Stumbled — listen once more, then try again.
                    s.msg = Msg(p.g(tr("لنُعِد مرة أخرى 🌱 استمع مرة ثانية"), tr("لنُعِد مرة أخرى 🌱 استمعي مرة ثانية")), MsgKind.INFO)
                    delay(1200)
                    // `coerceAtLeast(to)` picks the larger of the two, i.e. the last ayah of the
                    // range: from 1 to 4 replays ayah 4; a single ayah 3 replays ayah 3, once.
                    listen(from.coerceAtLeast(to), 1)
                    continue
                }
                // Only the from-memory step is called with scored = true, so `points` is the sum
                // of those sessions' `sessionPoints`.
                if (scored) points += s.sessionPoints
                delay(700)
                return s
            }
        }

        // For range 1..3: ayah 1 gets listen, repeat and memory; ayah 2 also gets a link of 1..2;
        // ayah 3 gets a link of 1..3. Links happen only when `linkAyat` is on.
        for (ay in r.from..r.to) {
            listen(ay, st.repeats)
            // ── RECITE while looking at the text ────────────────────────────
            recite(ay, ay, false, false, trf("📖 اقرأ الآية {0} وأنت تنظر", ar(ay)), 2)
            // ── from memory, text hidden ────────────────────────────────────
            recite(ay, ay, true, true, trf("🙈 الآن من حفظك: الآية {0}", ar(ay)), 3)
            // ── LINK the ayat back to the start of the range ────────────────
            if (st.linkAyat && ay > r.from) {
                recite(r.from, ay, true, false, trf("🔗 اربط: من الآية {0} إلى {1}", ar(r.from), ar(ay)), 4)
            }

            // ── celebrate a closed ayah ──────────────────────────────────────
            Sound.sfx(Sfx.STAR)
            // Praise is shown in the session left by the last recite call.
            session.msg = Msg(p.g(trf("حفظت الآية {0}! 🎉", ar(ay)), trf("حفظتِ الآية {0}! 🎉", ar(ay))), MsgKind.PRAISE)
            delay(1300)
        }
        // A session over the whole range, marked learnt with the summed points, is finished and
        // handed to the celebration route.
        val summary = ReciteSession(r.surah, r.from, r.to, false, p.id, false).also { it.markLearnt(points) }.finish()
        Sound.sfx(Sfx.CELEBRATE)
        Nav.replace(Route.Celebrate(summary))
    }

    Column(Modifier.fillMaxSize()) {
        Header(trf("حفظ {0}", surah.title), { Nav.back() }) { ReciterChip(r.surah) }

        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // A label is highlighted when its index + 1 equals `step`, so step 0 highlights none.
            listOf(tr("👂 استمع"), tr("📖 ردّد"), tr("🙈 من الحفظ"), tr("🔗 اربط")).forEachIndexed { i, lbl ->
                val on = step == i + 1
                Text(lbl, Modifier.clip(RoundedCornerShape(50)).background(if (on) accent else C.cream)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                    fontFamily = Cairo, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    color = if (on) Color.White else C.muted)
            }
        }
        Text(title, Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            fontFamily = Cairo, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            val ls = rememberLazyListState()
            LazyColumn(Modifier.fillMaxSize(), state = ls,
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // One card per ayah in the range: from 5 to 7 gives 3 items, numbered 5, 6 and 7.
                items(r.to - r.from + 1) { i ->
                    val num = r.from + i
                    // Every card is drawn against the current session, whose own range is whatever
                    // the running step set.
                    ReciteAyah(session, r.surah, num, hidden, child)
                }
            }
            // Reward stars over the list.
            AyahStarBurst(session)
        }

        // Result message above the controls.
        session.msg?.let { m ->
            val (bg, fg) = when (m.kind) {
                // Each message kind maps to a soft background with a matching text colour.
                MsgKind.PRAISE -> C.okSoft to C.ok; MsgKind.WARN -> C.errSoft to C.err
                MsgKind.REVEAL -> C.helpSoft to C.help; MsgKind.INFO -> C.goldSoft to C.ink
            }
            // Revealed text uses the Quran font; all other messages use Cairo.
            val revealFont = if (m.kind == MsgKind.REVEAL) QuranFont else Cairo
            Text(m.text, Modifier.fillMaxWidth().background(bg).padding(12.dp),
                fontFamily = revealFont, fontWeight = FontWeight.Bold, fontSize = if (child) 18.sp else 16.sp,
                color = fg, textAlign = TextAlign.Center)
        }

        // ── controls: hint, mic, skip ───────────────────────────────────────
        Column(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Reveals the word at the session cursor; ignored while reciter audio is playing.
                RoundAction("💡", tr("تلميح")) { if (!audioOn) session.reveal(session.cursor, true) }
                // Toggles listening on the current session; ignored while reciter audio is
                // playing.
                MicButton(session, Listener.listening, granted) {
                    if (!audioOn) {
                        if (Listener.listening) Listener.stop() else startMic(session)
                    }
                }
                RoundAction("⏭", tr("تخطَّ")) { skip.complete(Unit) }
            }
            // The first matching case wins: audio playing, engine loading, no permission, silent
            // microphone, speech heard, listening, then idle.
            val hint = when {
                audioOn -> tr("الشيخ يقرأ… استمع جيداً")
                Listener.engine == EngineState.LOADING -> tr("جاري تجهيز المُسمِّع…")
                !granted -> tr("اسمح باستخدام الميكروفون من إعدادات الهاتف")
                Listener.listening && Listener.micSilent -> tr("⚠️ لا يصل صوت من الميكروفون… أجرّب ميكروفوناً آخر في الهاتف")
                Listener.listening && Listener.speaking -> tr("أسمعك… 👂")
                Listener.listening -> p.g(tr("أنا أسمعك، اقرأ الآن 🎧"), tr("أنا أسمعكِ، اقرئي الآن 🎧"))
                else -> tr("اضغط الميكروفون للمتابعة")
            }
            Text(hint, fontFamily = Cairo, fontSize = 13.sp, color = C.muted)
        }
    }
}

/** Tajweed rules present in ayah [n], each once, with the first word that shows it. */
fun ayahRules(surah: Int, n: Int): String {
    // `n` is 1-based, so ayah 1 is index 0.
    val a = Quran.surah(surah).ayat[n - 1]
    // Insertion order keeps rules in the order they first appear in the ayah.
    val seen = linkedMapOf<Char, String>()
    a.words.forEachIndexed { i, w ->
        val code = Tajweed.code(surah, n, i)
        val prev = a.words.getOrNull(i - 1)?.uthmani
        // Each word's rules are taken from its Tajweed code, its own text and the previous word's
        // text (null for the first word). Rules h, l and x are dropped, and each remaining rule
        // keeps only the first word that shows it.
        Tajweed.rulesIn(code, w.uthmani, prev).filter { it !in "hlx" && it !in seen }.forEach { seen[it] = w.uthmani }
    }
    // Gives an empty string when no rule qualifies, which the listen step checks before adding
    // tips.
    return seen.entries.joinToString(tr("، ")) { (rule, word) -> "${Tajweed.rules[rule]?.name} ($word)" }
}

/** A read-only ayah card, faded when [dim]. */
@Composable
fun StaticAyah(surah: Int, n: Int, dim: Boolean) {
    // `n` is 1-based.
    val a = Quran.surah(surah).ayat[n - 1]
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = if (dim) 0.4f else 0.8f))
            .border(1.dp, C.line, RoundedCornerShape(18.dp)).padding(12.dp),
    ) {
        Rtl {
            // Words wrap onto new lines inside the right-to-left layout.
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                a.words.forEach { w ->
                    Text(w.uthmani, fontFamily = QuranFont, fontSize = 22.sp, color = if (dim) C.muted else C.ink)
                }
            }
        }
        Spacer(Modifier.height(2.dp))
    }
}
