/*
 * Shows the Bismillah line, passed through tr, centred in the Quran font at full width above a
 * surah's ayahs.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr

/** Before the surah: in the Mushaf script. */
@Composable fun LazyItemScope.BismillahHeader(surah: MutableIntState) {
    // Surahs 1 and 9 get no header; for them the composable emits nothing at all.
    if (surah.intValue != 1 && surah.intValue != 9)
        Text(tr("بِسۡمِ ٱللَّهِ ٱلرَّحۡمَٰنِ ٱلرَّحِيمِ"), fontSize = 24.sp, fontFamily = quranFont,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}
