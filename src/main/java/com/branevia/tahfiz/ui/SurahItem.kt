package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah

/**
 * Renders one surah row. Tapping it makes that surah current and clears the pick and the query.
 */
class SurahItem(
    private val items: List<Surah>,
    private val surahState: MutableIntState,
    private val pickState: MutableState<String?>,
    private val queryState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        val s = items[i]
        // Keyed on s, so the click lambda is rebuilt only when this row shows a different surah.
        val select = remember(s) {
            { surahState.intValue = s.id; pickState.value = null; queryState.value = "" } }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = select).padding(vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The selected surah is bold. surahState is read here, so the row recomposes when the
            // selection changes.
            Text(
                "${ar(s.id)}. ${s.dual}",
                Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = if (s.id == surahState.intValue) FontWeight.Bold else FontWeight.Normal,
                fontFamily = cairo
            )
            Text(trf("{0} آية", ar(s.count)), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
        }
    }
}
