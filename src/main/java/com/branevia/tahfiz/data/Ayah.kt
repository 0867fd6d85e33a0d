/*
 * Holds a verse's surah, number, juz, page and words; key joins surah and number, e.g. 2:255.
 */
package com.branevia.tahfiz.data

data class Ayah(val surah:Int, val n:Int, val juz:Int, val page:Int, val words:List<Word>) { val key get() = "$surah:$n" }
