package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.data.Surah

@Composable
fun AllSurahsScreen() {
    // The rows need the current profile for their progress, so with no profile the screen renders
    // nothing.
    val p = Store.state.current ?: return
    // Query and juz filter use remember, not rememberSaveable, so they reset when the activity is
    // recreated.
    val qState = remember { mutableStateOf("") }; val q by qState
    val juzState = remember { mutableIntStateOf(0) }; val juz by juzState

    // Surahs matching the search text; juz 0 means any juz
    val list = Quran.surahs.filter { s ->
        s.matches(q) && (juz == 0 || s.ayat.any { it.juz == juz })
    }

    Column (
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header(tr("سور المصحف كلها 📖"), { Nav.back() })

        // The weight lets the list take only the height left under the header, so it scrolls
        // instead of overflowing.
        LazyColumn (Modifier.weight(1f)) {
            // The search field and juz pills sit inside the first list item, so they scroll away
            // with the surahs instead of staying pinned.
            item(content = allSurahsItemContent(qState, juzState))
            // Rows are keyed by surah id, so ids must be unique.
            items(list.size, AllSurahsItemKey({ (it as Surah).id }, list),
                AllSurahsContentType(AllSurahsNoContentType, list)) { i ->
                with(AllSurahsSurahItem(list, p)) { invoke(i) }
            }
            // This gap keeps the last surah row off the bottom edge.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
