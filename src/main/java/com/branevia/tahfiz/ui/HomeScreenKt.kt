package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AllSurahsScreen() {
    // Everything below needs the current profile for pieces, progress, bookmarks and the player
    // route, so with no profile the screen renders nothing.
    val p = Store.state.current ?: return
    // Query and juz filter use remember, not rememberSaveable, so they reset when the activity is
    // recreated.
    var q by remember { mutableStateOf("") }
    var juz by remember { mutableIntStateOf(0) }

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
            // The search field and juz chips sit inside the first list item, so they scroll away
            // with the surahs instead of staying pinned.
            item {
                OutlinedTextField(
                    value = q, onValueChange = { q = it }, singleLine = true,
                    label = { Text(tr("ابحث باسم السورة")) },
                    modifier = Modifier.fillMaxWidth().padding(12.dp)
                )
                FlowRow(
                    Modifier.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    AssistChip(onClick = { juz = 0 }, label = { Text(tr("الكل")) })
                    // The chips cover juz 1 through 30 inclusive, and the "all" chip resets the
                    // filter to 0.
                    for (i in 1..30) {
                        AssistChip(onClick = { juz = i }, label = { Text(tr("جزء") + " $i") })
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // Rows are keyed by surah id, so ids must be unique. The row is highlighted only when
            // every piece has n == 6, and all() on an empty list is true, so a surah with no
            // pieces is highlighted too.
            items(list, key = { it.id }) { s ->
                Surface(
                    Modifier.fillMaxWidth(),
                    color = if (Store.pieces(p, s.id).all { it.n == 6 })
                        MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                ) {
                    Row(
                        Modifier.clickable { Nav.go(Screen.Player(s.id, p.id)) }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${s.id}", fontWeight = FontWeight.Bold,
                            modifier = Modifier.width(34.dp)
                        )
                        Column(Modifier.weight(1f)) {
                            Text(s.name, fontWeight = FontWeight.Medium)
                            Text(
                                "${s.ayat.size} ${tr("آية")} • " + revProgress(
                                    p,
                                    s.id
                                ), style = MaterialTheme.typography.labelMedium
                            )
                        }
                        if (Store.isBook(p, s.id)) {
                            FillIcon(
                                Icons.Default.Bookmark,
                                tr("كتاب"),
                                tint = MaterialTheme.colorScheme.secondary
                            )
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(start = 52.dp), thickness = 0.5.dp)
            }
            // This gap keeps the last surah row off the bottom edge.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
