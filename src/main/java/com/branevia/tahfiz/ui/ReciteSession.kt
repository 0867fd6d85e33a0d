package com.branevia.tahfiz.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.branevia.tahfiz.asr.Action
import com.branevia.tahfiz.asr.Heard
import com.branevia.tahfiz.audio.Sfx
import com.branevia.tahfiz.audio.Sound
import com.branevia.tahfiz.core.Arabic
import com.branevia.tahfiz.core.Matcher
import com.branevia.tahfiz.core.WordVerdict
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Rewards
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Surah
import com.branevia.tahfiz.data.Word
import kotlin.math.max
import kotlin.math.min

/**
 * A recitation session over a range of ayat: matches what is heard against the expected words,
 * tracks per-word status and per-ayah grades, and awards stars, points and badges.
 */
class ReciteSession(
    /** Surah id this session covers. */
    val surah: Int,
    val from: Int,
    val to: Int,
    val review: Boolean,
    private val profileId: String,
    /** Whether ayah progress and points are saved to the profile. */
    val record: Boolean = true,
) {
    val s: Surah = Quran.surah(surah)
    val ayat: List<Ayah> = s.ayat.filter { it.n in from..to }
    val words: List<Word> = ayat.flatMap { it.words }
    /** index of the first word of each covered ayah */
    val ayahStart: IntArray
    private val pausable: List<Boolean>
    private val matcher: Matcher

    init {
        var acc = 0
        // Running prefix sums of words per ayah. For ayat of 4, 3 and 5 words this gives [0, 4,
        // 7].
        ayahStart = IntArray(ayat.size) { i -> acc.also { acc += ayat[i].words.size } }
        // a pause is allowed at the end of the range, at the end of an ayah, or on a word carrying a pause mark
        pausable = words.mapIndexed { i, w ->
            i == words.size - 1 || words[i + 1].ayah != w.ayah || Regex("[\u06d6-\u06dc]").containsMatchIn(w.uthmani)
        }

        // Strictness is read once here, so a settings change applies only to sessions built
        // afterwards.
        matcher = Matcher(words.map { it.norm }, Store.state.settings.strictness, pausable)
    }

    /** per-word status, observable by the UI */
    val status: SnapshotStateList<WS> = mutableStateListOf<WS>().apply { repeat(words.size) { add(WS.PENDING) } }

    var cursor by mutableIntStateOf(0) ; private set

    /** Consecutive mistakes on the *current* word. */
    private var attempts = 0

    var onPlayWord: ((Word) -> Unit)? = null

    var msg by mutableStateOf<Msg?>(null)
    var lastHeard by mutableStateOf("")
    var finished by mutableStateOf(false) ; private set
    var sessionPoints by mutableIntStateOf(0) ; private set
    var sessionStars by mutableIntStateOf(0) ; private set

    /** Live grade per ayah, worst-wins: 3 = nailed it first try, 2 = self-corrected, 1 = needed a reveal. */
    private val ayahGrade = IntArray(ayat.size) { 3 }

    /** whether the ayah completion feedback has fired for this ayah */
    private val ayahAwarded = BooleanArray(ayat.size)

    var celebrateAyah by mutableIntStateOf(-1) ; private set
    var buddyBeat by mutableIntStateOf(0) ; private set
    var buddyHappy by mutableStateOf(true) ; private set

    val profile: Profile
        get() = Store.state.profiles.first { it.id == profileId }

    private val child: Boolean
        get() = profile.isChild

    /** mistakes on one word before it is revealed (the same for children and adults) */
    private val revealAfter: Int
        get() = 2

    /**
     * Returns the last ayah whose start is at or before the word, so an index past the end maps to
     * the last ayah and an empty range gives 0.
     */
    fun ayahIndexOf(wordIdx: Int): Int {
        var hit = 0
        for (i in ayahStart.indices) if (ayahStart[i] <= wordIdx) hit = i
        return hit
    }

    fun gradeOf(i: Int) = ayahGrade[i]
    fun getWorstGrade() = ayahGrade.minOrNull() ?: 3
    fun awarded(i: Int) = ayahAwarded[i]

    /**
     * The cursor equals words.size once the range is done, so it is clamped to stay in bounds.
     */
    val currentAyah: Int
        get() = ayahIndexOf(cursor.coerceAtMost(words.size - 1))

    /**
     * Feed a transcript (a possibly-growing mid-utterance hearing when [Heard.live], else a final,
     * or forced cut). Matches it, advances the cursor, and returns an [Action] for the
     * audio player.
     */
    fun onHeard(h: Heard): Action {
        if (finished) return Action()
        lastHeard = h.text
        // A live or cut hearing is matched tentatively, because its last word may still be
        // incomplete.
        var m = matcher.match(h.text, cursor, h.live || h.cut)

        if (h.live) {
            val full = matcher.match(h.text, cursor, false)
            // The hypothesis's last word. The non-tentative match is only taken when that last word
            // already resembles the expected word it would commit.
            val tip = Arabic.words(h.text).lastOrNull() ?: ""
            // The full match is only considered when it has no mistake and commits more words than
            // the tentative one.
            if (full.mistakeAt == null && full.correct.size > m.correct.size) {
                val tipNorm = words.getOrNull(full.correct.last())?.norm ?: ""
                if (tip.length >= 2 && Arabic.similarity(tip, tipNorm) >= PREFIX_SIM) m = full
            }
        }

        // paint the matched words; a word that was wrong before counts as self-corrected
        var painted = false
        m.correct.forEach { idx ->
            status[idx] = if (status[idx] == WS.ERROR) WS.SELF
            else if (h.live) WS.LIVE else WS.CORRECT
            // This checks the status just written, so only a word that was ERROR before lowers its
            // ayah to grade 2.
            if (status[idx] == WS.SELF)
                ayahGrade[ayahIndexOf(idx)] = min(ayahGrade[ayahIndexOf(idx)], 2)
            painted = true
        }

        // The cursor only moves forward here, and attempts reset only when it does.
        if (m.newCursor > cursor) {
            cursor = m.newCursor
            attempts = 0 // moving on — fresh page for the new word
        }
        // A final hearing confirms every word painted LIVE by earlier partial hearings.
        if (!h.live) for (i in status.indices) if (status[i] == WS.LIVE) status[i] = WS.CORRECT

        checkAyahCompletion()

        val mk = m.mistakeAt
        // A final hearing reports a mistake at once. A live one needs m.after of at least
        // LIVE_MISTAKE_STREAK (2), so a half-heard word does not trigger it.
        if (mk != null && !finished && (!h.live || m.after >= LIVE_MISTAKE_STREAK)) {
            mistake(mk, m.mistakeKind, m.heard)
            return Action(ignoreRestOfBreath = h.live)
        }
        // a correct run on a freshly-cleared word dismisses the old gentle nudge
        if (painted && msg?.kind == MsgKind.WARN) msg = null

        if (h.live && m.correct.isNotEmpty()) {
            // stop listening shortly before the heard word that follows the last matched one
            val idx = m.heardIdx.last() + m.stripped + 1
            val cutAt = h.wordStarts.getOrNull(idx)
            // For example, cutAt 10 gives startAbs + 12800 - 3200, which is startAbs + 9600.
            if (cutAt != null) return Action(trimToAbs = h.startAbs + cutAt * 1280L - 3200L)
        }
        return Action()
    }

    private fun mistake(at: Int, kind: WordVerdict?, heard: String?) {
        attempts++
        status[at] = WS.ERROR
        // A mistake caps the grade at 2. Only a reveal drops it to 1.
        ayahGrade[ayahIndexOf(at)] = min(ayahGrade[ayahIndexOf(at)], 2)
        Sound.vibrate()
        buddyHappy = false
        buddyBeat++
        if (attempts >= revealAfter) {
            // With revealAfter 2, the second consecutive mistake on the same word reveals it.
            reveal(at)
            return
        }
        Sound.sfx(if (child) Sfx.ALERT else Sfx.GENTLE)
        val msg = if (kind == WordVerdict.MISSING) Rewards.forgot(profile) else Rewards.tryAgain(profile)
        this.msg = Msg(msg, MsgKind.WARN)
    }

    /** reveal a word and carry on (mistake limit reached, or hint) */
    fun reveal(at: Int, fromHint: Boolean = false) {
        if (at >= words.size || finished) return
        status[at] = WS.REVEALED
        // A reveal always sets the lowest grade, whatever the ayah had before.
        ayahGrade[ayahIndexOf(at)] = 1
        attempts = 0
        cursor = at + 1
        val word = words[at]
        // a word without text shows the previous word's text instead
        val uma = word.uthmani.ifEmpty { if (at > 0) words[at - 1].uthmani else "" }
        msg = Msg(
            if (fromHint) "💡 $uma"
            else "الصحيح: {0} — ".trf(uma) + profile.g(
                "اسمع وردّد".tr(),
                "اسمعي وردّدي".tr()
            ),
            MsgKind.REVEAL
        )
        onPlayWord?.invoke(word)
        checkAyahCompletion()
    }

    /** fire completion feedback/stars for the ayah the cursor just finished */
    private fun checkAyahCompletion() {
        // Several ayat can complete in one call when the cursor jumps. ayahAwarded makes each fire
        // only once.
        ayat.forEachIndexed { i, _ ->
            val end = if (i + 1 < ayat.size) ayahStart[i + 1] else words.size
            if (ayahAwarded[i] || cursor < end) return@forEachIndexed
            ayahAwarded[i] = true
            val gScore = ayahGrade[i] // 3 / 2 / 1
            val pts = when (gScore) { 3 -> 10; 2 -> 6; else -> 2 }

            // Stars count even when record is false, while points and saved progress need record.
            sessionStars += gScore // feeds the session stars ratio (graded 1..3)
            if (record) {
                sessionPoints += pts
                Store.updateProfile(profileId) { p ->
                    Store.recordAyah(p, ayat[i].key, gScore).copy(points = p.points + pts)
                }
            }

            celebrateAyah = i
            if (gScore >= 2) {
                // mastered or self-corrected: the buddy cheers
                buddyHappy = true
                buddyBeat++
            }
            when (gScore) {
                3 -> { // nailed it — full effect
                    Sound.sfx(Sfx.STAR)
                    msg = Msg(
                        if (child && record) Rewards.praise(profile) + "  +${ar(pts)} 💰" else Rewards.praise(profile),
                        MsgKind.PRAISE
                    )
                }
                2 -> { // self-corrected — done, quietly
                    Sound.sfx(Sfx.CORRECT)
                    msg = Msg(
                        if (child && record) Rewards.selfCorrect(profile) + " +${ar(pts)} 💰" else Rewards.selfCorrect(profile),
                        MsgKind.PRAISE
                    )
                }
                else -> Sound.sfx(Sfx.CORRECT) // revealed — done
            }
        }
        // finished is set once, when the cursor passes the last word, and it blocks later hearings
        // and reveals.
        if (cursor >= words.size && !finished) finished = true
    }

    /**
     * Mark the whole range as learnt: every ayah gets the full grade (3★) and counts as awarded,
     * and [points] become the session points.
     */
    fun markLearnt(points: Int) {
        // This changes only the session's own counters; nothing is written to the profile here.
        ayahGrade.indices.forEach { ayahGrade[it] = 3; ayahAwarded[it] = true }
        sessionStars = ayat.size * 3
        sessionPoints = points
    }

    /** build the session result + update profile points / surah mastery / badges. */
    fun finish(): SessionResult {
        val perfectCount = ayahGrade.count { it == 3 }
        val selfCorrectedCount = ayahGrade.count { it == 2 }
        val revealed = ayahGrade.count { it == 1 }
        var allMastered = false
        var bonus = 0
        // This is captured before any update, so giftReached is true only if the goal was crossed
        // during this finish.
        val wasGift = profile.let { it.giftGoal > 0 && it.giftProgress >= it.giftGoal }
        Store.updateProfile(profileId) { p ->
            val had = p.surahs.containsKey(surah)
            // Mastery is checked over the whole surah as stored in the profile, not just this
            // session's range.
            allMastered = s.ayat.all { p.ayat["${s.id}:${it.n}"]?.stars ?: 0 > 0 }
            var n: Profile = p
            if (allMastered) {
                // The `!!` holds because allMastered means every ayah has an entry. For stars 3,
                // 3, 2 the average is 2.67, which gives grade 2.
                val avg = s.ayat.map { p.ayat["${s.id}:${it.n}"]!!.stars }.average()
                val gr = when { avg >= 2.8 -> 3; avg >= 2.0 -> 2; else -> 1 }
                // A surah's grade is never lowered by a weaker later pass.
                n = n.copy(surahs = n.surahs + (surah to max(gr, n.surahs[surah] ?: 0)))
                // The first mastery bonus is 20 + 5 per grade, for example 35 at grade 3.
                if (!had) bonus += 20 + gr * 5
                // A perfect surah needs the full surah recited in this session with every ayah at
                // grade 3.
                if (revealed == 0 && selfCorrectedCount == 0 && from == 1 && to == s.count)
                    n = n.copy(perfectSurahs = n.perfectSurahs + 1)
            }
            if (review) bonus += 5
            n = n.copy(points = n.points + bonus)
            n
        }
        sessionPoints += bonus

        // badges
        val earned = Rewards.newBadges(profile)
        if (earned.isNotEmpty()) {
            Store.updateProfile(profileId) { p ->
                p.copy(points = p.points + earned.size * 15, badges = p.badges + earned.map { it.id })
            }
        }
        sessionPoints += earned.size * 15

        val isGift = profile.let { it.giftGoal > 0 && it.giftProgress >= it.giftGoal }
        val totalStars = ayat.size * 3
        val gradeStars = when {
            // With 5 ayat, totalStars is 15: 14 stars reach 3 (≥ 13.95), and 11 stars reach 2 (≥
            // 10.5).
            sessionStars >= totalStars * 0.93 -> 3
            sessionStars >= totalStars * 0.7 -> 2
            else -> 1
        }
        return SessionResult(
            surah = surah, from = from, to = to, review = review,
            stars = gradeStars, points = sessionPoints,
            perfect = perfectCount, self = selfCorrectedCount, helped = revealed,
            completedSurah = allMastered && to == s.count,
            newBadges = earned.map { it.id },
            giftReached = isGift && !wasGift
        )
    }

    companion object {
        private const val LIVE_MISTAKE_STREAK = 2
        private const val PREFIX_SIM = 0.85
    }
}
