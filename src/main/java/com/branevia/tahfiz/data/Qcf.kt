package com.branevia.tahfiz.data

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray

/**
 * Page layout of the 604-page Mushaf, read from assets/qcf_pages.json, and
 * the per-page QCF fonts, downloaded on demand into filesDir/qcf and kept
 * there for offline use.
 */
object Qcf {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Caps downloads at 4 at once, shared by ensure and downloadAll.
     */
    private val sem   = Semaphore(4)
    /** Pages with a fetch queued or running; a second fetch of one of them leaves it to the first. */
    private val fetching = java.util.Collections.synchronizedSet(HashSet<Int>())
    // Tried in order; the first host that serves a valid font wins.
    private val hosts = listOf(
        "https://verses.quran.com",
        "https://static.qurancdn.com",
        "https://quran.com",
    )

    class Page(
        val lines: Map<Int, List<String>>,  // line -> word glyphs
        val starts: List<Int>,
    )
    lateinit var pages: List<Page>
        private set

    val ready = mutableStateMapOf<Int, Boolean>()
    val failed = mutableStateMapOf<Int, Boolean>()
    var bulk by mutableIntStateOf(-1)     // -1 idle, else 0..100
        private set
    var bulkRunning by mutableStateOf(false)
        private set

    private lateinit var app: Context
    private lateinit var dir: File

    fun init(ctx: Context) {
        app = ctx.applicationContext
        dir = File(app.filesDir, "qcf").apply { mkdirs() }
        // Seed `ready` from the files already on disk.
        dir.listFiles()?.forEach { f ->
            val page = f.name.removePrefix("p").removeSuffix(".ttf").toIntOrNull() ?: return@forEach
            // Uses the same 1000-byte minimum as fetch, so smaller files are ignored.
            if (f.length() > 1000) ready[page] = true
        }
    }

    fun loadLayout() {
        if (::pages.isInitialized) return
        val arr = JSONArray(app.assets.open("qcf_pages.json").bufferedReader().use { it.readText() })
        pages = List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val l = o.getJSONObject("l")
            Page(
                lines = l.keys().asSequence().associate { k ->
                    val a = l.getJSONArray(k)
                    // JSON keys are strings, so line numbers are parsed back to Int.
                    k.toInt() to List(a.length(), a::getString)
                },
                starts = o.getJSONArray("s").let { a -> List(a.length(), a::getInt) },
            )
        }
    }

    private fun file(page: Int) = File(dir, "p$page.ttf")

    /**
     * Only true is ever stored in ready, so its size is the number of saved pages.
     */
    val savedCount get() = ready.size

    private val families = HashMap<Int, FontFamily>()

    fun family(page: Int): FontFamily? {
        if (ready[page] != true) return null
        return families.getOrPut(page) {
            // A font that does not parse or lacks the page's first glyph is
            // deleted and fetched again.
            if (!valid(page)) {
                file(page).delete()
                ready.remove(page)
                // ready was cleared above, so ensure's check passes and a new download starts.
                ensure(page)
                return null
            }
            FontFamily(Font(file(page)))
        }
    }

    private fun valid(page: Int): Boolean = runCatching {
        val tf = Typeface.createFromFile(file(page))
        val p = Paint().apply { typeface = tf }
        // Needs the layout loaded; otherwise this fails and the font is
        // fetched again.
        val g0 = pages[page - 1].lines.values.firstOrNull()?.firstOrNull()
        g0 == null || p.hasGlyph(g0)
    }.getOrDefault(false)

    fun ensure(page: Int) {
        if (page !in 1..604 || ready[page] == true) return
        scope.launch { fetch(page) }
    }

    private suspend fun fetch(page: Int): Boolean {
        if (!fetching.add(page)) return false
        sem.acquire()
        try {
            // Check again after taking a permit, since another fetch of the same page may have
            // finished while this one waited.
            if (ready[page] == true) return true
            for (host in hosts) {
                val ok = runCatching {
                    val c = (URL("$host/fonts/quran/hafs/v2/ttf/p$page.ttf").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 12_000; readTimeout = 30_000
                    }
                    if (c.responseCode != 200) return@runCatching false
                    // The .part name does not parse as a page number in init, so a partial
                    // download is never seeded as ready.
                    val tmp = File(dir, "p$page.part")
                    val len = c.contentLengthLong
                    c.inputStream.use { i -> FileOutputStream(tmp).use { o -> i.copyTo(o) } }
                    val dest = file(page)
                    // When the server sends no length (len <= 0) only the 1000-byte minimum
                    // applies; a failed rename also counts as a failure.
                    if ((len <= 0 || tmp.length() == len) && tmp.length() > 1000 && tmp.renameTo(dest)) {
                        // Verify the font before marking it ready.
                        if (valid(page)) true else { file(page).delete(); false }
                    } else false
                }.getOrDefault(false)
                // A later success clears an earlier failure mark.
                if (ok) { ready[page] = true; failed.remove(page); return true }
                // non-200 / throw -> try the next host
            }
            // Marked failed only after every host has been tried.
            failed[page] = true
            return false
        } finally {
            fetching.remove(page)
            sem.release()
        }
    }

    /** Download every missing page, at most 4 at a time, with aggregate progress. */
    fun downloadAll() {
        if (bulkRunning) return
        bulkRunning = true
        // Percentage of the 604 pages on disk, e.g. 302 saved gives 50.
        bulk = savedCount * 100 / 604
        scope.launch {
            (1..604).filter { ready[it] != true }.map { p ->
                launch { fetch(p); bulk = savedCount * 100 / 604 }
            }.forEach { it.join() }
            bulkRunning = false
            bulk = savedCount * 100 / 604
        }
    }
}
