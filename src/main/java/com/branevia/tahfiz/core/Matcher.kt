package com.branevia.tahfiz.core

/**
 * يطابق ما يقوله الطالب مع الكلمات المتوقعة، ويحدّد موضعه فيها ويلتقط الأخطاء.
 *
 * طريقته: محاذاة تسلسلية (dynamic programming) تسمح باستبدال كلمة أو زيادتها أو سقوطها
 * لمعالجة أخطاء النطق، ثم استخراج النتائج بالنسبة لموضع الجلسة فقط.
 */
class Matcher(
    private val expected: List<String>,    // كل الكلمات المتوقعة بترتيبها
    var strictness: Strictness = Strictness.NORMAL,
    private val pausable: List<Boolean> = emptyList() // هل يجوز الوقف عند كل كلمة من expected
) {

    private val ISTIADHA = Arabic.words("أعوذ بالله من الشيطان الرجيم")
    private val BASMALA = Arabic.words("بسم الله الرحمن الرحيم")

    /** هل تبدأ القائمة المسموعة بما يشبه الصيغة op (مع التسامح في كلمة واحدة)؟ */
    private fun startsLike(h: List<String>, op: List<String>): Boolean {
        // Counts matches only over the overlap, so a heard list one word shorter than op can still
        // pass; three matching words against the four-word BASMALA give ok = 3 >= 4 - 1.
        if (h.isEmpty()) return false
        var ok = 0
        for (i in 0 until minOf(h.size, op.size))
            if (Arabic.similarity(h[i], op[i]) >= 0.7) ok++
        return ok >= op.size - 1
    }

    /**
     * يطابق قطعة ما سمعه المستمع مع الكلمات المتوقعة.
     * يقرأ من جهة الموضع `cursor` ويسمح بتقدم عدة كلمات.
     * يتعرف أيضاً على الاستعاذة/البسملة فى بداية التكرار ويتجاوزهما (لا تحسب أخطاء).
     */
    fun match(heardText: String, cursor: Int, cutMidSpeech: Boolean = false): SegmentResult {
        val rawWords = Arabic.words(heardText)

        var heard = rawWords
        var skipped = 0

        // تخطي لفظ الاستعاذة/البسملة فقط إن بدأت عند الطالب ولم تكن مكتوبة عليه هنا
        for (pass in 0 until 2) {
            for (prefix in listOf(ISTIADHA, BASMALA)) {
                // The size - 1 floor matches the one-word tolerance of startsLike. The second pass
                // removes a formula that follows the other in reverse order (BASMALA then
                // ISTIADHA), or a repeated one. The formula also counts as written here when the
                // cursor is inside it (a live hearing took its first words and heard repeats them).
                if (heard.size >= prefix.size - 1 && startsLike(heard, prefix) &&
                    (maxOf(0, cursor - prefix.size + 1)..cursor).none { startsLike(expected.drop(it), prefix) }) {
                    // Heard may be one word short of the formula, so only the words actually
                    // present are dropped and counted in skipped.
                    val n = minOf(heard.size, prefix.size)
                    heard = heard.drop(n)
                    skipped += n
                }
            }
        }

        // وضع مواصلة الجلسة: استبعد الكلمة الأخيرة إذ قد تكون مقطوعة.
        if (cutMidSpeech && heard.size > 1) heard = heard.dropLast(1)

        val thr = strictness.threshold
        // نافذة حية: الكلمات المتوقعة حول الموضع بقدر المسموع فقط.
        val preBefore = 6
        val winEnd = minOf(expected.size, cursor + heard.size + 8)
        // The inner minOf keeps winStart at or below winEnd when cursor is past the end, so
        // subList never gets an inverted range.
        val winStart = maxOf(0, minOf(expected.size, cursor - preBefore))
        val live = expected.subList(winStart, winEnd)

        // تقسيم الكلمات الملتصقة: كلمة مسموعة طويلة لا تشبه أي كلمة حية قد تكون كلمتين
        // متصلتين؛ إن أشبه كل جزء منها كلمة حية قُسِمت إليهما.
        val merged = java.util.ArrayList<String>()
        var di = 0
        while (di < heard.size) {
            val hi = heard[di]
            var joined = false
            // Length 5 or more lets every cut leave at least two letters on each side; a
            // five-letter word is tried at cuts 2 and 3.
            if (hi.length >= 5 && bestSim(live, hi) < thr) {
                for (cut in 2..(hi.length - 2)) {
                    if (joined) break
                    val l = hi.substring(0, cut); val r = hi.substring(cut)
                    // Both halves need at least 0.75 even under a looser strictness, so lenient
                    // thresholds do not split ordinary misheard words.
                    if (bestSim(live, l) >= maxOf(thr, 0.75) && bestSim(live, r) >= maxOf(thr, 0.75)) {
                        merged.add(l); merged.add(r); joined = true
                    }
                }
            }
            if (!joined) merged.add(hi)
            di++
        }
        heard = merged
        // Nothing to align or nothing left to read: the cursor is returned unchanged with no
        // verdict, keeping only the skipped count.
        if (heard.isEmpty() || cursor >= expected.size)
            return SegmentResult(emptyList(), emptyList(), null, null, null, cursor, 0, skipped)

        // موضع cursor داخل النافذة (حتى 6 كلمات قبله)
        val pre = minOf(cursor, preBefore)
        // نافذة الكلمات المتوقعة حول الموضع
        val eLo = cursor - pre
        // The alignment window reaches 6 words past the heard length, while the split window used
        // 8.
        val eHi = minOf(expected.size, cursor + heard.size + 6)
        val window = expected.subList(eLo, eHi)

        val H = heard.size
        val E = window.size
        val sim = Array(H) { DoubleArray(E) }
        for (h in 0 until H) for (e in 0 until E) {
            val ei = eLo + e
            // عند كلمة يجوز الوقف عليها يُستعمل تشابه الوقف، وإلا التشابه العادي.
            var s = if (ei in pausable.indices && pausable[ei])
                Arabic.similarityWaqf(heard[h], window[e]) else Arabic.similarity(heard[h], window[e])
            // آخر كلمة مسموعة قد تكون مقطوعة: تُقبل إن كانت بداية الكلمة المتوقعة بنصف طولها على الأقل.
            if (h == H - 1 && heard[h].length >= 2 && window[e].startsWith(heard[h]) &&
                heard[h].length * 2 >= window[e].length) s = maxOf(s, thr)
            sim[h][e] = s
        }
        val GAP_H = 0.6   // معاقبة كلمة مسموعة زائدة خارج التطابق

        // --- محاذاة بـ DP: dp[h][e] = أقل كلفة لمطابقة h كلمة مسموعة و e متوقعة ---
        // الاستبدال يُكلَّف بحسب التشابه، والمسموع الزائد بـ GAP_H، وتخطي كلمة متوقعة
        // بكلفة كاملة إلا قبل الموضع (مجاناً) وعند لفظ الجلالة (كلفة صغيرة).
        val INF = 1e9
        val dp = Array(H + 1) { DoubleArray(E + 1) { INF } }
        val BT = 1; val BT_H = 2; val BT_E = 3   // 1=مطابقة/استبدال ، 2=مسموع زائد ، 3=تخطي مصحف
        val bt = Array(H + 1) { IntArray(E + 1) }
        // Starting anywhere up to the cursor is free, so the path can absorb repeated context.
        // Each expected word skipped past the cursor costs 1.
        for (e in 0..E) { dp[0][e] = if (e <= pre) 0.0 else (e - pre).toDouble() }   // البدء مجاني حتى الموضع
        for (h in 1..H) {
            dp[h][0] = h * GAP_H; bt[h][0] = BT_H
            for (e in 1..E) {
                // A mismatch costs between 0.7 and 1.0; for example, similarity 0.5 gives 0.85.
                // That is always below an extra word plus a skipped word (1.6), so substitution
                // beats that pair.
                val diag = dp[h - 1][e - 1] + (if (sim[h - 1][e - 1] >= thr) 0.0 else 1.0 - sim[h - 1][e - 1] * 0.3)
                val up = dp[h - 1][e] + GAP_H
                // تخطي كلمة متوقعة: مجاني قبل الموضع، رخيص للفظ الجلالة، وإلا كلفة كاملة.
                val skip = if (e <= pre) 0.0 else if (Arabic.isAllah(window[e - 1])) 0.15 else 1.0
                val left = dp[h][e - 1] + skip
                // Strict comparisons break ties toward the diagonal, then extra heard, then skip.
                var b = BT; var best = diag
                if (up < best) { best = up; b = BT_H }
                if (left < best) { best = left; b = BT_E }
                dp[h][e] = best; bt[h][e] = b
            }
        }

        // أفضل نهاية: درجة أقل (استكمل التطابق)؛ وعند التعادل الأبعد تقدماً.
        var bestE = 0
        // Among equal costs the largest e wins, so the cursor advances as far as the evidence
        // allows.
        for (e in 0..E) if (dp[H][e] < dp[H][bestE] || (dp[H][e] == dp[H][bestE] && e > bestE)) bestE = e

        class Op(val t: Int, val hi: Int, val ej: Int)

        // استرجاع المسار: قائمة عمليات إلى الأمام [نوع | مسموع | كلمة متوقعة]
        val ops = java.util.ArrayList<Op>()
        var i = H; var j = bestE
        while (i > 0 || j > 0) {
            // Once either row or column hits zero the rest is forced: remaining expected words are
            // skips, remaining heard words are extras.
            if (i == 0) { ops.add(Op(BT_E, -1, j - 1)); j--; continue }
            if (j == 0) { ops.add(Op(BT_H, i - 1, -1)); i--; continue }
            when (bt[i][j]) {
                BT -> { ops.add(Op(BT, i - 1, j - 1)); i--; j-- }
                BT_H -> { ops.add(Op(BT_H, i - 1, -1)); i-- }
                else -> { ops.add(Op(BT_E, -1, j - 1)); j-- }
            }
        }
        ops.reverse()

        // الكلمات المسموعة الزائدة المتتالية في آخر المحاذاة
        val trailHeard = ops.takeLastWhile { it.t == BT_H }

        // اجمع المقابلات الصواب
        val correct = ArrayList<Int>()
        val correctHeard = ArrayList<Int>()
        var newCursor = cursor

        // نتيجة المطابقة؛ التأخر هو عدد الكلمات المسموعة بعد heardIdx
        fun res(at: Int?, verdict: WordVerdict?, said: String?, heardIdx: Int) =
            SegmentResult(correct, correctHeard, at, verdict, said, newCursor,
                if (heardIdx >= 0) H - 1 - heardIdx else 0, skipped)

        var lastHeard = -1
        for (oi in ops.indices) {
            val op = ops[oi]
            if (op.hi >= 0) lastHeard = op.hi
            val wIdx = if (op.ej >= 0) eLo + op.ej else -1
            // Alignment into the pre-cursor context neither scores nor faults.
            if (wIdx in 0 until cursor) continue   // كلمة سبق تأكيدها
            if (op.t == BT) {
                if (sim[op.hi][op.ej] >= thr) {
                    // تُعدّ فقط الكلمة التالية مباشرة للموضع الحالي
                    if (wIdx == newCursor) { correct.add(wIdx); correctHeard.add(op.hi); newCursor++ }
                } else {
                    return res(newCursor, WordVerdict.WRONG, heard[op.hi], op.hi)
                }
            } else if (op.t == BT_E && wIdx >= newCursor) {
                // لفظ الجلالة المتروك: إن جاورته كلمة مسموعة زائدة فهي نطق خاطئ له؛
                // وإن تلته مطابقة صحيحة للكلمة التالية عُدّ مدغماً صحيحاً؛ وإلا فهو سقوط.
                val extraHeard = listOfNotNull(ops.getOrNull(oi - 1), ops.getOrNull(oi + 1))
                    .firstOrNull { it.t == BT_H }
                // A skipped Allah next to an extra heard word is judged a mispronunciation of it,
                // reporting that heard word.
                if (wIdx == newCursor && Arabic.isAllah(expected[wIdx]) && extraHeard != null) {
                    return res(newCursor, WordVerdict.WRONG, heard[extraHeard.hi], extraHeard.hi)
                }
                val afterAllah = ops.getOrNull(oi + 1)
                if (wIdx != newCursor || !Arabic.isAllah(expected[wIdx]) || afterAllah == null ||
                    afterAllah.t != BT || afterAllah.ej != op.ej + 1 ||
                    !(sim[afterAllah.hi][afterAllah.ej] >= thr)) {
                    return res(newCursor, WordVerdict.MISSING, null, lastHeard)
                }
                // No heard word may precede this op, so -1 is clamped to 0.
                correct.add(wIdx); correctHeard.add(maxOf(0, lastHeard)); newCursor++
            }
        }
        if (correct.isEmpty() && heard.isNotEmpty()) {
            // لا مطابقة جديدة: إن لم يكن المسموع تكراراً لكلمات مؤكدة سابقاً فهو خطأ بكامله.
            val nothingRepeated = ops.none { it.t == BT && eLo + it.ej < cursor && sim[it.hi][it.ej] >= thr }
            if (nothingRepeated) {
                val wordsAll = heard.joinToString(" ")
                return res(newCursor, WordVerdict.WRONG, wordsAll, 0)
            }
        }

        // مسموع زائد في الآخر بعد تطابق صحيح يُعدّ خطأ
        val isTrailing = trailHeard.isNotEmpty() && newCursor < expected.size && correct.isNotEmpty()
        if (isTrailing) {
            // Extra words after a correct run are only reported while expected words remain.
            return res(newCursor, WordVerdict.WRONG, trailHeard.joinToString(" ") { heard[it.hi] }, trailHeard.first().hi)
        }

        return res(null, null, null, -1)
    }

    private fun bestSim(window: List<String>, heard: String): Double {
        // أعلى تشابه بين الكلمة وكلمات النافذة (صفر إن كانت النافذة فارغة).
        return window.maxOfOrNull { Arabic.similarity(heard, it) } ?: 0.0
    }
}
