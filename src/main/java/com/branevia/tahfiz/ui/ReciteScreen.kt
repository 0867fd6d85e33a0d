/*
 * Runs the live recitation screen: a ReciteSession scores what the Listener hears, and the verses,
 * progress, messages and controls are all drawn from the session's observable fields. ReciteScreen
 * builds or reuses the session. It wires word and ayah playback so the mic is stopped before audio
 * plays and restarted afterwards only if listening had been asked for. It also watches
 * session.finished to stop listening, wait, compute the result and move on to the celebration
 * route. In this file, startMic is the only caller of Listener.start, and it sets listeningAsked
 * only when that start succeeds. AyahBlock colours each ayah by its award and grade, MicButton
 * reflects engine and listening state, and AyahStarBurst reacts to session.celebrateAyah.
 */
package com.branevia.tahfiz.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.asr.EngineState
import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.asr.VoiceTape
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Word

import kotlinx.coroutines.delay

/**
 * The live reciting screen. Ayahs flow continuously; the active ayah
 * auto-scrolls into view; the mic listens and the session scores what it hears;
 * finishing the selection moves on to the celebration.
 */
@Composable
fun ReciteScreen(r: Route.Recite, micGranted: Boolean, session: ReciteSession? = null, requestMic: () -> Unit) {
    // When Store.state.current is null the screen draws nothing, and none of the effects below are
    // registered.
    val p = Store.state.current ?: return
    // The scoring engine: built once per route, unless one was handed in.
    val s = remember(r) {
        // Keyed only on r, so a new route builds a fresh session, while a different session
        // argument with the same route keeps the one already remembered.
        session ?: ReciteSession(r.surah, r.from, r.to, r.review, p.id)
    }
    // Starts true, so the verse text is hidden on entry; the state is local and resets each time
    // the screen enters composition.
    var hidden by remember { mutableStateOf(true) }
    // Whether listening was asked for, so the mic can be given back after
    // audio has played.
    val listeningAsked = remember { mutableStateOf(false) }
    val accent = LocalAccent.current
    val isChild = p.isChild

    // Playing a word or an ayah pauses the mic, plays the recording, then
    // gives the mic back if it was on.
    fun pauseMicAndPlay(play: (onDone: () -> Unit) -> Unit) {
        // The flag is read before stopping, and listeningAsked itself is left as it is, so playing
        // audio does not count as the user turning listening off.
        val wasListening = listeningAsked.value
        Listener.stop()
        play {
            // The finished check stops a playback callback from reopening the mic after the finish
            // effect has closed it; startMic still asks for permission when micGranted was false
            // at the time of capture.
            if (wasListening && !s.finished) startMic(s, listeningAsked, requestMic, micGranted)
        }
    }
    // Remembered with micGranted and requestMic as keys, so the callback is rebuilt with the
    // current permission value, and it is reassigned to the session on every recomposition.
    s.onPlayWord = remember(s, micGranted, requestMic) {
        { w: Word -> pauseMicAndPlay { done -> Sound.playWord(w.audioKey, done) } }
    }
    // Keyed on Unit, so VoiceTape.begin runs once each time this screen enters composition, and
    // the result of onReciteDispose is what runs when the screen leaves.
    DisposableEffect(Unit) {
        // Start one voice tape for this screen; leaving stops the mic, playback and the tape.
        VoiceTape.begin()
        onReciteDispose()
    }
    // A voice recording that would not play shows a warning; the problem is
    // then cleared so the same failure raised again is shown again.
    LaunchedEffect(Sound.problem) {
        // Setting the problem to null changes this effect's key; the rerun with null does nothing,
        // and the next failure is a new key value.
        Sound.problem?.let {
            s.msg = Msg(it, MsgKind.WARN)
            Sound.problem = null
        }
    }

    // Order matters: the mic is stopped and the flag cleared first, so no pending playback
    // callback restarts listening. The 900 ms pause leaves the final state visible before
    // s.finish() computes the result and the celebration route replaces this one.
    LaunchedEffect(s.finished) {
        if (s.finished) {
            Listener.stop()
            listeningAsked.value = false
            delay(900)
            val result = s.finish()
            Sound.sfx(Sfx.CELEBRATE)
            Nav.replace(Route.Celebrate(result))
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Review sessions get the review suffix appended to the surah title.
        val title = s.s.title + if (r.review) " • مراجعة" else ""
        Header(title, { Nav.back() }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ReciterChip(s.s.id)
                Text(
                    tr(if (hidden) "👁 إظهار" else "🙈 إخفاء"),
                    color = Color.White, fontWeight = FontWeight.Bold, fontFamily = cairo,
                    // Toggles hiding the verse text.
                    modifier = Modifier
                        .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f))
                        .clickable { hidden = !hidden }.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // Progress strip
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 8.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            Text(
                trf("الآيات {0}–{1}", ar(r.from), ar(r.to)),
                fontSize = 13.sp, color = C.muted, fontFamily = cairo)
            Spacer(Modifier.width(10.dp))
            // Fraction of words recited; for example, cursor 15 of 60 words gives 0.25.
            // coerceAtLeast(1) keeps an empty word list from dividing by zero, which with a Float
            // numerator would give NaN rather than an error.
            ProgressBar(
                s.cursor.toFloat() / s.words.size.coerceAtLeast(1),
                Modifier.weight(1f), height = 10.dp)
            Spacer(Modifier.width(10.dp))
            Pill("💰 " + ar(s.sessionPoints), C.goldSoft)
        }

        // The verses. Buddy floats over this area.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            val listState = rememberLazyListState()
            // Ayah items come first in the list, so ayah index and item index match; a negative
            // currentAyah is clamped to the first item.
            LaunchedEffect(s.currentAyah) {
                listState.animateScrollToItem(s.currentAyah.coerceAtLeast(0))
            }
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // One block per ayah, followed by a single tip item at the end.
                items(s.ayat.size) { li -> AyahBlock(s, li, hidden, isChild) }
                item {
                    Text(
                        tr("💡 لا تعرف الكلمة؟ اضغط عليها لسماعها ثم أكمل بالميكروفون — وبنهاية الآية اضغط «استمع»."),
                        fontSize = 12.sp, color = C.muted, fontFamily = cairo, modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
            // Drawn after the list so the burst overlays the verses, with the buddy last and
            // topmost in the bottom-start corner.
            AyahStarBurst(s)
            BuddyCorner(p, s.buddyBeat, s.buddyHappy, Modifier.align(Alignment.BottomStart).padding(10.dp))
        }

        // Transient message, shown above the controls.
        val msg = s.msg
        AnimatedVisibility(
            visible = msg != null,
            enter = slideInVertically { it } + fadeIn(),
            exit = fadeOut(),
        ) { MsgBanner(msg, isChild) }
        // Keyed on the message id, so a new message restarts the timer even when its text repeats.
        // The id check after the delay keeps a newer message from being cleared by an older timer.
        LaunchedEffect(msg?.id) {
            if (msg != null && msg.kind == MsgKind.PRAISE) {
                delay(2500)
                // Only praise clears itself; other messages stay until replaced.
                if (s.msg?.id == msg.id) s.msg = null
            }
        }

        // Controls
        Column(
            Modifier.fillMaxWidth().background(Color.White).padding(bottom = 10.dp, top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows what was last transcribed.
            if (s.lastHeard.isNotEmpty()) {
                Text(
                    trf("سمعت: {0}", s.lastHeard),
                    fontSize = 13.sp, color = C.muted, fontFamily = quranFont, maxLines = 1,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                RoundAction("💡", tr("تلميح"), {
                    // Reveals the word at the current cursor, passing true as the second argument.
                    s.reveal(s.cursor, true)
                })
                // The single mic control, centred: idle (tap to start), live
                // (pulsing while listening) or a spinner while the engine loads.
                MicButton(s, Listener.listening, micGranted, onClick = {
                    if (Listener.listening) {
                        // Stopping by tap also clears listeningAsked, so audio played afterwards
                        // does not bring the mic back.
                        Listener.stop()
                        listeningAsked.value = false
                    } else {
                        // Either starts listening or, without permission, only asks for it.
                        startMic(s, listeningAsked, requestMic, micGranted)
                    }
                })
                // The stop icon shows only while Sound.playing starts with "a/", the prefix of the
                // current playback key. A tap stops any sound that is playing; only when nothing
                // plays does it start the current ayah, through the same mic pause and restore
                // path.
                RoundAction(
                    emoji = if (Sound.playing?.startsWith("a/") == true) "\u23F9" else "\uD83D\uDD0A",
                    label = tr("استمع"),
                    onClick = {
                        if (Sound.playing != null) {
                            Sound.stop()
                        } else {
                            val a = s.ayat[s.currentAyah]
                            pauseMicAndPlay { done ->
                                Sound.playAyah(a.surah, a.n, done)
                            }
                        }
                    },
                )
            }

            // The first matching branch wins, so engine state outranks permission, and a silent
            // mic outranks the decoding message. For example, while listening, processing and
            // speaking at once, the decode-time message is shown, because processing is checked
            // before speaking.
            Text(
                when {
                    Listener.engine == EngineState.LOADING -> tr("جاري تجهيز المُسمِّع…")
                    Listener.engine == EngineState.ERROR -> tr("تعذّر تشغيل المُسمِّع على هذا الجهاز")
                    !micGranted -> tr("اسمح باستخدام الميكروفون للتسميع")
                    Listener.listening && Listener.micSilent ->
                        tr("⚠️ لا يصل صوت من الميكروفون… أجرّب ميكروفوناً آخر في الهاتف")
                    Listener.processing && Listener.listening ->
                        trf("أستمع وأصحّح… ({0} مللي ثانية)", ar(Listener.lastDecodeMs))
                    Listener.listening && Listener.speaking -> tr("أسمعك… 👂")
                    Listener.listening -> if (isChild) p.g(tr("ابدأ القراءة، أنا أسمعك 🎧"), tr("ابدئي القراءة، أنا أسمعكِ 🎧"))
                        else tr("ابدأ التلاوة")
                    else -> tr("اضغط الميكروفون وابدأ التسميع")
                },
                fontSize = 13.sp, color = C.muted, fontFamily = cairo,
            )
        }
    }
}

/** Starts listening, or asks for the mic permission when it is not granted yet. */
private fun startMic(
    s: ReciteSession, listeningAsked: MutableState<Boolean>,
    requestMic: () -> Unit, micGranted: Boolean,
) {
    // Without permission this only calls requestMic and returns; listening is not begun here after
    // the request.
    if (!micGranted) { requestMic(); return }
    // Any playing sound is stopped first, so playback and the microphone are never active together
    // from this path.
    Sound.stop()
    // Each transcription goes to s.onHeard; listeningAsked becomes true only when Listener.start
    // returns true, so a failed start leaves the flag unchanged.
    if (Listener.start({ heard -> s.onHeard(heard) })) {
        listeningAsked.value = true
    }
}

/**
 * An emoji in a 52 dp circle above a small label, with the whole column as the tap target.
 */
@Composable
fun RoundAction(emoji: String, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(8.dp)) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(C.cream).border(1.dp, C.line, CircleShape), contentAlignment = Alignment.Center) {
            Text(emoji, fontSize = 24.sp)
        }
        Text(label, fontSize = 12.sp, color = C.muted, fontFamily = cairo)
    }
}

@Composable
fun MicButton(session: ReciteSession, listening: Boolean, granted: Boolean, onClick: () -> Unit) {
    val accent = LocalAccent.current
    // Taps are enabled only in the READY engine state.
    val ready = Listener.engine == EngineState.READY
    val pulse by rememberInfiniteTransition(label = "mic").animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "m",
    )
    // The outer box keeps the same size in every state; the ring around the
    // button follows the live input level while listening.
    val level by animateFloatAsState(if (listening) Listener.level else 0f, label = "lv")
    Box(Modifier.size(104.dp), contentAlignment = Alignment.Center) {
        // The level ring scales as 0.8 + level × 0.35; for example, a level of 0.4 gives 0.94 of
        // 104 dp. When not listening, the animated level target is 0, so the ring settles back
        // before it is removed.
        if (listening) Box(
            Modifier.size(104.dp).scale(0.8f + level * 0.35f)
                .clip(CircleShape).background(accent.copy(alpha = 0.18f)),
        )
        // Pulses only while listening and no speech is detected. The fill is the line colour when
        // not ready, the error colour while listening, and the accent otherwise.
        Box(
            Modifier.size(80.dp).scale(if (listening && !Listener.speaking) pulse else 1f)
                .clip(CircleShape)
                .background(if (!ready) C.line else if (listening) C.err else accent)
                .clickable(enabled = ready, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Engine not ready → the button cannot be tapped yet; show a spinner while loading.
            if (!ready && Listener.engine == EngineState.LOADING)
                // The spinner shows only while LOADING; in the ERROR state the button keeps its
                // icon but stays untappable, because ready is false.
                CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
            else Text(if (listening) "\u23F8" else "\uD83C\uDFA4", fontSize = 34.sp)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AyahBlock(session: ReciteSession, i: Int, hidden: Boolean, isChild: Boolean) {
    val accent = LocalAccent.current
    val a = session.ayat[i]
    val start = session.ayahStart[i]
    // Excludes finished sessions, so no ayah keeps the active border after the last one is done.
    val active = i == session.currentAyah && !session.finished
    // Pulse animation handed to the word chips.
    val breatheAnim = rememberInfiniteTransition(label = "c").animateFloat(
        0.1f, 0.35f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "b",
    )
    val awarded = session.awarded(i)
    val grade = session.gradeOf(i)   // 3 mastered · 2 self-corrected · otherwise helped
    // An awarded grade takes precedence over the active highlight; any grade other than 3 or 2 on
    // an awarded ayah gets the helped colour.
    val bg = when {
        awarded && grade == 3 -> C.okSoft
        awarded && grade == 2 -> C.selfSoft
        awarded -> C.helpSoft
        active -> Color.White
        else -> Color.White.copy(alpha = 0.7f)
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(bg)
            .border(if (active) 2.dp else 1.dp, if (active) accent else C.line, RoundedCornerShape(18.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,   // RTL-aware: flips with layout direction
    ) {
        // The flow of words — forced RTL so wrap order is correct.
        Rtl {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                AyahWordsFlowContent(a, accent, start, session, breatheAnim, hidden, isChild)
            }
        }
        if (awarded) {
            Spacer(Modifier.height(4.dp))
            // Grade stars, with a label for adults.
            val dots = when (grade) { 3 -> "⭐⭐⭐"; 2 -> "⭐⭐"; else -> "⭐" }
            // Children see only the stars; adults also get the grade label.
            val tag = if (isChild) "" else tr(when (grade) {
                3 -> "  متقنة"; 2 -> "  صُحّحت ذاتياً"; else -> "  بمساعدة"
            })
            Text(dots + tag, color = C.muted, fontSize = 14.sp, fontFamily = cairo)
        }
    }
}

/** A big star (grade 3) or thumbs-up (grade 2) burst when an ayah is completed. */
@Composable
fun AyahStarBurst(session: ReciteSession) {
    var show by remember { mutableStateOf(false) }
    var grade by remember { mutableStateOf(3) }
    // Keyed on celebrateAyah, so the burst runs once per new index, and a negative value shows
    // nothing. The grade is read once, when the index changes. For a grade-1 ayah, show still
    // turns on for 1100 ms, but nothing appears, because visibility needs a grade of at least 2.
    LaunchedEffect(session.celebrateAyah) {
        if (session.celebrateAyah >= 0) {
            grade = session.gradeOf(session.celebrateAyah)
            show = true
            delay(1100)
            show = false
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = show && grade >= 2,
            enter = scaleIn(spring(dampingRatio = 0.45f)) + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            // Grade 3 shows a star; grade 2 shows a thumbs-up.
            Text(if (grade == 3) "⭐" else "👍", fontSize = 110.sp)
        }
    }
}
