package com.branevia.tahfiz.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.I18n
import java.io.File
import org.json.JSONObject

/** Remote config flags and announcements (notice.*) delivered as a signed config.json
 *  plus config.sig. The signature is verified before the config is stored and applied. */
object Remote {
    var version = 0
        private set
    var heroes: Boolean by mutableStateOf(true)
        private set
    var heroesDailyCap = 300
        private set
    var notice: Map<String, String> by mutableStateOf(emptyMap())
        private set

    var voiceSearch: Boolean by mutableStateOf(true)   // server-switchable
        private set
    var latestAndroid: Int by mutableStateOf(0)
        private set

    private fun applyConfig(txt: String): Result<Unit> = runCatching {
        val o = JSONObject(txt)
        version = o.optInt("version", 0)
        heroes = o.optBoolean("heroes", true)
        // For example, 2 becomes 10 and 9000 becomes 5000.
        heroesDailyCap = o.optInt("heroesDailyCap", 300).coerceIn(10, 5000)
        voiceSearch = o.optBoolean("voiceSearch", true)
        latestAndroid = o.optInt("latestAndroid", 0)
        notice = o.optJSONObject("notice")
            ?.let { n -> n.keys().asSequence().associate { it to n.getString(it).take(300) } }
            ?: emptyMap()
    }

    /** Apply last-known-good config synchronously for first-frame flags. */
    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "config.json")
        if (f.exists()) applyConfig(f.readText())
    }

    /** Network refresh with signature enforced; mutation hops to the main thread. */
    fun refresh(ctx: Context, serverVersion: Int) {
        // Before any config, version is 0; equal or older server versions skip the fetch.
        if (serverVersion <= version) return   // cached config is already current
        runCatching {
            val base = "https://api.memorize.example/v1"
            val json = I18n.get("$base/config/config.json")
            val sig = String(I18n.get("$base/config/config.sig"))
            // A failed check throws inside runCatching, so nothing is saved or applied and the
            // error is dropped.
            require(I18n.verify(json, sig))          // signature over the exact bytes
            File(ctx.filesDir, "config.json").writeBytes(json)
            // Saved first so the next init loads it; state changes happen on the main thread.
            Handler(Looper.getMainLooper()).post { applyConfig(String(json)) }
        }
    }

    /**
     * Language entry, then the "*" entry, then an empty string.
     */
    fun noticeFor(lang: String) = notice[lang] ?: notice["*"] ?: ""
}
