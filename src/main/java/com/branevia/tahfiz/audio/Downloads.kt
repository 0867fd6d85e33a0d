/*
 * Fetches recitation audio on demand, one surah at a time, into app storage and exposes progress
 * and disk usage as Compose state. download marks a reciter/surah pair as started and queues it on
 * an unbounded channel. A single worker started by init drains that channel through runOne, which
 * fetches the verse and word files with up to six running together via fetch and posts progress to
 * the main thread. A finished surah leaves a marker file, which refresh reads back into state
 * along with the total bytes used. init must run before anything touches files, because app is
 * lateinit.
 */
package com.branevia.tahfiz.audio

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Quran
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * كل الصوت يُجلب عند الطلب: قراءة الآية → everyayah، صوت الكلمة → audio.qurancdn.com.
 */
object Downloads {

    /**
     * The last argument is the average size in MB that estimateMb multiplies by; the first entry
     * doubles as the fallback in reciter().
     */
    val reciters = listOf(
        Reciter("Husary_Muallim_128kbps",       tr("الحصري — المصحف المعلّم"),
            tr("مع تكرار للتعليم"), 0.47),
        Reciter("Minshawy_Teacher_128kbps", tr("المنشاوي — المعلّم"),
            tr("مع تكرار للتعليم"), 0.42),
        Reciter("Husary_64kbps",                tr("الحصري — مرتّل"),
            tr("حجم خفيف"), 0.13),
        Reciter("Minshawy_Murattal_128kbps",    tr("المنشاوي — مرتّل"),
            "",  0.24),
        Reciter("Alafasy_64kbps",               tr("مشاري العفاسي"),
            tr("حجم خفيف"), 0.09),
        Reciter("Abdul_Basit_Murattal_64kbps",  tr("عبد الباسط — مرتّل"),
            tr("حجم خفيف"), 0.10)
    )

    const val HUSARY_MUALLIM = "Husary_Muallim_128kbps"
    /**
     * An unknown id quietly resolves to the first reciter, so lookups never throw.
     */
    fun reciter(id: String): Reciter = reciters.firstOrNull { it.id == id } ?: reciters.first()

    /** الفاتحة ضمن المجمّع أيضاً. */
    val bundled: Set<Int> = setOf(1) + (67..114)

    /** حالة كل سورة: 0..99 تحميل، 100 مكتملة، -1 خطأ. المفتاح: القارئ|سورة. */
    val state = mutableStateMapOf<String, Int>()
    /**
     * Sum of every file under audio, including shared word files, written only by refresh on the
     * main thread.
     */
    var usedBytes by mutableLongStateOf(0L)
        private set

    private val main = Handler(Looper.getMainLooper())

    /** ينفّذ على الخيط الرئيسي. */
    private fun ui(block: () -> Unit) {
        // Runs inline on the main thread, so main-thread callers see the change at once; other
        // threads post it in call order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }
    /**
     * Unlimited capacity means trySend in download never fails for lack of room.
     */
    private val queue = Channel<Pair<String, Int>>(Channel.UNLIMITED)
    private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.IO)
    private lateinit var app: android.content.Context

    fun key(r: String, sid: Int) = "$r|$sid"
    fun dir(r: String) =
        File(app.filesDir, if (r == HUSARY_MUALLIM) "audio/a" else "audio/$r")
    /**
     * refresh splits the marker name at its last underscore, so ids containing underscores still
     * parse: "Alafasy_64kbps_18" becomes key "Alafasy_64kbps|18".
     */
    private fun marker(r: String, sid: Int) = File(app.filesDir, "audio/done/${r}_$sid")
    fun ayahFile(r: String, k: String) = File(dir(r), "$k.mp3")

    fun isBundled(r: String, sid: Int) = r == HUSARY_MUALLIM && sid in bundled

    /**
     * In-progress values 0..99 and the error value -1 both count as not available.
     */
    fun available(r: String, sid: Int) =
        isBundled(r, sid) || state[key(r, sid)] == 100

    fun init(ctx: android.content.Context) {
        app = ctx.applicationContext
        // عامل واحد يسحب الطلبات بالتسلسل.
        scope.launch {
            // The loop suspends while the channel is empty and never ends, so surahs are processed
            // strictly one after another.
            for ((rec, sid) in queue) runOne(rec, sid)
        }
        scope.launch { refresh() }
    }

    /** مسح المكتمل وحساب المساحة المستخدمة. */
    fun refresh() {
        // listFiles gives null when the folder does not exist yet; orEmpty turns that into no
        // keys.
        val done = File(app.filesDir, "audio/done").listFiles()
            ?.mapNotNull { f ->
                val cut = f.name.lastIndexOf('_')
                if (cut <= 0) return@mapNotNull null
                f.name.substring(cut + 1).toIntOrNull()?.let { key(f.name.substring(0, cut), it) }
            }.orEmpty()
        val bytes = File(app.filesDir, "audio").walkTopDown().filter { it.isFile }
            .fold(0L) { acc, f -> acc + f.length() }
        // Only adds completed keys and never clears stale ones; delete removes its key itself.
        ui {
            done.forEach { state[it] = 100 }
            usedBytes = bytes
        }
    }

    /** تقدير الحجم قبل التحميل. */
    fun estimateMb(r: String, sid: Int): Double {
        // Word count is scaled to an average verse count. Example: 100 words for Alafasy is 100 ×
        // 0.09 × 6236 / 77429 ≈ 0.72 MB.
        val words = Quran.surah(sid).ayat.sumOf { it.words.size }
        // تقدير خطّي بمتوسط المصحف كله (6236 آية/77429 كلمة).
        return words * reciter(r).mbPerAyahAvg * 6236 / 77429
    }

    fun download(r: String, sid: Int) {
        val k = key(r, sid)
        if (available(r, sid)) return
        // Setting 0 before queueing makes repeated taps no-ops; a -1 error state passes both
        // checks, so a failed surah can be retried.
        if (state[k] in 0..99) return
        state[k] = 0
        queue.trySend(r to sid)
    }

    fun downloadAll(r: String) {
        (1..114).forEach { download(r, it) }
    }

    fun delete(r: String, sid: Int) {
        if (isBundled(r, sid)) return
        // Shared word files in audio/w are kept; only this reciter's verse files and the marker
        // go.
        Quran.surah(sid).ayat.forEach { ayahFile(r, "%03d%03d".format(Locale.ROOT, it.surah, it.n)).delete() }
        marker(r, sid).delete()
        state.remove(key(r, sid))
        refresh()
    }

    private suspend fun runOne(r: String, sid: Int) {
        val k = key(r, sid)
        val ayat = Quran.surah(sid).ayat
        val words = ayat.flatMap { it.words }
        // Progress is d × 99 / total, so it tops out at 99 and only the completion step sets 100.
        // Example: 7 verses and 29 words give 36; after 18 files it shows 49.
        val total = ayat.size + words.size
        val fails = AtomicInteger(0)
        val done = AtomicInteger(0)
        // Caps concurrent network fetches at six across verses and words of this surah.
        val sem = kotlinx.coroutines.sync.Semaphore(6)
        coroutineScope {
            ayat.map { a ->
                async {
                    sem.acquire()
                    try {
                        val name = "%03d%03d".format(Locale.ROOT, a.surah, a.n)
                        if (!fetch("https://everyayah.com/data/$r/$name.mp3", ayahFile(r, name)))
                            fails.incrementAndGet()
                        val d = done.incrementAndGet()
                        ui { state[k] = (d * 99 / total) }
                    } finally {
                        sem.release()
                    }
                }
            }.plus(words.map { w ->
                async {
                    sem.acquire()
                    try {
                        val dst = File(app.filesDir, "audio/w/${w.audioKey}.mp3")
                        // The result of the word fetch is not counted, so only verse failures mark
                        // the surah as -1.
                        if (Sound.localCopy("audio/w/${w.audioKey}.mp3") == null)
                            fetch("https://audio.qurancdn.com/wbw/${w.audioKey}.mp3", dst)
                        val d = done.incrementAndGet()
                        ui { state[k] = (d * 99 / total) }
                    } finally {
                        sem.release()
                    }
                }
            }).awaitAll()
        }
        if (fails.get() == 0) {
            // Only the marker's existence and name matter to refresh; its text is not read back.
            marker(r, sid).apply { parentFile?.mkdirs(); writeText("ok") }
            ui { state[k] = 100 }
        } else {
            ui { state[k] = -1 }
        }
        refresh()
    }

    /** رسالة الخطأ الأحدث. */
    var lastError by mutableStateOf<String?>(null)

    private fun postError(e: String) = ui { lastError = e }

    /** حتى 3 محاولات؛ يُكتب إلى ملف ".part" ثم يُعاد تسميته. */
    private fun fetch(url: String, out: File): Boolean {
        // A non-empty file counts as done, so a retried surah skips what it already has.
        if (out.exists() && out.length() > 0) return true
        repeat(3) {
            try {
                out.parentFile?.mkdirs()
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000
                    setRequestProperty("User-Agent", "Tahfiz-Android/2")
                }
                if (conn.responseCode != 200) {
                    postError(trf("رد الموقع: {0}", conn.responseCode) +
                        if (conn.responseCode == 403 || conn.responseCode == 451) tr(" (محجوب)") else "")
                    // Skips to the next of the three attempts; each failed attempt overwrites
                    // lastError.
                    return@repeat
                }
                // Writing to .part and renaming keeps a half-written download from passing the
                // non-empty check above.
                val tmp = File(out.path + ".part")
                conn.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                if (tmp.length() > 0 && tmp.renameTo(out)) return true
                postError(tr("ملف فارغ"))
            } catch (e: Throwable) {
                val msg = when (e) {
                    is java.net.UnknownHostException -> tr("لا يوجد إنترنت أو الموقع غير متاح")
                    is javax.net.ssl.SSLException -> tr("مشكلة اتصال آمن (SSL)")
                    is java.net.SocketTimeoutException -> tr("انتهت المهلة")
                    else -> e.javaClass.simpleName
                }
                postError("$msg — ${java.net.URL(url).host}")
            }
        }
        return false
    }
}
