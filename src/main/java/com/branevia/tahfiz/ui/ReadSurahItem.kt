/*
 * Renders one row of a surah index list with the surah's number, its name and the page
 * Pages.pageOf gives for it. Tapping the row sets indexState to false and launches a pager scroll
 * to that page in the given scope.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Surah
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.ReadSurahItem(
    items: List<Surah>,
    index: Int,
    scope: CoroutineScope,
    pager: PagerState,
    indexState: MutableState<Boolean>,
) {
    val surah = items[index]
    Row(
        Modifier.fillMaxWidth().clickable {
            indexState.value = false
            // Pages.pageOf gives a one-based page and the pager is zero-based, so page 2 scrolls
            // to pager index 1.
            scope.launch { pager.scrollToPage(Pages.pageOf(surah.id) - 1) }
        }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("${ar(surah.id)}. ${surah.dual}", Modifier.weight(1f), fontSize = 16.sp, fontFamily = cairo)
        // Shows the same page number the tap scrolls to, before the zero-based shift.
        Text(trf("ص {0}", ar(Pages.pageOf(surah.id))), color = C.muted, fontSize = 13.sp, fontFamily = cairo)
    }
}
