package com.branevia.tahfiz.ui

import com.branevia.tahfiz.data.Ayah
import com.branevia.tahfiz.data.Quran

object Pages {
    /** ayah layout per page (built once). "page" is always the 604-mushaf number. */
    val pages: List<List<Ayah>> by lazy {
        // Ayat from all surahs are grouped by page number.
        val byPage = HashMap<Int, ArrayList<Ayah>>()
        for (s in Quran.surahs) {
            for (a in s.ayat) byPage.getOrPut(a.page) { ArrayList() }.add(a)
        }
        (1..604).map { p -> byPage[p] ?: ArrayList() }
    }

    /**
     * Throws NoSuchElementException when the surah has no ayat.
     */
    fun pageOf(surah: Int): Int = Quran.surah(surah).ayat.first().page
}
