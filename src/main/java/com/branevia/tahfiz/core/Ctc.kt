package com.branevia.tahfiz.core

/**
 * Greedy CTC decoding of the ASR model's log-probs (NeMo FastConformer CTC, SentencePiece pieces).
 */
object Ctc {
    /** Words joined by single spaces; wordStarts[i] = output frame (80 ms) of word i's first token. */
    data class Result(val text: String, val wordStarts: List<Int>)

    /**
     * Argmax per frame, repeats collapsed, blank dropped. The blank is the extra last index, so any
     * id >= vocab.size counts as blank. '▁' (or a space) starts a word; <unk>, <pad> and other
     * <…> tokens are skipped.
     */
    fun greedy(lp: Array<FloatArray>, vocab: List<String>): Result {
        val words = ArrayList<StringBuilder>()
        val starts = ArrayList<Int>()
        var prev = -1
        var gap = true      // the next letter opens a new word
        var gapAt = -1      // frame of the '▁' that opened the gap, if any
        for (t in lp.indices) {
            val row = lp[t]
            var id = 0
            for (k in 1 until row.size) if (row[k] > row[id]) id = k
            // A blank between two equal ids keeps them apart, since prev is set on every frame.
            if (id != prev && id < vocab.size) {
                val p = vocab[id]
                if (!(p.length > 2 && p.startsWith("<") && p.endsWith(">"))) for (c in p) {
                    if (c == '▁' || c.isWhitespace()) {
                        if (gapAt < 0) gapAt = t
                        gap = true
                    } else {
                        if (gap) { words += StringBuilder(); starts += if (gapAt >= 0) gapAt else t; gap = false; gapAt = -1 }
                        words.last().append(c)
                    }
                }
            }
            prev = id
        }
        // Words with no letter left once normalized are dropped, so the count equals Arabic.words(text).size.
        val keep = words.indices.filter { Arabic.normalize(words[it].toString()).isNotEmpty() }
        return Result(keep.joinToString(" ") { words[it] }, keep.map { starts[it] })
    }
}
