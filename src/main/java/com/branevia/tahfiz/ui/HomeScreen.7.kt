package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran

// Adult home list: filters the surahs by the search text and juz number (0 means any juz),
// then lays out the header, the search row, the surah items and the footer in a LazyColumn.
@Composable
private fun AdultHome(profile: Profile) {

    // ===== ESTADO =====
    var query by remember { mutableStateOf("") }
    // Zero means any juz and turns the juz check off.
    var juz by remember { mutableIntStateOf(0) }

    // Total number of ayat in the Quran
    val totalAyat = 6236

    // This is recomputed on every recomposition, so a change to the query or juz re-filters the
    // whole surah list.
    val displayed = Quran.surahs.filter {

        // A surah passes the juz filter if any one of its ayat lies in that juz, so a surah
        // spanning two juz appears under both.
        it.matches(query) &&
                (juz == 0 ||
                        it.ayat.any { a ->
                            a.juz == juz
                        })
    }

    // ===== RETURN =====
    LazyColumn(
        modifier = Modifier.fillMaxSize()
    ) {

        // -----------------------------
        // HEADER
        // -----------------------------
        item { AdultHomeTitle(profile) }

        // -----------------------------
        // SEARCH
        // -----------------------------
        item {
            AdultHomeSearch(
                profile,
                totalAyat,
                query,
                { query = it },
                juz,
                { juz = it }
            )
        }

        // -----------------------------
        // SURAHS
        // -----------------------------
        items(displayed, key = { it.id }) {

            // Rows are keyed by surah id, so ids must be unique because LazyColumn rejects
            // duplicate keys.
            AdultHomeSurah(
                surah = it,
                profile = profile
            )
        }

        // -----------------------------
        // FOOTER
        // -----------------------------
        item {
            // This adds 80dp plus the navigation bar inset below the last surah.
            Spacer(
                modifier = Modifier
                    .height(80.dp)
                    .navigationBarsPadding()
            )
        }
    }
}
