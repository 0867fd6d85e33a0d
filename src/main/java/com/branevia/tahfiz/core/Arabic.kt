package com.branevia.tahfiz.core

/**
 * Arabic text in comparison form, and word similarity for matching what is heard.
 * Pure Kotlin: it runs inside Word's initialiser during Quran.load, off the main thread.
 */
object Arabic {
    // harakat and tanween, superscript alef, Quranic marks, tatweel
    private val marks = Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u0640]")
    private val notLetter = Regex("[^\\p{L}\\s]")
    private val spaces = Regex("\\s+")
    // لفظ الجلالة with an optional و/ف, then ب/ت before الله, or لله
    private val allah = Regex("^[وف]?(?:[بت]?الله|لله)$")

    /** Letters ASR often swaps; a swap inside a class costs half an edit. */
    private val confusable: Map<Char, Int> = mapOf(
        'س' to 1, 'ص' to 1, 'ث' to 1,
        'ز' to 2, 'ذ' to 2, 'ظ' to 2,
        'د' to 3, 'ض' to 3,
        'ت' to 4, 'ط' to 4,
        'ه' to 5, 'ة' to 5,
        'ا' to 6, 'أ' to 6, 'ء' to 6,
    )

    /** Marks stripped, alef/yeh/waw/ta-marbuta forms unified, only letters and single spaces kept. */
    fun normalize(s: String): String {
        val b = StringBuilder(s.length)
        for (c in marks.replace(s, "")) b.append(
            when (c) {
                'أ', 'إ', 'آ', 'ٱ' -> 'ا'
                'ى', 'ئ' -> 'ي'
                'ة' -> 'ه'
                'ؤ' -> 'و'
                else -> c
            }
        )
        return notLetter.replace(b, "").replace(spaces, " ").trim()
    }

    /** Whitespace-separated words in normalized form; words left empty are dropped. */
    fun words(s: String): List<String> = s.split(spaces).map { normalize(it) }.filter { it.isNotEmpty() }

    /** 1 - edit distance / longer length, in 0..1; identical words give 1. */
    fun similarity(a: String, b: String): Double {
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        var prev = DoubleArray(b.length + 1) { it.toDouble() }
        var cur = DoubleArray(b.length + 1)
        for (i in 1..a.length) {
            cur[0] = i.toDouble()
            for (j in 1..b.length) {
                val x = a[i - 1]; val y = b[j - 1]
                val sub = if (x == y) 0.0 else if (confusable[x] != null && confusable[x] == confusable[y]) 0.5 else 1.0
                cur[j] = minOf(prev[j - 1] + sub, prev[j] + 1, cur[j - 1] + 1)
            }
            val t = prev; prev = cur; cur = t
        }
        return (1 - prev[b.length] / maxOf(a.length, b.length)).coerceIn(0.0, 1.0)
    }

    /**
     * Similarity where a pause on [expected] is allowed: the better of the plain form and its pause
     * forms (final ه/ت read as ه or its soft ه unheard, tanween fath on ى or ء read as ا).
     */
    fun similarityWaqf(heard: String, expected: String): Double {
        val base = expected.dropLast(1)
        val forms = when (expected.lastOrNull()) {
            'ه', 'ت' -> if (base.length >= 2) listOf(base + "ه", base) else listOf(base + "ه")
            'ي' -> listOf(base + "ا")
            'ء' -> listOf(expected + "ا")
            else -> emptyList()
        }
        return forms.fold(similarity(heard, expected)) { m, f -> maxOf(m, similarity(heard, f)) }
    }

    /** True for the Name of Allah, alone or with a prefix: الله، لله، والله، بالله، تالله، فالله، ولله، فلله. */
    fun isAllah(w: String): Boolean = allah.matches(normalize(w).replace(" ", ""))
}
