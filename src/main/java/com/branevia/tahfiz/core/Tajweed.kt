/*
 * Turns per-word rule codes from a bundled JSON asset into coloured Compose text for words of the
 * text. load fills a surah/ayah/word table once, and code looks up one word's code string in it.
 * annotate flattens that string's {X|text} tokens into a rule letter per character, checks the
 * result against the rendered word, and emits one styled run per rule. allahRule adds a
 * situational 'T' or 'R' for lam-of-Allah words, using the word's own prefix vowel or the previous
 * word's last vowel. Until load has run, code returns null, so annotate parses u itself and only
 * the lam-of-Allah override can colour anything.
 */
package com.branevia.tahfiz.core

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import org.json.JSONArray

/**
 * Tajweed engine: loads the per-word rule codes and renders the Uthmani text
 * with colouring for each rule.
 */
object Tajweed {

    /**
     * Keys are the letters that appear right after '{' in code tokens, plus 'T' and 'R' from
     * allahRule; annotate reads only color, and a letter absent here falls back to the base
     * colour.
     */
    val rules: Map<Char, Rule> = mapOf(
        'h' to Rule(tr("\u0647\u0645\u0632\u0629 \u0627\u0644\u0648\u0635\u0644"), Color(0xFF9AA0A6), tr("\u062a\u064f\u0643\u062a\u0628 \u0648\u0644\u0627 \u062a\u064f\u0646\u0637\u0642 \u0639\u0646\u062f\u0645\u0627 \u0646\u0635\u0644 \u0627\u0644\u0643\u0644\u0627\u0645 \u0628\u0645\u0627 \u0642\u0628\u0644\u0647.")),
        'l' to Rule(tr("\u0627\u0644\u0644\u0627\u0645 \u0627\u0644\u0634\u0645\u0633\u064a\u0629"), Color(0xFF9AA0A6), tr("\u062a\u064f\u0643\u062a\u0628 \u0648\u0644\u0627 \u062a\u064f\u0646\u0637\u0642\u060c \u0648\u064a\u064f\u0634\u062f\u064e\u0651\u062f \u0627\u0644\u062d\u0631\u0641 \u0627\u0644\u0630\u064a \u0628\u0639\u062f\u0647\u0627.")),
        'x' to Rule(tr("\u062d\u0631\u0641 \u0644\u0627 \u064a\u064f\u0646\u0637\u0642"), Color(0xFF9AA0A6), tr("\u062d\u0631\u0641 \u0645\u0643\u062a\u0648\u0628 \u0644\u0627 \u064a\u064f\u0642\u0631\u0623.")),
        'm' to Rule(tr("\u0645\u062f\u0651 \u0637\u0628\u064a\u0639\u064a"), Color(0xFFD98E04), tr("\u064a\u064f\u0645\u062f\u0651 \u0627\u0644\u0635\u0648\u062a \u0628\u0645\u0642\u062f\u0627\u0631 \u062d\u0631\u0643\u062a\u064a\u0646.")),
        'p' to Rule(tr("\u0645\u062f\u0651 \u062c\u0627\u0626\u0632"), Color(0xFFE0791F), tr("\u064a\u062c\u0648\u0632 \u0645\u062f\u0651\u0647 \u062d\u0631\u0643\u062a\u064a\u0646 \u0623\u0648 \u0623\u0631\u0628\u0639\u0627\u064b \u0623\u0648 \u0633\u062a\u0627\u064b (\u0645\u0646\u0641\u0635\u0644 \u0623\u0648 \u0639\u0627\u0631\u0636 \u0644\u0644\u0633\u0643\u0648\u0646).")),
        'o' to Rule(tr("\u0645\u062f\u0651 \u0648\u0627\u062c\u0628 \u0645\u062a\u0635\u0644"), Color(0xFFC62828), tr("\u062d\u0631\u0641 \u0627\u0644\u0645\u062f\u0651 \u0648\u0628\u0639\u062f\u0647 \u0647\u0645\u0632\u0629 \u0641\u064a \u0646\u0641\u0633 \u0627\u0644\u0643\u0644\u0645\u0629: \u064a\u064f\u0645\u062f\u0651 \u0623\u0631\u0628\u0639 \u0623\u0648 \u062e\u0645\u0633 \u062d\u0631\u0643\u0627\u062a.")),
        'n' to Rule(tr("\u0645\u062f\u0651 \u0644\u0627\u0632\u0645"), Color(0xFF8E1B1B), tr("\u064a\u064f\u0645\u062f\u0651 \u0633\u062a \u062d\u0631\u0643\u0627\u062a \u062f\u0627\u0626\u0645\u0627\u064b.")),
        'q' to Rule(tr("\u0642\u0644\u0642\u0644\u0629"), Color(0xFF1565C0), tr("\u062d\u0631\u0648\u0641 (\u0642\u0637\u0628 \u062c\u062f) \u0627\u0644\u0633\u0627\u0643\u0646\u0629: \u064a\u0647\u062a\u0632\u0651 \u0627\u0644\u0635\u0648\u062a \u0639\u0646\u062f \u0627\u0644\u0646\u0637\u0642 \u0628\u0647\u0627.")),
        'G' to Rule(tr("\u063a\u0646\u0651\u0629"), Color(0xFF2E7D32), tr("\u0627\u0644\u0646\u0648\u0646 \u0648\u0627\u0644\u0645\u064a\u0645 \u0627\u0644\u0645\u0634\u062f\u0651\u062f\u062a\u0627\u0646: \u0635\u0648\u062a \u0645\u0646 \u0627\u0644\u0623\u0646\u0641 \u0628\u0645\u0642\u062f\u0627\u0631 \u062d\u0631\u0643\u062a\u064a\u0646.")),
        'g' to Rule(tr("\u0625\u062f\u063a\u0627\u0645 \u0628\u063a\u0646\u0651\u0629"), Color(0xFF2E7D32), tr("\u0627\u0644\u0646\u0648\u0646 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0623\u0648 \u0627\u0644\u062a\u0646\u0648\u064a\u0646 \u0642\u0628\u0644 (\u064a \u0646 \u0645 \u0648): \u062a\u064f\u062f\u063a\u0645 \u0645\u0639 \u063a\u0646\u0651\u0629.")),
        'w' to Rule(tr("\u0625\u062f\u063a\u0627\u0645 \u0628\u0644\u0627 \u063a\u0646\u0651\u0629"), Color(0xFF7CB342), tr("\u0627\u0644\u0646\u0648\u0646 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0623\u0648 \u0627\u0644\u062a\u0646\u0648\u064a\u0646 \u0642\u0628\u0644 (\u0644 \u0631): \u062a\u064f\u062f\u063a\u0645 \u0628\u0644\u0627 \u063a\u0646\u0651\u0629.")),
        'i' to Rule(tr("\u0625\u062e\u0641\u0627\u0621"), Color(0xFFAD1457), tr("\u0627\u0644\u0646\u0648\u0646 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0623\u0648 \u0627\u0644\u062a\u0646\u0648\u064a\u0646 \u0642\u0628\u0644 \u062d\u0631\u0648\u0641 \u0627\u0644\u0625\u062e\u0641\u0627\u0621: \u062a\u064f\u062e\u0641\u0649 \u0645\u0639 \u063a\u0646\u0651\u0629 \u062d\u0631\u0643\u062a\u064a\u0646.")),
        'f' to Rule(tr("\u0625\u062e\u0641\u0627\u0621 \u0634\u0641\u0648\u064a"), Color(0xFFAD1457), tr("\u0627\u0644\u0645\u064a\u0645 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0642\u0628\u0644 \u0627\u0644\u0628\u0627\u0621: \u062a\u064f\u062e\u0641\u0649 \u0645\u0639 \u063a\u0646\u0651\u0629.")),
        'b' to Rule(tr("\u0625\u0642\u0644\u0627\u0628"), Color(0xFF00897B), tr("\u0627\u0644\u0646\u0648\u0646 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0623\u0648 \u0627\u0644\u062a\u0646\u0648\u064a\u0646 \u0642\u0628\u0644 \u0627\u0644\u0628\u0627\u0621: \u062a\u064f\u0642\u0644\u0628 \u0645\u064a\u0645\u0627\u064b \u0645\u0639 \u063a\u0646\u0651\u0629.")),
        's' to Rule(tr("\u0625\u062f\u063a\u0627\u0645 \u0634\u0641\u0648\u064a"), Color(0xFF2E7D32), tr("\u0627\u0644\u0645\u064a\u0645 \u0627\u0644\u0633\u0627\u0643\u0646\u0629 \u0642\u0628\u0644 \u0627\u0644\u0645\u064a\u0645: \u062a\u064f\u062f\u063a\u0645 \u0645\u0639 \u063a\u0646\u0651\u0629.")),
        'j' to Rule(tr("\u0625\u062f\u063a\u0627\u0645 \u0645\u062a\u062c\u0627\u0646\u0633\u064a\u0646"), Color(0xFF558B2F), tr("\u062d\u0631\u0641\u0627\u0646 \u0645\u0646 \u0646\u0641\u0633 \u0627\u0644\u0645\u062e\u0631\u062c: \u064a\u064f\u062f\u063a\u0645 \u0627\u0644\u0623\u0648\u0644 \u0641\u064a \u0627\u0644\u062b\u0627\u0646\u064a.")),
        'k' to Rule(tr("\u0625\u062f\u063a\u0627\u0645 \u0645\u062a\u0642\u0627\u0631\u0628\u064a\u0646"), Color(0xFF558B2F), tr("\u062d\u0631\u0641\u0627\u0646 \u0645\u062a\u0642\u0627\u0631\u0628\u0627\u0646 \u0641\u064a \u0627\u0644\u0645\u062e\u0631\u062c: \u064a\u064f\u062f\u063a\u0645 \u0627\u0644\u0623\u0648\u0644 \u0641\u064a \u0627\u0644\u062b\u0627\u0646\u064a.")),
        'T' to Rule(tr("\u062a\u0641\u062e\u064a\u0645 \u0644\u0627\u0645 \u0644\u0641\u0638 \u0627\u0644\u062c\u0644\u0627\u0644\u0629"), Color(0xFF0D47A1), tr("\u0628\u0639\u062f \u0641\u062a\u062d \u0623\u0648 \u0636\u0645 \u062a\u064f\u0641\u062e\u064e\u0651\u0645 \u0627\u0644\u0644\u0627\u0645 \u0641\u064a \u00ab\u0627\u0644\u0644\u0647\u00bb: \u0646\u0637\u0642 \u0645\u0645\u062a\u0644\u0626.")),
        'R' to Rule(tr("\u062a\u0631\u0642\u064a\u0642 \u0644\u0627\u0645 \u0644\u0641\u0638 \u0627\u0644\u062c\u0644\u0627\u0644\u0629"), Color(0xFF29B6F6), tr("\u0628\u0639\u062f \u0643\u0633\u0631 \u062a\u064f\u0631\u0642\u064e\u0651\u0642 \u0627\u0644\u0644\u0627\u0645 \u0641\u064a \u00ab\u0627\u0644\u0644\u0647\u00bb: \u0646\u0637\u0642 \u062e\u0641\u064a\u0641.")),
    )

    // surah -> ayah -> word code
    private var codes: List<List<List<String>>> = listOf()
    /**
     * An asset whose top-level array is empty leaves this false, so every later load call reads
     * and parses the file again.
     */
    val loaded get() = codes.isNotEmpty()

    /**
     * The lock stops two threads from parsing at once, and the loaded check inside it makes calls
     * after a successful load return immediately.
     */
    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        // A missing asset, malformed JSON or a non-string leaf throws from open, JSONArray,
        // getJSONArray or getString.
        val txt = ctx.assets.open("tajweed.json").bufferedReader().use { it.readText() }
        val j = JSONArray(txt)
        // The full nested list is built before the assignment, so an exception part-way leaves
        // codes as it was rather than half filled.
        codes = List(j.length()) { s ->
            val sur = j.getJSONArray(s)
            List(sur.length()) { a ->
                val ay = sur.getJSONArray(a)
                List(ay.length()) { w -> ay.getString(w) }
            }
        }
    }

    /** Code for a word, or null when missing. */
    fun code(surah: Int, ayah: Int, word: Int): String? =
        codes.getOrNull(surah - 1)?.getOrNull(ayah - 1)?.getOrNull(word)

    // Lam of Allah: lam, optional vowel, shaddah, vowels, then ه
    private val lamOfAllah = Regex("\u0644[\u064e\u0650\u064f]?\u0651[\u064e\u0670\u064f\u0650]*\u0647")
    /**
     * Removes marks in the listed ranges, U+0640, U+200C, whitespace and one extra symbol, so
     * allahBare tests base letters only.
     */
    private val bareStrip = Regex("[\\u064B-\\u0655\\u0670\\u06D6-\\u06ED\\u0640\\u200C\\s۞]")
    // Bare word: prefix letters followed by لله, optionally م
    private val allahBare = Regex("^(?:[وفتبلأءآ]|ٱ|ا)*للهم?$")

    /**
     * Walks u from the end and returns the class of the first listed mark it meets: 'a' or 'u' for
     * single code points, 'i' for either listed group.
     */
    private fun lastVowel(u: String): Char {
        // Characters in U+06D6..U+06ED, U+200C and spaces are removed before the scan and can
        // never decide the result.
        val s = u.replace(Regex("[\\u06D6-\\u06ED\\u200C ]"), "")
        for (ch in s.reversed()) {
            when (ch) {
                '\u0652', '\u065E', '\u06ED', '\u0656', '\u0657', '\u06E1', '\u06E2' -> return 'i'
                '\u064B', '\u064C', '\u064D', '\u0650' -> return 'i'
                '\u064E' -> return 'a'
                '\u064F' -> return 'u'
            }
        }
        // A word with no listed mark counts as 'a', which allahRule treats as 'T'.
        return 'a'
    }

    /** 'T' / 'R' for lam-of-'Allah' words, or null for other words. */
    fun allahRule(u: String, prevU: String?): Char? {
        // The word must contain the lam/shaddah/ha pattern, and its stripped form must be only
        // allowed prefix letters plus the bare core; a word that merely contains the sequence gets
        // null.
        val m = lamOfAllah.find(u) ?: return null
        if (!allahBare.matches(bareStrip.replace(u, ""))) return null
        // Scans backwards from the matched lam through the word's own prefix, and the nearest of
        // these three marks decides, e.g. a prefix ending in U+0650 returns 'R' without consulting
        // prevU.
        for (ch in u.substring(0, m.range.first).reversed()) {
            if (ch == '\u064E' || ch == '\u064F') return 'T'
            if (ch == '\u0650') return 'R'
        }
        // With no deciding mark in the prefix and no previous word the result is 'T'; otherwise an
        // 'i' from lastVowel(prevU) gives 'R' and anything else 'T'.
        val pu = prevU ?: return 'T'
        return if (lastVowel(pu) == 'i') 'R' else 'T'
    }

    /** All rule letters present in a word's code (plus the lam-of-Allah rule). */
    fun rulesIn(code: String?, u: String, prevU: String?): List<Char> {
        // Keeps first-seen order and drops repeats, e.g. code "{m|..}{g|..}{m|..}" for a
        // lam-of-Allah word yields [m, g, T].
        val out = LinkedHashSet<Char>()
        code?.let {
            // Only the single word character directly followed by '|' is taken; the token text is
            // ignored here.
            for (m in Regex("\\{(\\w)\\|").findAll(it)) out.add(m.groupValues[1][0])
        }
        allahRule(u, prevU)?.let { out.add(it) }
        return out.toList()
    }

    /* ------------------------------------------------------- annotate */

    /**
     * Rich annotated word with Tajweed colouring for the given palette.
     * Text without a rule stays the base colour.
     */
    fun annotate(
        code: String?,
        u: String,
        prevU: String?,
        base: Color,
    ): AnnotatedString {
        // With no code the word is parsed as its own source; it holds no tokens, so every mark
        // stays null.
        val src = code ?: u
        val rule = allahRule(u, prevU)

        // Strip {X|...} tokens -> plain text and per-char rule marks (null = no rule)
        val plainSb = StringBuilder()
        // One entry per char of plain, index-aligned, so the grouping loop can read mark[i] for
        // every i below plain.length.
        val mark = ArrayList<Char?>()
        var pos = 0
        // Token text cannot contain '}', and a '{' not matching the pattern stays literal in the
        // gap with no rule.
        for (m in Regex("\\{(\\w)\\|([^}]*)\\}").findAll(src)) {
            val gap = src.substring(pos, m.range.first)
            for (ch in gap) { plainSb.append(ch); mark.add(null) }
            for (ch in m.groupValues[2]) { plainSb.append(ch); mark.add(m.groupValues[1][0]) }
            // Moves past the closing brace so the next gap starts after the token.
            pos = m.range.last + 1
        }
        // Text after the last token, or all of src when there is none, carries no rule.
        for (ch in src.substring(pos)) { plainSb.append(ch); mark.add(null) }
        val plain = plainSb.toString()

        // If the flattened text doesn't equal the rendered word (e.g. a code
        // mismatch), colour the whole thing in the base colour rather than risk mis-colouring.
        if (plain != u) {
            // The comparison is exact, so any difference in marks or spacing between the code text
            // and u takes this path and drops every rule, including the lam-of-Allah one.
            val sb = AnnotatedString.Builder()
            sb.withStyle(SpanStyle(color = base)) { append(u) }
            return sb.toAnnotatedString()
        }

        // override lam-of-Allah letters with the situational letter
        if (rule != null) {
            // Only the first match changes, and only positions first and first+1 when they hold
            // the lam or shaddah code point; with a vowel between them only the lam takes the
            // rule.
            lamOfAllah.find(plain)?.let { m ->
                for (k in m.range.first..m.range.first + 1) {
                    if (k < mark.size && plain[k] in "\u0644\u0651") mark[k] = rule
                }
            }
        }

        // group consecutive chars that share the same mark
        val sb = AnnotatedString.Builder()
        // Each pass takes a maximal run of equal marks, e.g. marks [null, null, g, g, null] give
        // runs 0..2, 2..4 and 4..5.
        var i = 0
        while (i < plain.length) {
            val mk = mark[i]
            var j = i
            while (j < plain.length && mark[j] == mk) j++
            val color =
                if (mk == null) base else (rules[mk]?.color ?: base)
            // Joiners (U+200D) so Uthmani ligatures (لَّ …) survive across style
            // boundaries: added only where the letters on both sides connect.
            val before = if (i > 0 && isLinked(plain, i)) "\u200D" else ""
            // Both sides use the same boundary test, so where two runs meet the joiner is appended
            // to the first and prefixed to the second.
            val after = if (j < plain.length && isLinked(plain, j)) "\u200D" else ""
            // Runs of 'T' or 'R' are also bold; other runs leave the weight null so the inherited
            // weight applies.
            sb.withStyle(
                SpanStyle(
                    color = color,
                    fontWeight = if (mk == 'T' || mk == 'R') FontWeight.Bold else null,
                )
            ) { append(before); append(plain.substring(i, j)); append(after) }
            // j is always greater than i, since mark[i] equals itself, so the loop advances on
            // every pass.
            i = j
        }
        return sb.toAnnotatedString()
    }

    /** A "dual-joining" letter (connects to both sides in Arabic). */
    private fun isDual(c: Char): Boolean {
        // True for U+0640 and for code points from U+0620 up to before U+064B, except the listed
        // letters and U+0621; marks and U+0671 are false.
        val n = c.code
        if (c == '\u0640') return true // tatweel
        if (n < 0x0620 || 0x064B <= n) return false
        return c !in "اأإآدذرزوؤة" && c != '\u0621' // right-joining letters and bare hamza
    }

    /** A letter that connects to the letter before it. */
    private fun isJoiner(c: Char): Boolean {
        // True for U+0640, U+0671 and U+0620..U+064A except U+0621, so a letter after a boundary
        // can accept a link from the left.
        val n = c.code
        if (c == '\u0640') return true
        if (n == 0x0671) return true // alef wasla
        return n in 0x0620..0x064A && c != '\u0621' // anything but a bare hamza connects after
    }

    /** True when U+200D should be inserted at boundary index i. */
    private fun isLinked(s: String, i: Int): Boolean {
        // Combining marks carry no joining behaviour of their own, so they are skipped to reach
        // the base letters around the boundary.
        fun isMark(c: Char): Boolean =
            (c.code in 0x064B..0x065F) || c.code == 0x0670 || (c.code in 0x06D6..0x06ED)
        fun prev(): Int { var k = i - 1; while (k >= 0 && isMark(s[k])) k--; return k }
        fun after(): Int { var k = i; while (k < s.length && isMark(s[k])) k++; return k }
        // For s = letter, mark, letter with i = 2, prev lands on index 0 and after on index 2, so
        // the answer is isDual(s[0]) and isJoiner(s[2]).
        val p = prev(); val a = after()
        // A boundary with no base letter on one side, at either end or beside only marks, never
        // gets a joiner.
        return p >= 0 && a < s.length && isDual(s[p]) && isJoiner(s[a])
    }
}
