/*
 * Keeps the whole app state (profiles, settings and the selected profile id) in one
 * Compose-observable holder and mirrors it to a JSON file in the app's files directory. init must
 * run first: it sets the file and loads any saved state. Every change goes through update, which
 * swaps in the new state and then rewrites the file. The recitation helpers return a changed
 * Profile rather than saving it, so callers pass them into updateProfile or updateCurrent. encode
 * and encodeP write the same keys that decode and decodeP read back, and the readers supply
 * defaults for any key that is missing.
 */
package com.branevia.tahfiz.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.branevia.tahfiz.audio.Downloads
import com.branevia.tahfiz.core.Srs
import com.branevia.tahfiz.core.Strictness
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny file-backed store. Writes JSON to app storage on every change.
 * State is exposed as a Compose mutableState so every screen recomposes on change.
 */
object Store {
    /**
     * Backing holder for state; reads through the getter during composition subscribe the caller,
     * so each assignment in update triggers recomposition.
     */
    private var stateHolder = mutableStateOf(AppState())
    var state: AppState
        get() = stateHolder.value // read from UI => Compose tracks it => recomposes on update
        private set(v) { stateHolder.value = v }
    /**
     * If update runs before init, touching this lateinit throws inside update's runCatching, so
     * the new state stays in memory but is never written.
     */
    private lateinit var file: File

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "state.json")
        // A missing file keeps the default AppState. Unreadable or malformed JSON, or any throw
        // from decode, is swallowed the same way, so one bad profile entry discards the whole
        // saved state.
        if (file.exists()) runCatching { state = decode(JSONObject(file.readText())) }
    }

    /**
     * Synchronized so that two concurrent updates cannot both start from the same old state and
     * lose one change, and so their file writes do not interleave.
     */
    @Synchronized
    fun update(f: (AppState) -> AppState) {
        state = f(state)
        runCatching {
            // Writes to a temp file and renames it over state.json, so a reader never sees a
            // half-written file. Write or rename failures are ignored, and the in-memory state
            // keeps the change.
            val tmp = File(file.parentFile, "state.tmp"); tmp.writeText(encode(state).toString()); tmp.renameTo(file)
        }
    }

    /**
     * Profiles whose id does not match pass through unchanged; an unknown id makes this a no-op
     * update that still rewrites the file.
     */
    fun updateProfile(id: String, f: (Profile) -> Profile) =
        update { s -> s.copy(profiles = s.profiles.map { if (it.id == id) f(it) else it }) }

    fun updateCurrent(f: (Profile) -> Profile) {
        // With no selected profile nothing happens and f is never called.
        state.currentId?.let { updateProfile(it, f) }
    }

    /**
     * Appends without checking for an existing id, and makes the new profile the current one.
     */
    fun addProfile(p: Profile) = update { it.copy(profiles = it.profiles + p, currentId = p.id) }
    fun select(id: String?) = update { it.copy(currentId = id) }
    /**
     * Deleting the selected profile also clears the selection so currentId never points at a
     * removed profile.
     */
    fun deleteProfile(id: String) = update { s ->
        s.copy(profiles = s.profiles.filter { it.id != id }, currentId = if (s.currentId == id) null else s.currentId)
    }
    fun settings(f: (Settings) -> Settings) = update { it.copy(settings = f(it.settings)) }

    // ---- recitation logic (SRS state machine) ----
    fun touchStreak(p: Profile): Profile {
        // Days are whole numbers, so consecutive days differ by 1. Example: lastDay 100 and today
        // 101 extend the streak; lastDay 98 resets it to 1; a second call on day 101 returns p
        // unchanged.
        val today = Day.today()
        if (p.lastDay == today) return p
        val streak = if (p.lastDay == today - 1) p.streak + 1 else 1
        return p.copy(streak = streak, bestStreak = maxOf(p.bestStreak, streak), lastDay = today)
    }

    /** Records one recitation of an ayah with the given grade. Returns updated profile. */
    fun recordAyah(p: Profile, key: String, grade: Int): Profile {
        val today = Day.today()
        // An ayah never recited before starts from a default AyahStat.
        val s0 = p.ayat[key] ?: AyahStat()
        val s1 = Srs.next(s0, grade, today)
        val newStars = maxOf(s0.stars, grade)
        // True only on the first recitation that earns any star, so memorized_ayat is counted once
        // per ayah.
        val justMemorized = s0.stars == 0 && newStars > 0
        // cloud: count a recited ayat (and a newly-memorized one)
        Cloud.count("recited_ayat"); if (justMemorized) Cloud.count("memorized_ayat")
        val history = p.history.toMutableMap(); history[today] = (history[today] ?: 0) + 1
        // Keeps only days after today minus 120. Example: today 500 gives cut 380, so day 380 is
        // dropped and day 381 kept.
        val cut = today - 120; val trimmed = history.filterKeys { it > cut }
        // Uses the lastDay from before touchStreak runs, so the +5 bonus applies only to the first
        // recitation of the day. Example: grade 3 on an already-starred ayah, first of the day,
        // gives 3 + 1 + 5 = 9.
        val gained = grade + (if (s0.stars > 0) 1 else 0) + (if (p.lastDay != today) 5 else 0)
        // stars earned (never fewer than before) + mistakes tally
        val mistakes = s0.mistakes + (3 - grade)
        // The streak is updated first and Heroes.add applied to that result; the fields in copy
        // are then computed from the original p and overwrite what those calls returned.
        return Heroes.add(touchStreak(p), gained).copy(
            totalStars = p.totalStars + grade,
            ayat = p.ayat + (key to s1.copy(stars = newStars, mistakes = mistakes)),
            history = trimmed
        )
    }

    // ---- json ----
    private fun encode(s: AppState): JSONObject = JSONObject().apply {
        // A missing selection is written as JSON null; decode maps both an empty string and the
        // text "null" back to no selection.
        put("currentId", s.currentId ?: JSONObject.NULL)
        put("settings", JSONObject().apply {
            // The strictV2 marker tells decode to trust the stored strictness; data without it
            // loads as LENIENT. tajV2 guards tajweed the same way.
            put("strictness", s.settings.strictness.name); put("strictV2", true)
            put("sound", s.settings.sound); put("vibrate", s.settings.vibrate)
            put("reminderHour", s.settings.reminderHour); put("pin", s.settings.pin)
            put("repeats", s.settings.repeats); put("rate", s.settings.rate.toDouble()); put("gapMs", s.settings.gapMs)
            put("linkAyat", s.settings.linkAyat); put("tajweed", s.settings.tajweed); put("tajV2", true)
            put("reciter", s.settings.reciter); put("audioEngine", s.settings.audioEngine)
            put("readLarge", s.settings.readLarge); put("readSize", s.settings.readSize.toDouble())
            put("readNight", s.settings.readNight); put("readPaper", s.settings.readPaper)
            put("shareStats", s.settings.shareStats); put("country", s.settings.country)
        })
        put("profiles", JSONArray().apply { s.profiles.forEach { put(encodeP(it)) } })
    }

    private fun encodeP(p: Profile): JSONObject = JSONObject().apply {
        put("id", p.id); put("name", p.name); put("kind", p.kind.name); put("girl", p.girl)
        put("avatar", p.avatar); put("color", p.color); put("points", p.points)
        put("totalStars", p.totalStars); put("streak", p.streak); put("bestStreak", p.bestStreak)
        put("lastDay", p.lastDay); put("badges", JSONArray(p.badges.toList()))
        // A null hat is stored as an empty string, which decodeP turns back into null.
        put("owned", JSONArray(p.owned.toList())); put("hat", p.hat ?: ""); put("theme", p.theme)
        put("perfectSurahs", p.perfectSurahs); put("dailyGoal", p.dailyGoal)
        put("giftGoal", p.giftGoal); put("giftName", p.giftName); put("giftBase", p.giftBase)
        // JSON object keys must be strings, so Long and Int map keys are stringified here and
        // parsed back with toLong or toInt in decodeP.
        put("prayers", JSONObject().apply { p.prayers.forEach { (k, v) -> put(k.toString(), JSONArray(v)) } })
        put("fasts", JSONObject().apply { p.fasts.forEach { (k, v) -> put(k, v) } })
        put("ramadanWelcome", p.ramadanWelcome); put("ramadanGiftName", p.ramadanGiftName); put("ramadanGiftGoal", p.ramadanGiftGoal)
        put("goalSurah", p.goalSurah)
        put("remindEvery", p.remindEvery); put("remindFrom", p.remindFrom); put("remindTo", p.remindTo); put("lastRemind", p.lastRemind)
        put("heroId", p.heroId); put("ageGroup", p.ageGroup); put("heroPublic", p.heroPublic); put("heroAsked", p.heroAsked)
        put("buddy", p.buddy); put("buddyName", p.buddyName)
        put("heroWeek", p.heroWeek); put("heroPts", p.heroPts); put("heroDay", p.heroDay); put("heroDayPts", p.heroDayPts)
        put("salahTotal", p.salahTotal); put("prayerGiftName", p.prayerGiftName); put("prayerGiftGoal", p.prayerGiftGoal); put("prayerGiftBase", p.prayerGiftBase)
        put("ayat", JSONObject().apply {
            p.ayat.forEach { (k, v) ->
                put(k, JSONArray(listOf(v.stars, v.reps, v.ease, v.interval, v.due, v.mistakes, v.last)))
            }
        })
        put("surahs", JSONObject().apply { p.surahs.forEach { (k, v) -> put(k.toString(), v) } })
        put("history", JSONObject().apply { p.history.forEach { (k, v) -> put(k.toString(), v) } })
    }

    private fun decode(o: JSONObject): AppState {
        val curRaw = o.optString("currentId")
        val currentId = if (curRaw.isNullOrEmpty() || curRaw == "null") null else curRaw
        val so = o.optJSONObject("settings")
        val settings = if (so != null) Settings(
            strictness = if (so.optBoolean("strictV2", false))
                runCatching { Strictness.valueOf(so.optString("strictness")) }.getOrDefault(Strictness.LENIENT)
            else Strictness.LENIENT,
            sound = so.optBoolean("sound", true), vibrate = so.optBoolean("vibrate", true),
            reminderHour = so.optInt("reminderHour", 17), pin = so.optString("pin", ""),
            repeats = so.optInt("repeats", 5), rate = so.optDouble("rate", 1.0).toFloat(), gapMs = so.optInt("gapMs", 1200),
            linkAyat = so.optBoolean("linkAyat", true),
            tajweed = if (so.optBoolean("tajV2", false)) so.optBoolean("tajweed", false) else false,
            reciter = so.optString("reciter", Downloads.HUSARY_MUALLIM),
            audioEngine = so.optInt("audioEngine", 0),
            readLarge = so.optBoolean("readLarge", false), readSize = so.optDouble("readSize", 30.0).toFloat(),
            readNight = so.optBoolean("readNight", false), readPaper = so.optInt("readPaper", 0),
            shareStats = so.optBoolean("shareStats", true), country = so.optString("country", "")
        ) else Settings()
        val pa = o.optJSONArray("profiles")
        // A missing profiles array gives no profiles; a profile that fails to parse throws out of
        // decode rather than being skipped.
        val profiles = if (pa != null) (0 until pa.length()).map { decodeP(pa.getJSONObject(it)) } else emptyList()
        return AppState(profiles, currentId, settings)
    }

    private fun strings(a: JSONArray?): Set<String> = if (a == null) emptySet()
    else (0 until a.length()).map { a.getString(it) }.toSet()

    private fun decodeP(o: JSONObject): Profile {
        val ayat = HashMap<String, AyahStat>()
        val ao = o.optJSONObject("ayat")
        if (ao != null) ao.keys().forEach { k ->
            val a = ao.getJSONArray(k)
            // Index 6 is read with optLong, so a six-element array loads with last as 0; the other
            // six indexes are required and throw if absent.
            ayat[k] = AyahStat(a.getInt(0), a.getInt(1), a.getDouble(2), a.getInt(3), a.getLong(4), a.getInt(5), a.optLong(6))
        }
        val surahs = mutableMapOf<Int, Int>()
        // A surah key that is not an integer makes toInt throw, which aborts the whole load.
        val so = o.optJSONObject("surahs"); if (so != null) so.keys().forEach { surahs[it.toInt()] = so.getInt(it) }
        val history = mutableMapOf<Long, Int>()
        val ho = o.optJSONObject("history"); if (ho != null) ho.keys().forEach { history[it.toLong()] = ho.getInt(it) }
        val prayers = mutableMapOf<Long, List<Int>>()
        val pro = o.optJSONObject("prayers")
        if (pro != null) pro.keys().forEach { k -> val a = pro.getJSONArray(k); prayers[k.toLong()] = (0 until a.length()).map { a.getInt(it) } }
        val fasts = mutableMapOf<String, Int>()
        val fo = o.optJSONObject("fasts"); if (fo != null) fo.keys().forEach { k -> fasts[k] = fo.getInt(k) }
        // id, name and kind are required, and kind must name an existing Kind or valueOf throws. A
        // missing heroId gets a fresh random UUID on each load until it is saved, and heroAsked
        // falls back to heroPublic.
        return Profile(
            id = o.getString("id"), name = o.getString("name"), kind = Kind.valueOf(o.getString("kind")),
            girl = o.optBoolean("girl"), avatar = o.optString("avatar", "🦁"), color = o.optInt("color"),
            points = o.optInt("points"), totalStars = o.optInt("totalStars"), streak = o.optInt("streak"),
            bestStreak = o.optInt("bestStreak"), lastDay = o.optLong("lastDay"), badges = strings(o.optJSONArray("badges")),
            owned = strings(o.optJSONArray("owned")), hat = o.optString("hat").ifEmpty { null }, theme = o.optString("theme", "default"),
            ayat = ayat, surahs = surahs, perfectSurahs = o.optInt("perfectSurahs"),
            dailyGoal = o.optInt("dailyGoal", 5), history = history,
            giftGoal = o.optInt("giftGoal"), giftName = o.optString("giftName"), giftBase = o.optInt("giftBase"),
            prayers = prayers, salahTotal = o.optInt("salahTotal"),
            prayerGiftName = o.optString("prayerGiftName"), prayerGiftGoal = o.optInt("prayerGiftGoal"), prayerGiftBase = o.optInt("prayerGiftBase"),
            fasts = fasts, ramadanWelcome = o.optInt("ramadanWelcome"), ramadanGiftName = o.optString("ramadanGiftName"), ramadanGiftGoal = o.optInt("ramadanGiftGoal"),
            goalSurah = o.optInt("goalSurah"),
            remindEvery = o.optInt("remindEvery", 3), remindFrom = o.optInt("remindFrom", 9), remindTo = o.optInt("remindTo", 21),
            lastRemind = o.optLong("lastRemind"),
            heroId = o.optString("heroId").ifEmpty { UUID.randomUUID().toString() }, ageGroup = o.optString("ageGroup"),
            heroPublic = o.optBoolean("heroPublic"), heroAsked = o.optBoolean("heroAsked", o.optBoolean("heroPublic")),
            buddy = o.optString("buddy"), buddyName = o.optString("buddyName"),
            heroWeek = o.optString("heroWeek"), heroPts = o.optInt("heroPts"),
            heroDay = o.optLong("heroDay"), heroDayPts = o.optInt("heroDayPts")
        )
    }
}
