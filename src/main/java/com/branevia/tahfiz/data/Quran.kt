package com.branevia.tahfiz.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * The Quran text (Hafs, Uthmani with plain spellings), read once from assets/quran.json, which
 * tools/quran-data/build.mjs writes: {"surahs":[{"id","name","en","meccan","ayat":[{"n","juz","page","w":[[uthmani,simple],…]}]}]}.
 */
object Quran {
    /** Set last, once surahs holds all 114 surahs. */
    @Volatile var loaded = false
        private set

    /** 114 surahs, index = id - 1. */
    var surahs: List<Surah> = emptyList()
        private set

    fun surah(id: Int): Surah = surahs[id - 1]

    /** Children's journey: al-Fatiha, then from an-Nas back to an-Naba (all bundled with audio). */
    val kidsPath: List<Int> = listOf(1) + (114 downTo 78)

    /** Extra search names: common names and transliteration variants. */
    val aliases: Map<Int, List<String>> = mapOf(
        1 to listOf("Fatiha", "Fateha", "الحمد", "أم الكتاب"),
        2 to listOf("Baqara", "Bakara"),
        3 to listOf("Imran", "Al Imran"),
        9 to listOf("Tawba", "Tauba", "براءة"),
        17 to listOf("Isra", "بني إسرائيل"),
        18 to listOf("Kahf", "Kehf"),
        36 to listOf("Yasin", "Yaseen", "ياسين"),
        40 to listOf("المؤمن", "Mumin"),
        41 to listOf("حم السجدة"),
        55 to listOf("Rahman", "Rahmaan"),
        56 to listOf("Waqia", "Vakia"),
        67 to listOf("Mulk", "تبارك", "Tabarak"),
        76 to listOf("الدهر", "Dahr"),
        94 to listOf("الانشراح", "ألم نشرح", "Inshirah"),
        111 to listOf("تبت", "Lahab", "Tebbet"),
        112 to listOf("Ikhlas", "Ihlas", "التوحيد"),
        113 to listOf("Falaq", "Felak"),
        114 to listOf("Nas", "Naas"),
    )

    private val digits = "٠١٢٣٤٥٦٧٨٩"

    /** ASCII digits to Arabic-Indic digits: 255 gives "٢٥٥". */
    fun toArabicDigits(n: Int): String = n.toString().map { if (it in '0'..'9') digits[it - '0'] else it }.joinToString("")

    /**
     * Blocking and idempotent; callers run it off the main thread. It never throws: on a missing
     * or broken asset it logs and leaves loaded false.
     */
    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        try {
            val txt = ctx.assets.open("quran.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(txt).getJSONArray("surahs")
            surahs = List(arr.length()) { i ->
                val s = arr.getJSONObject(i)
                val id = s.getInt("id")
                val ay = s.getJSONArray("ayat")
                Surah(id, s.getString("name"), s.getString("en"), s.getBoolean("meccan"), List(ay.length()) { k ->
                    val a = ay.getJSONObject(k)
                    val n = a.getInt("n")
                    val w = a.getJSONArray("w")
                    // pos is 1-based, as in the word audio file names.
                    Ayah(id, n, a.getInt("juz"), a.getInt("page"), List(w.length()) { p ->
                        val x = w.getJSONArray(p)
                        Word(x.getString(0), x.getString(1), id, n, p + 1)
                    })
                })
            }
            loaded = true
        } catch (e: Exception) {
            Log.e("Quran", "load failed", e)
        }
    }
}
