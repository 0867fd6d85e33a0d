package com.branevia.tahfiz.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Quran
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Long-form Quran recitation (full surahs) with per-ayah sync ("the Ayah being recited lights up"). */
object Tilawa {
    val reciters = listOf(
        TilawaReciter(6, tr("الحصري — مرتّل")),
        TilawaReciter(7, tr("مشاري العفاسي")),
        TilawaReciter(9, tr("المنشاوي — مرتّل")),
        TilawaReciter(2, tr("عبد الباسط — مرتّل")),
        TilawaReciter(1, tr("عبد الباسط — مجوّد")),
        TilawaReciter(3, tr("عبد الرحمن السديس")),
        TilawaReciter(10, tr("سعود الشريم")),
        TilawaReciter(4, tr("أبو بكر الشاطري")),
        TilawaReciter(97, tr("ياسر الدوسري")),
        TilawaReciter(5, tr("هاني الرفاعي")),
    )
    var reciter by mutableIntStateOf(6)
    var speed by mutableFloatStateOf(1f)

    private var mp: MediaPlayer? = null
    /** The player once prepared; null while loading, on the fallback chain or after an error. */
    private val prepared get() = mp?.takeIf { !loading }
    var playing by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var surah by mutableIntStateOf(0); private set
    /** Current ayah under the playhead (1-based) from the timestamp sync. */
    var ayah by mutableIntStateOf(0); private set
    var error: String? by mutableStateOf(null)
    private var times: List<Pair<Int, Int>> = emptyList() // (from ms, to ms) per ayah

    // generation token: any stale async/callback bails out if a newer play/stop happened
    private var token = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())

    /** Called when a surah finishes playing — lets the host chain the next item. */
    var onSurahEnd: ((surah: Int) -> Unit)? = null

    // ---------- offline save ----------
    private val saving = Dispatchers.IO.limitedParallelism(2)
    /** "recording|surah" → percent 0..100, or -1 = failed. Absent = not saved. */
    val saved = mutableStateMapOf<String, Int>()
    private lateinit var app: Context
    fun init(ctx: Context) {
        app = ctx.applicationContext
        // reflect anything previously saved on disk so the grid shows it as downloaded
        app.filesDir.resolve("tilawa").walkTopDown().filter { it.name.endsWith(".mp3") && it.length() > 0 }
            .forEach { f -> f.parentFile?.let { saved["${it.name}|${f.nameWithoutExtension}"] = 100 } }
    }
    private fun dir(rec: Int) = app.filesDir.resolve("tilawa/$rec").apply { mkdirs() }
    private fun audioFile(rec: Int, s: Int) = File(dir(rec), "$s.mp3")
    private fun infoFile(rec: Int, s: Int) = File(dir(rec), "$s.json")
    fun isSaved(rec: Int, s: Int) = audioFile(rec, s).let { it.length() > 0 } && infoFile(rec, s).exists()

    private fun http(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 12000; readTimeout = 20000 }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    /** chapter recitation info {audio_url, timestamps[], ...} — cached json first, else fetched from api.quran.com.
     *  Primes the json cache on first play so later plays need no lookup. */
    private fun info(rec: Int, s: Int): JSONObject {
        val f = infoFile(rec, s); if (f.exists()) return JSONObject(f.readText())
        val obj = JSONObject(http("https://api.quran.com/api/v4/chapter_recitations/$rec/$s")).getJSONObject("audio_file")
        f.writeText(obj.toString()); return obj
    }

    private fun parseTimes(j: JSONObject): List<Pair<Int, Int>> {
        // With no timestamps the list is empty, so playback starts at 0 and no ayah is
        // highlighted.
        val a = j.optJSONArray("timestamps") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getInt("timestamp_from") to o.getInt("timestamp_to") } }
    }

    fun play(s: Int, fromAyah: Int = 1) {
        stop()
        // stop() already bumped the token, and this second bump gives the new play its own
        // generation. Every async step and player callback compares against my and drops out once
        // a newer play or stop has run.
        val my = ++token
        surah = s; ayah = fromAyah; loading = true; error = null
        // The reciter is read once, so changing the selection mid-load cannot mix one reciter's
        // timestamps with another's audio.
        val rec = reciter
        scope.launch {
            try {
                val j = info(rec, s); val t = parseTimes(j)
                // OFFLINE-FIRST: play 100% offline once the surah is saved, else stream the API url
                val src = if (audioFile(rec, s).length() > 0) audioFile(rec, s).absolutePath else j.getString("audio_url")
                withContext(Dispatchers.Main) { if (my != token) return@withContext; start(src, t, fromAyah, my) }
            } catch (_: Throwable) {
                // streaming unavailable → fall back to the Sound-Library ayah-chain
                withContext(Dispatchers.Main) {
                    if (my != token) return@withContext
                    loading = false
                    error = tr("لا يوجد إنترنت: أشغّل التلاوة المحفوظة في التطبيق (الحصري المعلّم). للتلاوة المتصلة بدون نت احفظ السورة ⬇")
                    chainAyat(s, fromAyah, my)
                }
            }
        }
    }

    private fun start(url: String, t: List<Pair<Int, Int>>, fromAyah: Int, my: Int) {
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            p.setDataSource(url)
            p.setOnPreparedListener {
                // A player that finishes preparing after a newer play or stop releases itself
                // instead of starting.
                if (my != token) { it.release(); return@setOnPreparedListener }
                times = t
                // Seeks to the start of the requested ayah, e.g. fromAyah 3 uses the from-ms of
                // times[2]. With no timestamps it starts at 0.
                val seek = t.getOrNull(fromAyah - 1)?.first ?: 0
                if (seek > 0) it.seekTo(seek)
                applySpeed(it)
                it.start(); loading = false; playing = true
                tick(my)
            }
            p.setOnCompletionListener {
                // The surah is captured before the host callback, which may call play and change
                // it.
                if (my == token) { playing = false; val done = surah; release(); onSurahEnd?.invoke(done) }
            }
            p.setOnErrorListener { mpr, _, _ ->
                if (my == token) { loading = false; playing = false; error = tr("تعذّر تشغيل التلاوة — تأكد من الإنترنت أو احفظ السورة ⬇"); mpr.release(); mp = null }
                // Returning true marks the error handled, so MediaPlayer does not also fire the
                // completion listener.
                true
            }
            mp = p
            p.prepareAsync()
        } catch (_: Throwable) {
            p.release(); loading = false; error = tr("تعذّر تشغيل التلاوة")
        }
    }

    /** Poll the timestamps to light up the current ayah. */
    private fun tick(my: Int) {
        val p = mp ?: return
        if (my != token) return
        try {
            val cur = p.currentPosition
            // The position is taken as the new ayah 120 ms before its start. E.g. ayahs at
            // (0,5000),(5000,9000) and cur 4900 give idx 1, ayah 2.
            val idx = times.indexOfLast { cur >= it.first - 120 }  // small lead so the glow fires just before
            if (idx >= 0 && idx + 1 != ayah) ayah = idx + 1
        } catch (_: Throwable) {}
        // Keeps polling until release() clears mp or the token changes.
        main.postDelayed({ tick(my) }, 200)
    }

    private fun applySpeed(p: MediaPlayer) {
        try {
            val wasPlaying = p.isPlaying
            p.playbackParams = p.playbackParams.setSpeed(speed)
            if (!wasPlaying && !playing) p.pause() // setting params may auto-start; honor paused state
        } catch (_: Throwable) {}
    }

    fun setRate(r: Float) { speed = r; mp?.let { try { val was = it.isPlaying; it.playbackParams = it.playbackParams.setSpeed(r); if (!was) it.pause() } catch (_: Throwable) {} } }

    // Without a prepared player (the fallback chain, or still loading) pausing stops it; resume()
    // then replays from the ayah.
    fun pause() { prepared?.let { if (it.isPlaying) it.pause() } ?: stop(); playing = false }
    fun resume() {
        // With a prepared player, speed is reapplied after start and no replay happens.
        prepared?.let { it.start(); applySpeed(it); playing = true; return }
        // Without one, after the fallback chain, an error or while loading, it replays from the
        // last ayah, never below 1.
        if (surah > 0) play(surah, ayah.coerceAtLeast(1))
    }

    /** Jump to a given ayah (1-based) by seeking to its timestamp (or replay the surah from it). */
    fun seekToAyah(n: Int) {
        // A player still preparing can't seek yet, and times may still be the last surah's.
        val p = prepared
        val t = times.getOrNull(n - 1)
        if (p != null && t != null) { p.seekTo(t.first); ayah = n; if (!p.isPlaying) { p.start(); playing = true } }
        else play(surah, n)
    }

    // ---------- fallback: ayah-chain the covered reciter ----------
    private fun chainAyat(s: Int, n: Int, my: Int) {
        if (my != token) return
        val total = Quran.surah(s).count
        ayah = n; playing = true
        Sound.playAyah(s, n) {
            if (my != token) return@playAyah
            // Each finished ayah starts the next until the surah's last ayah, then reports the
            // end.
            if (n < total) chainAyat(s, n + 1, my) else { playing = false; onSurahEnd?.invoke(s) }
        }
    }

    private fun release() { try { mp?.stop() } catch (_: Throwable) {}; try { mp?.release() } catch (_: Throwable) {}; mp = null }
    /**
     * Raising the token invalidates every pending fetch, prepare, tick and chain step.
     */
    fun stop() { token++; release(); Sound.stop(); playing = false; loading = false }

    // ---------- saving ----------
    /** download a surah's full recitation (mp3 + timestamps) for offline play; percent in saved[] */
    fun save(rec: Int, s: Int) {
        // Returns early for a download in progress (0..99) or finished (100). A failed (-1) or
        // absent key may start again.
        val key = "$rec|$s"; if ((saved[key] ?: -1) in 0..100) return
        saved[key] = 0
        scope.launch(saving) {
            val ok = runCatching {
                val j = info(rec, s)
                val c = (URL(j.getString("audio_url")).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
                // contentLength is -1 when the server does not send it, and the floor of 1 avoids
                // dividing by zero.
                val total = c.contentLengthLong.coerceAtLeast(1)
                // Writing to .part keeps init() and isSaved() from treating a partial file as a
                // saved .mp3.
                val tmp = File(audioFile(rec, s).path + ".part")
                c.inputStream.use { ins -> tmp.outputStream().use { out ->
                    val b = ByteArray(65536); var got = 0L; var n: Int
                    // Progress caps at 99 so 100 appears only after the rename. E.g. 32 MB of 64
                    // MB gives 49.
                    while (ins.read(b).also { n = it } >= 0) { out.write(b, 0, n); got += n; saved[key] = (99 * got / total).coerceAtMost(99).toInt() }
                } }
                tmp.renameTo(audioFile(rec, s))
            }.getOrDefault(false)
            saved[key] = if (ok) 100 else -1
        }
    }
    fun state(rec: Int, s: Int) = saved["$rec|$s"]
    /**
     * Clears stale entries such as -1 or an old 100 whose file is gone, which would otherwise
     * block save(); a download still queued or in progress (0..99) is left to run.
     */
    fun saveAll(rec: Int) { for (s in 1..114) if (!isSaved(rec, s) && (saved["$rec|$s"] ?: -1) !in 0..99) { saved.remove("$rec|$s"); save(rec, s) } }
    /**
     * Only the mp3 is removed, and the cached json stays so later plays need no lookup.
     */
    fun delete(rec: Int, s: Int) { audioFile(rec, s).delete(); saved.remove("$rec|$s") }
    fun savedCount(rec: Int) = (1..114).count { saved["$rec|$it"] == 100 }
    fun usedMb(): Int { var b = 0L; app.filesDir.resolve("tilawa").walkTopDown().filter { it.isFile }.forEach { b += it.length() }; return (b / 1_000_000).toInt() }
}
