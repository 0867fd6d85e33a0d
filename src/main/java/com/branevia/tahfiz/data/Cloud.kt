/*
 * Counts usage events, pings a remote service on a timer, and backs up or restores the app's files
 * as gzip-compressed base64 snapshots. init must run first: count and ping return early until it
 * has. foreground(true) starts a main-thread loop that pings every five minutes, and each ping
 * does its network work on a new thread. Results go back to the Compose state through the main
 * handler. Event counts live in preferences under "ev_" keys: ping reads them with pending and
 * then subtracts what it sent with sent.
 */
package com.branevia.tahfiz.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

object Cloud {
    const val API = "https://api.service.example"
    private val main = Handler(Looper.getMainLooper())
    private lateinit var app: Context

    /**
     * These are Compose state fields. init sets them directly, and the network paths set them only
     * through main.post.
     */
    var latestVersion by mutableIntStateOf(0); private set
    var backupCode by mutableStateOf<String?>(null); private set

    private val prefs get() = app.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Loads the cached values so the UI shows the last known version and backup code before
        // any ping has finished.
        latestVersion = prefs.getInt("latest", 0)
        backupCode = prefs.getString("code", null)
    }

    // 31 is this build's version code
    val updateAvailable get() = latestVersion > 31

    private val iid: String
        get() {
            // Created once and then kept in preferences, so it stays the same across pings. It is
            // sent only when stats sharing is on.
            var v = prefs.getString("iid", null)
            if (v == null) { v = UUID.randomUUID().toString(); prefs.edit().putString("iid", v).apply() }
            return v
        }

    @Synchronized
    fun count(key: String, n: Int = 1) {
        if (!this::app.isInitialized) return
        // This read-modify-write runs under the same lock as pending and sent, so counts made at
        // the same time from other threads are not lost.
        prefs.edit().putInt("ev_$key", prefs.getInt("ev_$key", 0) + n).apply()
    }

    @Synchronized
    private fun pending(): Map<String, Int> = prefs.all.mapNotNull { (k, v) ->
        if (k.startsWith("ev_") && v is Int && v > 0) k.removePrefix("ev_") to v else null
    }.toMap()

    @Synchronized
    private fun sent(done: Map<String, Int>) {
        val e = prefs.edit()
        // Subtracts the sent amount instead of clearing the key. For example, if pending read 3
        // and count then raised the total to 5, sent leaves 2 for the next ping.
        done.forEach { (k, n) -> e.putInt("ev_$k", (prefs.getInt("ev_$k", 0) - n).coerceAtLeast(0)) }
        e.apply()
    }

    private var fgSince = 0L

    private fun flushUsage() {
        if (fgSince > 0) {
            val now = SystemClock.elapsedRealtime()
            // Whole seconds since the last flush, capped at 3600. For example, 4500 ms gives 4,
            // and the leftover 500 ms is dropped because fgSince moves to now.
            val sec = ((now - fgSince) / 1000).toInt().coerceIn(0, 3600)
            fgSince = now
            if (sec > 0) count("usage_sec", sec)
        }
    }

    fun foreground(on: Boolean) {
        // Removing the callback first keeps a second foreground(true) call from starting a second
        // loop.
        main.removeCallbacks(loop)
        if (on) { fgSince = SystemClock.elapsedRealtime(); main.post(loop) }
        else { flushUsage(); fgSince = 0L }
    }

    private val loop = object : Runnable {
        // Runs once right away and then reposts itself every 300000 ms.
        override fun run() { ping(); main.postDelayed(this, 5 * 60_000L) }
    }

    fun ping() {
        if (!this::app.isInitialized) return
        val st = Store.state.settings
        // The sharing flag is read once on the calling thread, so the whole request follows a
        // single setting.
        val share = st.shareStats
        flushUsage()
        Thread {
            runCatching {
                // When sharing is off the queue is never read, so the counts keep building up on
                // the device.
                val events = if (share) pending() else emptyMap()
                val kinds = Store.state.profiles.map { it.kind }.toSet()
                val body = JSONObject()
                if (share) body.put("iid", iid)
                body.put("os", "android").put("v", "1.0.3").put("vc", 31)
                if (share) {
                    body.put("cc", country())
                    body.put("lang", Locale.getDefault().language)
                    // Derived from the profile kinds: both kinds give "family", and no matching
                    // kind gives an empty string.
                    body.put("ag", when {
                        Kind.CHILD in kinds && Kind.ADULT in kinds -> "family"
                        Kind.CHILD in kinds -> "child"
                        Kind.ADULT in kinds -> "adult"
                        else -> ""
                    })
                    body.put("ev", JSONObject(events))
                }
                val r = post("/v1/ping", body)
                if (share) sent(events)  // delivered; on failure events stay queued for next ping
                // Uses "cfg" from the response, or 0 when it is missing.
                Remote.refresh(app, r.optInt("cfg", 0))
                // The heroes post has its own runCatching, so if it fails the version check and
                // auto backup below still run.
                if (Remote.heroes) Heroes.submitBody(Store.state, country())?.let { hbody ->
                    runCatching { post("/v1/heroes", hbody) }
                }
                val latest = r.optJSONObject("latest")?.optInt("android", 0) ?: 0
                if (latest > 0) {
                    // Stored so that init can restore the value on the next launch.
                    prefs.edit().putInt("latest", latest).apply()
                    main.post { latestVersion = latest }
                }
                autoBackup() // fire-and-forget, once per day; never affects the ping call
            }
        }.start()
    }

    fun country(): String {
        // Checks in order: a two-letter settings country, then the SIM country, then the locale
        // country, and upper-cases the result.
        val st = Store.state.settings.country.takeIf { it.length == 2 }
        if (st != null) return st
        val tm = runCatching { app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager }.getOrNull()
        return (runCatching { tm?.simCountryIso }.getOrNull()?.takeIf { it.length == 2 }
            ?: Locale.getDefault().country).uppercase()
    }

    // ---- Backup: snapshot -> gzip -> base64 ----
    private fun snapshot(): String {
        // Layout: v, os, state (the raw text of state.json), and farm (each .json file name
        // without its suffix mapped to its text).
        val root = JSONObject().put("v", 1).put("os", "android")
        File(app.filesDir, "state.json").let { if (it.exists()) root.put("state", it.readText()) }
        val farm = JSONObject()
        File(app.filesDir, "farm").listFiles()?.filter { it.name.endsWith(".json") }
            ?.forEach { farm.put(it.name.removeSuffix(".json"), it.readText()) }
        root.put("farm", farm)
        val baos = ByteArrayOutputStream()
        GZIPOutputStream(baos).use { it.write(root.toString().toByteArray()) }
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    fun backupNow(): Result<String> = runCatching {
        val body = JSONObject().put("data", snapshot())
        // Sends the existing code when there is one. The returned code and today's value are
        // saved, and autoBackup compares against lastBackup.
        backupCode?.let { body.put("code", it) }
        val code = post("/v1/backup", body).getString("code")
        prefs.edit().putString("code", code).putLong("lastBackup", Day.today()).apply()
        main.post { backupCode = code }
        code
    }

    private fun autoBackup() {
        // Runs only after a backup or restore has set a code. Its Result is ignored, so a failure
        // here is silent.
        if (backupCode != null && prefs.getLong("lastBackup", 0L) < Day.today()) backupNow()
    }

    fun restore(code: String): Result<Unit> = runCatching {
        // Normalizes the input. For example, "abcde-12345" becomes "ABCDE12345", which passes the
        // length check of 10.
        val cleaned = code.uppercase().filter { it.isLetterOrDigit() }
        require(cleaned.length == 10) { "bad code" }
        val resp = post("/v1/restore", JSONObject().put("code", cleaned))
        val zipped = Base64.decode(resp.getString("data"), Base64.NO_WRAP)
        val text = GZIPInputStream(zipped.inputStream()).use { it.readBytes().toString(Charsets.UTF_8) }
        val snap = JSONObject(text)
        // A snapshot with no os field is accepted as android.
        require(snap.optString("os", "android") == "android") { "other system" }
        val state = snap.getString("state")
        JSONObject(state) // throws if the state is not valid JSON
        File(app.filesDir, "state.json").writeText(state)
        val farmDir = File(app.filesDir, "farm").apply { mkdirs() }
        snap.optJSONObject("farm")?.let { farm ->
            farm.keys().forEach { id ->
                if (id.matches(Regex("[A-Za-z0-9-]{1,64}")))
                    File(farmDir, "$id.json").writeText(farm.getString(id))
            }
        }
        // Stored as "ABCDE-12345". Marking today as backed up keeps autoBackup from uploading
        // again right away.
        val formatted = "${cleaned.substring(0, 5)}-${cleaned.substring(5)}"
        prefs.edit().putString("code", formatted).putLong("lastBackup", Day.today()).apply()
        // Store and Farm are reloaded on the main thread, only after every file has been written.
        main.post { backupCode = formatted; Store.init(app); Farm.reload() }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val conn = URL(API + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000; conn.readTimeout = 15000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val text = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A non-2xx status throws here even though the error body was read. A missing stream
            // falls back to "{}".
            if (conn.responseCode !in 200..299) throw IllegalStateException("http ${conn.responseCode}")
            return JSONObject(text)
        } finally { conn.disconnect() }
    }
}
