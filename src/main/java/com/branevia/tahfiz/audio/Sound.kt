package com.branevia.tahfiz.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Ayah, word and effect sounds. Every play ends with exactly one onDone, posted to the main
 * thread, whether it played to the end, failed or was stopped.
 */
object Sound {
    /** Settings.audioEngine numbers these 1..3 in this order; 0 is auto (PCM, then MEDIA). */
    enum class Engine(val label: String) {
        PCM(tr("طريقة ١ (PCM)")), POOL(tr("طريقة ٢ (SoundPool)")), MEDIA(tr("طريقة ٣ (MediaPlayer)"))
    }

    /** One source: an APK asset path, a file or a url; [next] is tried when it fails. */
    class Src(val asset: String? = null, val file: File? = null, val url: String? = null, val next: Src? = null)

    /** The last playback failure; screens show it and set it back to null. */
    var problem: String? by mutableStateOf(null)
    /** "a/<SSSAAA>" or "w/<audioKey>" while something plays, else null. */
    var playing: String? by mutableStateOf(null)
        private set

    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    /** APK asset names per folder, listed once (Downloads asks from several IO threads). */
    private val listed = ConcurrentHashMap<String, Set<String>>()
    private var sfxPool: SoundPool? = null
    private val sfxIds = HashMap<Sfx, Int>()

    private class Play(val report: Boolean, val onDone: (Boolean) -> Unit) {
        var done = false
        var pcm: PcmPlayer? = null; var mp: MediaPlayer? = null; var pool: SoundPool? = null
        fun release() {
            pcm?.stop(); runCatching { mp?.release() }; runCatching { pool?.release() }
            pcm = null; mp = null; pool = null
        }
    }
    private var cur: Play? = null

    private fun attrs() = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    private fun rate() = Store.state.settings.rate
    private fun key(s: Int, n: Int) = "%03d%03d".format(Locale.ROOT, s, n)

    fun init(ctx: Context) {
        // Set first, so playback works even if the effects pool cannot be made.
        app = ctx.applicationContext
        val pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs()).build()
        // Clips missing from the APK are skipped.
        for (s in Sfx.entries) runCatching { app.assets.openFd("sfx/${s.file}.wav").use { sfxIds[s] = pool.load(it, 1) } }
        sfxPool = pool
    }

    private fun inApk(path: String): Boolean {
        val d = path.substringBeforeLast('/')
        return path.substringAfterLast('/') in
            listed.getOrPut(d) { runCatching { app.assets.list(d)?.toSet() }.getOrNull().orEmpty() }
    }

    /** The local copy of a pack path such as "audio/w/…mp3": APK asset, imported pack, then filesDir. */
    fun localCopy(path: String): Src? =
        if (inApk(path)) Src(asset = path)
        else (DataPack.file(path) ?: File(app.filesDir, path).takeIf { it.length() > 0 })?.let { Src(file = it) }

    /** Husary al-Muallim's local ayah; filesDir/audio/a is also where Downloads keeps it. */
    private fun husary(k: String) = localCopy("audio/a/$k.mp3")

    /** The reciter's download, Husary's bundled copy, else the stream with Husary as fallback. */
    private fun ayahSrc(k: String): Src {
        val r = Store.state.settings.reciter
        Downloads.ayahFile(r, k).takeIf { it.length() > 0 }?.let { return Src(file = it) }
        val local = husary(k)
        return if (r == Downloads.HUSARY_MUALLIM && local != null) local
        else Src(url = "https://everyayah.com/data/$r/$k.mp3", next = local)
    }

    private fun engine() = Engine.entries.getOrNull(Store.state.settings.audioEngine - 1)

    fun playAyah(surah: Int, n: Int, onDone: () -> Unit) {
        val k = key(surah, n)
        play("a/$k", ayahSrc(k), engine(), true) { onDone() }
    }

    fun playWord(key: String, onDone: () -> Unit) {
        val src = localCopy("audio/w/$key.mp3") ?: Src(url = "https://audio.qurancdn.com/wbw/$key.mp3")
        play("w/$key", src, engine(), true) { onDone() }
    }

    /** Plays the long ayah An-Naba 40 with [e] only; the result goes to onDone, not to [problem]. */
    fun testEngine(e: Engine, onDone: (Boolean) -> Unit) {
        val k = key(78, 40)
        play("a/$k", husary(k) ?: Src(url = "https://everyayah.com/data/${Downloads.HUSARY_MUALLIM}/$k.mp3"), e, false, onDone)
    }

    suspend fun repeatAyah(surah: Int, n: Int, times: Int, gapMs: Int, onRep: (Int) -> Unit) {
        for (i in 1..times) {
            onRep(i)
            suspendCancellableCoroutine { c ->
                c.invokeOnCancellation { stop() }
                playAyah(surah, n) { c.resume(Unit) }
            }
            if (i < times) delay(gapMs.toLong())
        }
    }

    /** Ends the current play (its onDone still comes). Must not call Tilawa.stop(), which calls this. */
    fun stop() { cur?.let { end(it, true, null) } }

    private fun play(tag: String, src: Src, pick: Engine?, report: Boolean, onDone: (Boolean) -> Unit) {
        stop()
        val p = Play(report, onDone)
        cur = p; playing = tag
        start(p, src, pick)
    }

    /** [pick] null is auto: PCM for local sources, MediaPlayer for streams and when PCM fails. */
    private fun start(p: Play, src: Src, pick: Engine?) {
        val eng = pick ?: if (src.url != null) Engine.MEDIA else Engine.PCM
        fun fail(why: String) {
            if (p.done) return
            p.release()
            when {
                pick == null && eng == Engine.PCM -> start(p, src, Engine.MEDIA)
                src.next != null -> start(p, src.next, pick)
                else -> end(p, false, why)
            }
        }
        try {
            when (eng) {
                Engine.PCM -> {
                    require(src.url == null) { "PCM: no stream" }
                    lateinit var pl: PcmPlayer
                    pl = PcmPlayer { ok -> if (ok) end(p, true, null) else fail(pl.lastError ?: "PCM") }
                    p.pcm = pl
                    pl.start(src.asset?.let { app.assets.openFd(it) }, src.file, rate())
                }
                Engine.POOL -> {
                    require(src.url == null) { "SoundPool: no stream" }
                    val sp = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attrs()).build()
                    p.pool = sp
                    val ms = lengthMs(src)
                    sp.setOnLoadCompleteListener { _, id, status ->
                        if (p.done) return@setOnLoadCompleteListener
                        val stream = if (status == 0) sp.play(id, 1f, 1f, 1, 0, rate()) else 0
                        if (stream == 0) fail("SoundPool $status")
                        // SoundPool has no completion callback, so the end is timed by the clip's length.
                        else main.postDelayed({ end(p, true, null) }, (ms / rate()).toLong() + 100)
                    }
                    if (src.asset != null) app.assets.openFd(src.asset).use { sp.load(it, 1) } else sp.load(src.file!!.path, 1)
                }
                Engine.MEDIA -> {
                    val mp = MediaPlayer()
                    p.mp = mp
                    mp.setAudioAttributes(attrs())
                    when {
                        src.asset != null -> app.assets.openFd(src.asset).use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                        src.file != null -> mp.setDataSource(src.file.path)
                        else -> mp.setDataSource(src.url!!)
                    }
                    mp.setOnPreparedListener {
                        if (rate() != 1f) runCatching { it.playbackParams = it.playbackParams.setSpeed(rate()) }
                        it.start()
                    }
                    mp.setOnCompletionListener { end(p, true, null) }
                    // Returning true keeps MediaPlayer from also calling the completion listener.
                    mp.setOnErrorListener { _, what, extra -> fail("MediaPlayer $what/$extra"); true }
                    mp.prepareAsync()
                }
            }
        } catch (e: Throwable) {
            fail(e.javaClass.simpleName + ":" + (e.message ?: "").take(40))
        }
    }

    /** The clip's length in ms, or 10 s when it cannot be read. */
    private fun lengthMs(src: Src): Long = runCatching {
        val r = MediaMetadataRetriever()
        try {
            if (src.asset != null) app.assets.openFd(src.asset).use { r.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            else r.setDataSource(src.file!!.path)
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally { r.release() }
    }.getOrDefault(10_000L)

    private fun end(p: Play, ok: Boolean, why: String?) {
        if (p.done) return
        p.done = true; p.release()
        if (cur === p) { cur = null; playing = null }
        if (!ok && p.report) problem = tr("تعذّر تشغيل الصوت") + " — " + why
        main.post { p.onDone(ok) }
    }

    fun sfx(s: Sfx) {
        if (!Store.state.settings.sound) return
        sfxIds[s]?.let { sfxPool?.play(it, 1f, 1f, 0, 0, 1f) }
    }

    fun vibrate() {
        if (!Store.state.settings.vibrate) return
        val v = if (Build.VERSION.SDK_INT >= 31) app.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else app.getSystemService(Vibrator::class.java)
        // Without the VIBRATE permission this throws; the buzz is only a nicety.
        runCatching { v?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }

    /** Marks Husary surahs whose every ayah is local as downloaded. Runs after Quran.load; never throws. */
    fun refreshDownloaded() {
        runCatching {
            val done = Quran.surahs.filter { s -> (1..s.count).all { husary(key(s.id, it)) != null } }.map { it.id }
            main.post { done.forEach { Downloads.state[Downloads.key(Downloads.HUSARY_MUALLIM, it)] = 100 } }
        }
    }
}
