package com.branevia.tahfiz.core

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Multilingual UI: bundled and signed remote language packs.
 */
object I18n {
    const val AR = "ar"
    const val TR = "tr"
    private const val API = "https://api.langpacks.example/v1/lang"
    private const val PUBLIC_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvnfkrAFidZKjlaMwKWyTeVxI356ZBxEPQNLn1/88upgETSHqwkPCm/JJHKFJgqNEk+yWnkb/9P+d5yKgSSN06vXhhkCtqn/yVGyAPckYeqmYxo7rPvMjf3YIQc8zj+Ai5z8CFviDSRM8uc0DGiaHkfr8exmTa8mno1QqrD5c/gPRTeBOtj7dc2gLZFamOKvRyi1gqweFoVTu8OQi4P2EWrQM6SRAo87NfEiBrB/D5jvuY+GcdDl9omolSvkPgxKsOkfZpt0V+bESa8wZUl5Ly8hiWXNqJp05UO+OG+Lmug8aWju9zxgrh9IcfFfn616d1Rqs3TPxtEzvNWfa4g2Yqnbab6IM6L53ywu/cQhw29a2EtjOeLRZLFtrOU1+IzAWs0zr/wHwhEDEtsu+I8Z5MxZc1/+DCwc0QG4WkpVOcEfYWlErmQJ/za7AKHLGtPMrH4UhDxHWYIGmzFroPO9D7iWuwYPO0hsNGSF+QVR/Y7aouDc7kqo35haRXGfYqHH7AgMBAAE="

    data class Pack(val lang: String, val name: String, val rtl: Boolean, val latinDigits: Boolean, val v: Int, val strings: Map<String, String>, val surahs: List<String> = emptyList())

    var lang = AR
        private set
    var rtl = true
        private set
    /** Whether the current pack uses Latin digits. */
    var latinDigits = false
        private set
    /**
     * True for any left-to-right pack.
     */
    val isLtr get() = !rtl
    private var map: Map<String, String> = emptyMap()
    private var surahs: List<String> = emptyList()
    private lateinit var dir: File
    /** Translated surah name by surah number; null for Arabic or when the pack has none. */
    fun surahName(id: Int): String? = if (lang == AR) null else surahs.getOrNull(id - 1)?.takeIf { it.isNotBlank() }

    fun init(ctx: Context) {
        // Must run before load, download or installedOrBundled, which use the lateinit dir.
        dir = File(ctx.filesDir, "i18n").apply { mkdirs() }
        val saved = ctx.getSharedPreferences("i18n", 0).getString("lang", null)
        val device = Locale.getDefault().language          // tr, en, es, fr, …
        val pick = saved ?: when {
            device == AR -> AR
            device == TR -> TR
            else -> device.takeIf { installedOrBundled(ctx, it) } ?: AR  // device locale default if we have its pack
        }
        if (pick != AR) load(ctx, pick)?.let { p ->   // no pack: stay Arabic
            lang = p.lang; rtl = p.rtl; latinDigits = p.latinDigits; map = p.strings; surahs = p.surahs
        }
    }

    /** True when the pack is downloaded or bundled in the assets. */
    private fun installedOrBundled(ctx: Context, l: String): Boolean =
        File(dir, "$l.json").exists() || runCatching { ctx.assets.open("i18n/$l.json").close() }.isSuccess

    private fun load(ctx: Context, l: String): Pack? {
        val disk = runCatching { parse(File(dir, "$l.json").readText()) }.getOrNull()
        val asset = runCatching { parse(ctx.assets.open("i18n/$l.json").bufferedReader().use { it.readText() }) }.getOrNull()
        // The higher v wins between the downloaded and bundled copy, so an app update with a newer
        // bundled pack overrides an older download; unreadable copies are skipped, and null means
        // neither parsed.
        return listOfNotNull(disk, asset).maxByOrNull { it.v }
    }

    private fun parse(txt: String): Pack {
        val o = JSONObject(txt)
        val s = o.getJSONObject("strings"); val m = mutableMapOf<String, String>()
        s.keys().forEach { k -> m[k] = s.getString(k) }
        val ja = o.optJSONArray("surahs")
        val sur = if (ja != null) List(ja.length()) { ja.getString(it) } else emptyList()
        // Missing fields default to ltr, Latin digits and v 1.
        return Pack(o.getString("lang"), o.optString("name"), o.optString("dir", "ltr") == "rtl",
            o.optString("digits", "latin") == "latin", o.optInt("v", 1), m, sur)
    }

    fun choose(ctx: Context, l: String) {
        // This only stores the choice; init applies it on the next launch.
        ctx.getSharedPreferences("i18n", 0).edit().putString("lang", l).commit()  // synchronous write
    }

    /**
     * Keys are the Arabic source strings, so Arabic returns them unchanged and a missing
     * translation falls back to Arabic.
     */
    fun t(s: String): String = if (lang == AR) s else (map[s] ?: s)

    // ---------- network ----------
    data class Available(val lang: String, val name: String, val v: Int, val installed: Boolean)

    fun verify(data: ByteArray, sigB64: String): Boolean = runCatching {
        val pub = java.security.KeyFactory.getInstance("RSA").generatePublic(java.security.spec.X509EncodedKeySpec(android.util.Base64.decode(PUBLIC_KEY, android.util.Base64.DEFAULT)))
        java.security.Signature.getInstance("SHA256withRSA").run { initVerify(pub); update(data); verify(android.util.Base64.decode(sigB64.trim(), android.util.Base64.DEFAULT)) }
    }.getOrDefault(false)

    fun get(url: String): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 20000 }
        return try { if (c.responseCode != 200) error("http ${c.responseCode}"); c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }

    /** Index stale/offline → only ar and tr, shown installed. */
    fun available(ctx: Context): List<Available> {
        val local = listOf(
            Available(AR, "العربية", 1, true),
            Available(TR, "Türkçe", load(ctx, TR)?.v ?: 1, true)
        )
        val remote = runCatching {
            // Any network, signature or JSON failure leaves the remote list empty.
            val data = get("$API/index.json"); require(verify(data, String(get("$API/index.sig"))))
            val a = JSONObject(String(data)).getJSONArray("langs")
            List(a.length()) { i -> val o = a.getJSONObject(i); val l = o.getString("lang"); Available(l, o.getString("name"), o.optInt("v", 1), installedOrBundled(ctx, l)) }
        }.getOrDefault(emptyList())
        // Local ar and tr entries take precedence over remote entries with the same lang, but carry
        // a newer remote version, so refreshCurrent sees the update.
        return (local.map { l -> remote.find { it.lang == l.lang && it.v > l.v }?.let { l.copy(v = it.v) } ?: l } +
            remote.filter { r -> local.none { it.lang == r.lang } })
    }

    /** Install/update one pack; verified JSON only. Returns true once the pack has been written. */
    fun download(l: String): Boolean = runCatching {
        // Only letters and one hyphen, e.g. "tr" or "pt-BR", so the code cannot add path
        // separators to the file name or URL.
        require(l.matches(Regex("[a-z]{2,3}(-[A-Za-z]{2,4})?"))) // path guard
        val data = get("$API/$l.json"); require(verify(data, String(get("$API/$l.sig"))))
        // A validly signed pack for a different language is rejected.
        require(parse(String(data)).lang == l)               // pack id must match the requested one
        // Writing to a temp file and renaming keeps a half-written download from ever sitting at
        // $l.json.
        val tmp = File(dir, "$l.tmp").apply { writeBytes(data) }
        tmp.renameTo(File(dir, "$l.json"))
        true
    }.getOrDefault(false)

    /** Current language silently refreshes when index.v > installed.v. */
    fun refreshCurrent(ctx: Context) {
        if (lang == AR) return
        Thread {
            runCatching {
                val a = available(ctx).firstOrNull { it.lang == lang } ?: return@Thread
                // With no readable pack the version counts as 0, so any listed version triggers a
                // download.
                if (a.v > (load(ctx, lang)?.v ?: 0)) download(lang) // takes effect next launch
            }
        }.start()
    }
}
