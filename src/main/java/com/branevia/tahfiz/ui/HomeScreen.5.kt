package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Surah

// Children's home: the kids' path of surahs, listed up to 12 entries past
// the first surah that is not yet done.
@Composable
private fun KidHome(profile: Profile) {
    val list = remember { Quran.kidsPath.map { Quran.surah(it) } }
    // If every surah is done, indexOfFirst gives -1, so this falls back to 0 and the list restarts
    // from the top.
    val startIdx = list.indexOfFirst { !surahDone(profile, it) }.coerceAtLeast(0)

    val state = rememberLazyListState()

    LazyColumn(Modifier.fillMaxSize(), state = state) {
        item { KidHomeHeader(profile) }
        item { KidHomeCurrent(profile, list, startIdx) }
        // Rows run from index 0, not from startIdx: with startIdx 5 and 40 surahs, 17 rows show.
        items(minOf(list.size, startIdx + 12)) { i ->
            KidHomeSurah(profile, list, startIdx, i)
        }
        item { HomeFooter() }
    }
}
